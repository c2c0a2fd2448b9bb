/*
 * Tells which of two privileged backends a connection uses.
 */
package dev.gallanix.appopsnext.shizuku.model

enum class PrivilegedBackendType {
    NATIVE_DAEMON,
    USER_SERVICE,
}
