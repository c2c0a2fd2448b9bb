/*
 * Renders the monitor log's filter controls: a hint line with app and permission chips, and a row
 * of outcome chips. All filter values come in as parameters, and every change goes out through
 * callbacks, so the caller owns the filter state and recomposes these functions with new values.
 * The only state held here is each row's remembered scroll position. Each filter chip shows its
 * trailing clear button only when its filter is non-null, and that button calls the clear callback
 * instead of the chooser.
 */
package dev.gallanix.appopsnext.presentation.experimental

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.monitor.MonitorOutcomes
import dev.gallanix.appopsnext.presentation.app_detail.AppOpDisplayCatalog

/** Hint text and the app and permission filter chips of the monitor log. */
@Composable
internal fun AuditLogFilters(
    packageFilter: String?,
    operationFilter: String?,
    packageLabels: Map<String, String>,
    onChooseApp: () -> Unit,
    onClearApp: () -> Unit,
    onChoosePermission: () -> Unit,
    onClearPermission: () -> Unit,
) {
    // The Column stacks the hint text above the scrollable chip row.
    Column {
        // The hint uses the muted onSurfaceVariant colour and small body style, so it reads as
        // secondary to the chips.
        Text(
            text = stringResource(id = R.string.monitor_log_hint),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Padding comes after horizontalScroll, so it sits inside the scrolled content.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Selected whenever a package filter is set. Clicking opens the app picker; the
            // trailing cross clears the filter.
            FilterChip(
                selected = packageFilter != null,
                onClick = onChooseApp,
                label = { Text(packageFilter?.let { packageLabels[it] ?: it } ?: stringResource(R.string.history_filter_all_apps)) },
                trailingIcon = packageFilter?.let { { ClearFilterIcon(onClearApp) } },
            )
            // Same pattern as the app chip, for the operation filter.
            FilterChip(
                selected = operationFilter != null,
                onClick = onChoosePermission,
                label = {
                    Text(
                        operationFilter?.let { operation ->
                            AppOpDisplayCatalog.labelResOf(operation)?.let { stringResource(it) } ?: operation
                        } ?: stringResource(R.string.filter_all_permissions),
                    )
                },
                trailingIcon = operationFilter?.let { { ClearFilterIcon(onClearPermission) } },
            )
        }
    }
}

/** One chip per outcome, in enum declaration order; exactly one is selected. */
@Composable
internal fun OutcomeFilterRow(outcome: MonitorOutcomes, onChange: (MonitorOutcomes) -> Unit) {
    // This uses the same modifier chain as the chip row in AuditLogFilters, so both rows scroll
    // and inset alike.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A chip is built for each enum entry, so a new MonitorOutcomes constant adds a chip here,
        // and logLabelRes must handle it. The selected flag is true only where item equals
        // outcome.
        for (item in
            MonitorOutcomes.entries) {
            // Clicking the selected chip keeps it selected.
            FilterChip(
                selected = item == outcome,
                onClick = { onChange(item) },
                label = { Text(stringResource(logLabelRes(item))) },
            )
        }
    }
}

/**
 * This is the trailing clear button of a filter chip. Its click runs onClear directly, while a tap
 * on the chip body runs the chooser callback.
 */
@Composable
private fun ClearFilterIcon(onClear: () -> Unit) {
    // The button is 24dp and the icon inside it is 16dp, which leaves 4dp on each side.
    IconButton(onClick = onClear, modifier = Modifier.size(24.dp)) {
        // The content description reuses the clear-search string, so screen readers announce a
        // clear action.
        Icon(painterResource(R.drawable.ic_ph_x), contentDescription = stringResource(R.string.action_clear_search), modifier = Modifier.size(16.dp))
    }
}
