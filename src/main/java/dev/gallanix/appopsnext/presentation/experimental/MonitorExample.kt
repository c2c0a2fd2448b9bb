package dev.gallanix.appopsnext.presentation.experimental

import androidx.compose.runtime.Immutable

/**
 * Compose may skip recomposition, so settingRes must never be mutated.
 */
@Immutable
private data class MonitorExample(
    val titleRes: Int,
    val bodyRes: Int,
    val iconRes: Int,
    val settingRes: List<Int>,
)
