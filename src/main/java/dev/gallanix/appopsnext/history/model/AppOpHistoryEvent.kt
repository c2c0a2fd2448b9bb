package dev.gallanix.appopsnext.history.model

/**
 * One recorded use of an operation by an app. An aggregated event stands for every access counted
 * between intervalStartTimeMillis and accessTimeMillis; an individual one for a single access.
 */
data class AppOpHistoryEvent(
    val uid: Int,
    val packageName: String,
    val operationName: String,
    val attributionTag: String?,
    val accessTimeMillis: Long,
    val durationMillis: Long?,
    val uidState: String,
    val flags: String,
    val accessCount: Int = 1,
    val rejectCount: Int = 0,
    val isAggregated: Boolean = false,
    val intervalStartTimeMillis: Long? = null,
)
