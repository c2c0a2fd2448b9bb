/*
 * Pairs a package name with its uid, with no label or flags.
 */
package dev.gallanix.appopsnext.apps.model

data class UserPackage(
    val packageName: String,
    val uid: Int,
)
