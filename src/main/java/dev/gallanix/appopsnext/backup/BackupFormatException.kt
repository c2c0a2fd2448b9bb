/*
 * Carries the reason a backup failed to parse, with the problem name as the message.
 */
package dev.gallanix.appopsnext.backup

class BackupFormatException(val problem: BackupProblem) : Exception(problem.name)
