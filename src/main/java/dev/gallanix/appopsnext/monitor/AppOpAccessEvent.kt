/*
 * Carries an op code, uid and package name, plus the access kind and whether access was allowed.
 */
package dev.gallanix.appopsnext.monitor

data class AppOpAccessEvent(
    val opCode: Int,
    val uid: Int,
    val packageName: String,
    val kind: AppOpAccessKind,
    val allowed: Boolean,
)
