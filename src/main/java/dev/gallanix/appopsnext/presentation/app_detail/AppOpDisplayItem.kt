package dev.gallanix.appopsnext.presentation.app_detail

import dev.gallanix.appopsnext.appops.model.AppOpScope

/**
 * One row of an op list. mode is the shell word; isImplicitDefault marks an op the app has no
 * entry for, shown with the default mode.
 */
data class AppOpDisplayItem(
    val operationName: String,
    val scope: AppOpScope,
    val mode: String,
    val labelRes: Int?,
    val isImplicitDefault: Boolean,
    val details: String?,
)

/** An op the app has a label for, keyed by its shell name. */
data class KnownAppOp(
    val shellName: String,
    val labelRes: Int,
)
