/*
 * Pairs one monitor point's settings with its display labels and watched flag for a list row; the
 * package and operation names read straight through to the settings.
 */
package dev.gallanix.appopsnext.presentation.experimental

import androidx.compose.runtime.Immutable
import dev.gallanix.appopsnext.monitor.MonitorPointSettings

@Immutable
data class MonitorPointRow(
    val settings: MonitorPointSettings,
    val appLabel: String,
    val operationLabel: String,
    val watched: Boolean,
) {
    val packageName: String
        get() = settings.packageName

    val operationName: String
        get() = settings.operationName
}
