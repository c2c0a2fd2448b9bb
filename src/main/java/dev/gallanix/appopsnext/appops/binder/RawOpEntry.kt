package dev.gallanix.appopsnext.appops.binder

/**
 * Plain value type describing one op as the binder returns it, mapped by
 * [StructuredOpsMapper]. Unknown times default to -1.
 */
data class RawOpEntry(
    val code: Int,
    val mode: Int,
    val lastAccessTime: Long = -1L,
    val lastRejectTime: Long = -1L,
    val lastDuration: Long = -1L,
)
