package dev.gallanix.appopsnext.presentation.experimental

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.apps.model.InstalledApp
import dev.gallanix.appopsnext.monitor.MonitorOutcomes

/** Header item of the monitor log: hint text, app/permission filter chips and outcome chips. */
internal class FilterChipsItem(
    private val filterDialogState: MutableState<String?>,
    private val packageFilterState: MutableState<String?>,
    private val appsByPackage: Map<String, InstalledApp>,
    private val operationFilterState: MutableState<String?>,
    private val outcomeState: MutableState<MonitorOutcomes>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(
            text = stringResource(id = R.string.monitor_log_hint),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Each row remembers its own scroll state, so the two rows scroll independently. Padding
        // comes after horizontalScroll, so it sits inside the scrolled content.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Selected whenever a package filter is set. Clicking only names the "app" dialog in
            // the shared dialog state and never clears the filter itself.
            FilterChip(
                selected = packageFilterState.value != null,
                onClick = { filterDialogState.value = "app" },
                label = { PackageChipLabel(packageFilterState, appsByPackage) },
            )
            // Same pattern as the app chip: selected while an operation filter is set, and
            // clicking only names the "permission" dialog.
            FilterChip(
                selected = operationFilterState.value != null,
                onClick = { filterDialogState.value = "permission" },
                label = { OperationChipLabel(operationFilterState) },
            )
        }
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One chip per outcome, in enum declaration order.
            for (item in
                MonitorOutcomes.entries) {
                // outcomeState holds a single value, so exactly one outcome chip is selected at a
                // time. Clicking the selected chip keeps it selected.
                FilterChip(
                    selected = item == outcomeState.value,
                    onClick = { outcomeState.value = item },
                    label = { OutcomeChipLabel(item) },
                )
            }
        }
    }
}
