/*
 * Draws three settings rows for one monitor point, separated by dividers: a heads-up choice, an
 * outcome choice and a background-only switch. Each row reads its current value from
 * point.settings and passes the user's pick straight to its callback. The enabled flag is applied
 * to all three rows.
 */
package dev.gallanix.appopsnext.presentation.experimental

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.monitor.MonitorOutcomes

// Body of the experimental settings group on the monitor point detail screen.
@Composable
internal fun ColumnScope.MonitorPointDetailColumnContent(
    point: MonitorPointRow,
    enabled: Boolean,
    onHeadsUpChange: (Boolean?) -> Unit,
    onOutcomesChange: (MonitorOutcomes) -> Unit,
    onBackgroundOnlyChange: (Boolean) -> Unit) {
    // The options are offered in the order null, false, true, so null is a choice of its own, and
    // picking it sends null to onHeadsUpChange.
    ChoiceRow(stringResource(R.string.monitor_point_alert_title), stringResource(R.string.monitor_point_alert_summary), monitorAlertLabel(point.settings.headsUp), enabled, listOf(Pair(monitorAlertLabel(null), null), Pair(monitorAlertLabel(false), false), Pair(monitorAlertLabel(true), true)), onHeadsUpChange)

    HorizontalDivider(Modifier.padding(horizontal = 16.dp))

    // Every MonitorOutcomes entry becomes an option, in declaration order; a null label is shown
    // as an empty string.
    ChoiceRow(stringResource(R.string.monitor_point_outcome_title), stringResource(R.string.monitor_point_outcome_summary), monitorOutcomesLabel(point.settings.outcomes, true) ?: "", enabled, MonitorOutcomes.entries.map { Pair(monitorOutcomesLabel(it, true) ?: "", it) }, onOutcomesChange)

    HorizontalDivider(Modifier.padding(horizontal = 16.dp))

    // The switch is controlled by backgroundOnly, so a toggle only shows once the caller updates
    // point.
    ExperimentalGroupRow(title = { Text(stringResource(R.string.monitor_point_background_title)) }, summary = { Text(stringResource(R.string.monitor_point_background_summary)) }, suffix = { Switch(checked = point.settings.backgroundOnly, onCheckedChange = onBackgroundOnlyChange, enabled = enabled) })
}
