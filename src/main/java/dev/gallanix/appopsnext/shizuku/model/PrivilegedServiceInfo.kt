package dev.gallanix.appopsnext.shizuku.model

/** Identity of the connected privileged process. */
data class PrivilegedServiceInfo(
    val backendType: PrivilegedBackendType,
    val uid: Int,
    val pid: Int,
    val apiLevel: Int,
)
