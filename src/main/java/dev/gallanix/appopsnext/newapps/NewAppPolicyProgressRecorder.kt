/*
 * Exposes the repository's recordProgress as a bound function reference that callers can pass
 * along.
 */
package dev.gallanix.appopsnext.newapps

internal fun NewAppPolicyStateRepository.progressRecorder() =
    ::recordProgress
