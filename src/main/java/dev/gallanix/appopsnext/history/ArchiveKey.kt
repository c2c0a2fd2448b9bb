package dev.gallanix.appopsnext.history

/** Identity of one individual record; equal keys are copies of the same access. */
internal data class ArchiveKey(
    val uid: Int,
    val packageName: String,
    val operationName: String,
    val attributionTag: String?,
    val accessTimeMillis: Long,
    val uidState: String,
    val flags: String,
)
