/*
 * Shows the batch flow in one bottom sheet chosen by the state's type: a confirm sheet with a
 * summary, an optional guard checkbox and a collapsible target preview; a progress sheet while the
 * batch runs; and a result sheet with a failures-only filter. User choices leave only through
 * onConfirm, which receives the guard checkbox value, and onDismiss. Each lazy list builds its row
 * lambda from the list it shows and calls it with the item scope and an index. The row composables
 * at the end are internal rather than private.
 */
package dev.gallanix.appopsnext.presentation.batch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.appops.model.AppOpModeChangePhase
import dev.gallanix.appopsnext.appops.model.AppOpModeChangeResult
import dev.gallanix.appopsnext.appops.model.AppOpNames
import dev.gallanix.appopsnext.batch.model.BatchOperationItemResult
import dev.gallanix.appopsnext.batch.model.BatchOperationTarget
import dev.gallanix.appopsnext.presentation.app_detail.modeLabel
import dev.gallanix.appopsnext.presentation.components.AppBottomSheet
import dev.gallanix.appopsnext.presentation.permissions.permissionLabel

/**
 * The batch sheet: confirmation with the target preview and the guard option, then progress, then
 * the per-target results. Shows nothing while [state] is Idle.
 */
@Composable
fun BatchOperationSheet(
    state: BatchOperationUiState,
    onConfirm: (Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // Idle renders nothing, so no sheet is in composition until a request is made.
    when (state) {
        BatchOperationUiState.Idle -> Unit
        is BatchOperationUiState.Confirming -> BatchConfirmSheet(state.request, onConfirm, onDismiss)
        // A running batch can't be stopped, so hiding the sheet changes nothing.
        is BatchOperationUiState.Running -> AppBottomSheet(
            onDismiss = {},
            title = { Text(stringResource(R.string.batch_running_title)) },
            content = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(state.request.title, fontWeight = FontWeight.Medium)
                    // Gives the fraction of targets done, for example 3 of 12 gives 0.25. The
                    // target count is clamped to at least 1, so an empty request cannot divide by
                    // zero.
                    LinearProgressIndicator(
                        progress = { state.completed.toFloat() / state.request.targetCount.coerceAtLeast(1) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Text(
                        stringResource(R.string.batch_running_progress, state.completed, state.request.targetCount),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            },
        )
        is BatchOperationUiState.Finished -> BatchResultSheet(state, onDismiss)
    }
}

@Composable
private fun BatchConfirmSheet(
    request: BatchOperationRequest,
    onConfirm: (Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on the title and the target count, so a request that differs in either starts
    // unticked. The choice still survives a configuration change for the same request.
    val guard = rememberSaveable(request.title, request.targetCount) { mutableStateOf(false) }
    // Uses the same keys as the guard choice, so a new request starts with the preview collapsed.
    val showTargets = rememberSaveable(request.title, request.targetCount) { mutableStateOf(false) }
    AppBottomSheet(
        onDismiss = onDismiss,
        title = { Text(stringResource(R.string.batch_confirm_title)) },
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(request.title, fontWeight = FontWeight.Medium)
                // Gives the number of targets and the number of distinct packages they touch.
                Text(
                    stringResource(
                        R.string.batch_confirm_summary,
                        request.targetCount,
                        request.affectedPackages.size,
                    ),
                )
                Text(
                    stringResource(R.string.batch_confirm_warning),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The row appears only when the request offers it. Its value reaches the caller
                // only through the Apply button.
                if (request.offerGuard) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = guard.value, onCheckedChange = { guard.value = it })
                        Text(stringResource(R.string.batch_guard_option))
                    }
                }
                TextButton(onClick = { showTargets.value = !showTargets.value }) {
                    Text(
                        stringResource(
                            if (showTargets.value) R.string.batch_hide_targets else R.string.batch_show_targets,
                        ),
                    )
                }
                if (showTargets.value) {
                    val targets = request.previewTargets
                    // Rebuilds the row lambda only when the preview list changes, not on every
                    // recomposition of the sheet.
                    val itemContent = remember(targets) { BatchTargetItemContent(targets) }
                    // The height cap matters because the sheet body scrolls vertically, and a
                    // LazyColumn with unbounded height inside a vertical scroll parent fails to
                    // measure.
                    LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp)) {
                        items(count = targets.size) { index -> itemContent(this, index) }
                    }
                }
            }
        },
        confirmButton = {
            Button(onClick = { onConfirm(guard.value) }) {
                Text(stringResource(R.string.action_apply))
            }
        },
        dismissButton = {
            OutlinedButton(onClick = onDismiss) {
                Text(stringResource(R.string.action_cancel))
            }
        },
    )
}

@Composable
private fun BatchResultSheet(
    state: BatchOperationUiState.Finished,
    onDismiss: () -> Unit,
) {
    val report = state.report
    // Keyed on the report title, so a new report with a different title starts unfiltered.
    val failuresOnly = rememberSaveable(report.title) { mutableStateOf(false) }
    AppBottomSheet(
        onDismiss = onDismiss,
        title = { Text(stringResource(R.string.batch_result_title)) },
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(report.title, fontWeight = FontWeight.Medium)
                Text(stringResource(R.string.batch_result_summary, report.successCount, report.failureCount))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = failuresOnly.value, onCheckedChange = { failuresOnly.value = it })
                    Text(stringResource(R.string.batch_failures_only))
                }
                // Keeps only Failure results when the filter is on, and the full list otherwise.
                val results = if (failuresOnly.value) {
                    report.results.filter { it.result is AppOpModeChangeResult.Failure }
                } else {
                    report.results
                }
                // The empty note appears only under the filter. An unfiltered empty report still
                // renders an empty list.
                if (results.isEmpty() && failuresOnly.value) {
                    Text(
                        stringResource(R.string.batch_no_failures),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    // The key and content-type providers below are built from the same filtered
                    // list as this lambda, so all three index the same rows.
                    val itemContent = remember(results) { BatchResultItemContent(results) }
                    LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp)) {
                        // Keys come from batchResultKey, so rows keep their identity when the
                        // filter adds or removes rows around them.
                        items(
                            count = results.size,
                            key = BatchResultKey(::batchResultKey, results),
                            contentType = BatchResultContentType(NullContentType, results),
                        ) { index -> itemContent(this, index) }
                    }
                }
            }
        },
        confirmButton = {
            Button(onClick = onDismiss) { Text(stringResource(R.string.action_dismiss)) }
        },
    )
}

/** One change per package, user, operation and scope, so this names a result row uniquely. */
private fun batchResultKey(item: BatchOperationItemResult): Any = item.target.run {
    "$packageName|$userId|$stableOperationName|${preferredScope.name}"
}

/**
 * Shows one result row: the app label, the operation label, and then either the applied mode or
 * the phase that failed. The when over the outcome handles Success and Failure, while the trailing
 * tag and its color treat anything that is not Success as a failure.
 */
@Composable
internal fun BatchResultItem(result: BatchOperationItemResult) {
    val outcome = result.result
    ListItem(
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        headlineContent = { BatchTargetHeadline(result.target) },
        supportingContent = {
            Column {
                Text(stringResource(R.string.batch_result_operation, operationLabel(result.target)))
                when (outcome) {
                    is AppOpModeChangeResult.Success -> Text(
                        stringResource(R.string.batch_result_applied_mode, modeLabel(outcome.appliedMode)),
                    )
                    is AppOpModeChangeResult.Failure -> Text(
                        stringResource(R.string.batch_result_failed_phase, failureLabel(outcome.phase)),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        },
        trailingContent = {
            Text(
                stringResource(
                    if (outcome is AppOpModeChangeResult.Success) {
                        R.string.batch_result_success
                    } else {
                        R.string.batch_result_failure
                    },
                ),
                fontWeight = FontWeight.SemiBold,
                color = if (outcome is AppOpModeChangeResult.Success) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.error
                },
            )
        },
    )
}

/**
 * Groups the six phases into four messages. Applying and restoring share the write message, and
 * both verify phases share the verify message.
 */
@Composable
private fun failureLabel(phase: AppOpModeChangePhase): String = stringResource(
    when (phase) {
        AppOpModeChangePhase.READ_ORIGINAL -> R.string.batch_failure_read
        AppOpModeChangePhase.CHECK_ORIGINAL -> R.string.batch_failure_changed
        AppOpModeChangePhase.APPLY_REQUESTED, AppOpModeChangePhase.RESTORE_ORIGINAL -> R.string.batch_failure_write
        AppOpModeChangePhase.VERIFY_REQUESTED, AppOpModeChangePhase.VERIFY_RESTORED -> R.string.batch_failure_verify
    },
)

/**
 * Converts the stable operation name to its shell name before looking up the permission label.
 */
@Composable
private fun operationLabel(target: BatchOperationTarget): String =
    permissionLabel(AppOpNames.shellName(target.stableOperationName))

/**
 * Headline of both preview and result rows, holding the app label only.
 */
@Composable
internal fun BatchTargetHeadline(target: BatchOperationTarget) {
    Text(target.appLabel, fontWeight = FontWeight.Medium)
}

/**
 * Supporting line of a preview row, holding the operation label.
 */
@Composable
internal fun BatchTargetSupporting(target: BatchOperationTarget) {
    Text(
        operationLabel(target),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Shows the mode the target will be set to, not its current mode.
 */
@Composable
internal fun BatchTargetTrailing(target: BatchOperationTarget) {
    Text(stringResource(R.string.batch_requested_mode, modeLabel(target.requestedMode)))
}
