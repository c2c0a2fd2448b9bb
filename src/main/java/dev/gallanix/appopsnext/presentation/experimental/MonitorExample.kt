/*
 * Static data for the monitor's About sheet. Every field is a resource id, so the text and icons
 * are looked up only when the sheet draws them, and the list is built once on first use. Each
 * example points to between one and three settings.
 */
package dev.gallanix.appopsnext.presentation.experimental

import androidx.compose.runtime.Immutable
import dev.gallanix.appopsnext.R

/**
 * Marked immutable for Compose, which may then skip redrawing an item whose fields are equal;
 * settingRes is a read-only List here, and nothing in this code changes it after construction.
 */
@Immutable
internal data class MonitorExample(
    val titleRes: Int,
    val bodyRes: Int,
    val iconRes: Int,
    val settingRes: List<Int>,
)

/** The examples of the monitor's About sheet, each with the point settings it suggests. */
internal val MONITOR_EXAMPLES = listOf(
    MonitorExample(
        R.string.monitor_example_sensors,
        R.string.monitor_example_sensors_body,
        R.drawable.ic_ph_camera,
        listOf(R.string.monitor_alert_loud, R.string.monitor_example_every_30_seconds),
    ),
    MonitorExample(
        R.string.monitor_example_quiet_location,
        R.string.monitor_example_quiet_location_body,
        R.drawable.ic_ph_map_pin,
        listOf(R.string.monitor_alert_silent, R.string.monitor_point_background_short, R.string.monitor_example_every_minute),
    ),
    MonitorExample(
        R.string.monitor_example_refusals,
        R.string.monitor_example_refusals_body,
        R.drawable.ic_ph_warning_circle,
        listOf(R.string.monitor_outcome_refused, R.string.monitor_example_minute_or_more),
    ),
    MonitorExample(
        R.string.monitor_example_own_use,
        R.string.monitor_example_own_use_body,
        R.drawable.ic_ph_user,
        listOf(R.string.monitor_example_on_screen_too, R.string.monitor_example_no_limit),
    ),
    MonitorExample(
        R.string.monitor_example_unknown,
        R.string.monitor_example_unknown_body,
        R.drawable.ic_ph_package,
        listOf(R.string.monitor_alert_silent, R.string.monitor_example_every_minute),
    ),
    MonitorExample(
        R.string.monitor_example_one_shot,
        R.string.monitor_example_one_shot_body,
        R.drawable.ic_ph_eye,
        listOf(R.string.monitor_example_no_limit),
    ),
)
