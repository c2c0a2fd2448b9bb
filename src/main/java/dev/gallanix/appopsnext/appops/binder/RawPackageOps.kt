package dev.gallanix.appopsnext.appops.binder

/** One package's (or uid's) ops record as returned by the binder. */
data class RawPackageOps(
    val packageName: String?,
    val uid: Int,
    val ops: List<RawOpEntry>,
)
