/*
 * Renders the app-op rows of the app detail screen and the bottom sheets that surround a mode
 * change. AppOpListItem shows one operation with its label, usage text and a trailing slot that
 * holds a progress indicator, an EditableModeMenu, or a read-only mode label. The menu reports
 * each choice as an (old mode, new mode) pair through onModeSelected. ModeChangeDialog switches on
 * AppOpModeChangeUiState and shows one of four sheets: a confirm sheet with a guard checkbox, a
 * failure sheet, or one of two notice sheets. Each notice sheet reports its "do not show again"
 * choice when dismissed. The label helpers at the end map the mode, phase and restoration enums to
 * string resources for these sheets.
 */
package dev.gallanix.appopsnext.presentation.app_detail

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.gallanix.appopsnext.AppOpsNextApplication
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.appops.AppOpRuntimePermissionCatalog
import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.AppOpModeChangePhase
import dev.gallanix.appopsnext.appops.model.AppOpsRestorationStatus
import dev.gallanix.appopsnext.guard.GuardMode
import dev.gallanix.appopsnext.guard.guards
import dev.gallanix.appopsnext.presentation.components.AppBottomSheet
import dev.gallanix.appopsnext.presentation.components.PermissionEntryIcon

/**
 * One row in the permissions list.
 *
 * Two visual modes, driven by what the caller passes in:
 *
 *   - **Single-app**: pass `selectedForBatch = null`. The row shows the
 *     editable mode button (a TextButton + DropdownMenu) in the
 *     trailing slot. Tapping it pops up the mode picker for
 *     this one row.
 *
 *   - **Batch / selection**: pass a non-null `selectedForBatch`. The row
 *     swaps the leading icon for a Checkbox bound to that flag and
 *     replaces the mode button with a read-only mode label.
 *
 * @param selectedForBatch `null` enables every single-app affordance;
 *   a boolean switches the row to the batch/checkbox layout.
 * @param onBatchSelectionChange Called when the checkbox is toggled in
 *   batch mode. Unused when `selectedForBatch == null`.
 */
@Composable
fun AppOpListItem(
    item: AppOpDisplayItem,
    isApplying: Boolean,
    editEnabled: Boolean,
    selectedForBatch: Boolean? = null,
    onBatchSelectionChange: (Boolean) -> Unit = {},
    onModeSelected: (AppOpMode, AppOpMode) -> Unit,
) {
    // currentMode is nullable. When item.mode does not parse, the row skips the editor and falls
    // through to the last trailing branch, which prints the raw item.mode text.
    val currentMode = AppOpMode.fromShellValue(item.mode)
    val context = LocalContext.current
    // The formatter is remembered per context, so the same lambda survives recompositions. It
    // spreads the argument list into getString's varargs, so args [3, "x"] become getString(resId,
    // 3, "x").
    val formatter: (Int, List<Any>) -> String = remember(context) {
        { resId, args -> context.getString(resId, *args.toTypedArray()) }
    }
    // This is recomputed on every recomposition. A null result hides the usage line further down
    // the row.
    val usageDetails = AppOpUsageDetailsFormatter.format(item.details, formatter)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (selectedForBatch != null) {
                    // Batch mode: leading checkbox drives multi-select.
                    Checkbox(
                        checked = selectedForBatch,
                        onCheckedChange = onBatchSelectionChange,
                    )
                } else {
                    // Outside batch mode the leading slot shows the operation's icon, keyed by its
                    // raw operation name.
                    PermissionEntryIcon(item.operationName)
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // With no label resource, the raw operation name becomes the title and no
                    // subtitle is drawn. With one, the friendly label is the title and the raw
                    // name appears underneath, so both remain visible.
                    val labelRes = item.labelRes
                    val friendlyLabel = labelRes?.let { stringResource(it) }
                    Text(
                        text = friendlyLabel ?: item.operationName,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    if (labelRes != null) {
                        Text(
                            text = item.operationName,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // Branch order matters here. An in-flight apply outranks everything, including
                // batch mode. The editor appears only when the mode parsed and selectedForBatch is
                // null. Every other case gets the read-only label.
                if (isApplying) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            strokeWidth = 2.dp,
                        )
                        Text(
                            text = stringResource(R.string.app_detail_mode_item_applying),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                } else if (currentMode != null && selectedForBatch == null) {
                    // Single-app mode: dropdown editor in the trailing slot.
                    // In batch mode (selectedForBatch != null) the row is read-only.
                    EditableModeMenu(
                        currentMode = currentMode,
                        enabled = editEnabled,
                        onModeSelected = onModeSelected,
                    )
                } else {
                    // The read-only label uses the localized mode name when the mode parsed, and
                    // otherwise the unparsed shell string verbatim.
                    Text(
                        text = currentMode?.let { modeLabel(it) } ?: item.mode,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            // This shows an extra hint line only for items flagged as an implicit default.
            if (item.isImplicitDefault) {
                Text(
                    text = stringResource(R.string.app_detail_implicit_default_hint),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Usage text is capped at two lines with an ellipsis, so long details cannot stretch
            // the row.
            if (usageDetails != null) {
                Text(
                    text = usageDetails,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * A TextButton shows the current mode and opens a DropdownMenu that lists every AppOpMode entry.
 * The entry for the current mode is disabled, so the menu never emits an old-to-same pair. Picking
 * another entry closes the menu and calls onModeSelected(currentMode, picked). The editor does not
 * apply the change itself; that is left to the caller.
 */
@Composable
fun EditableModeMenu(
    currentMode: AppOpMode,
    enabled: Boolean,
    onModeSelected: (AppOpMode, AppOpMode) -> Unit,
    contentDescription: String? = null,
) {
    // The open/closed flag is local to this menu instance and starts closed each time the menu
    // enters composition.
    var expanded by remember { mutableStateOf(false) }

    Box {
        // Only attach the semantics modifier when a label was actually supplied.
        val pickerTriggerModifier = when (contentDescription) {
            null -> Modifier
            else -> Modifier.semantics { this.contentDescription = contentDescription }
        }
        // Zero content padding keeps the button compact in the row's trailing slot. When enabled
        // is false the menu cannot be opened at all.
        TextButton(
            onClick = { expanded = true },
            modifier = pickerTriggerModifier,
            enabled = enabled,
            contentPadding = PaddingValues(0.dp),
        ) {
            Text(
                text = stringResource(
                    R.string.app_detail_mode_button,
                    modeLabel(currentMode),
                ),
                fontWeight = FontWeight.SemiBold,
            )
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            // Each entry's click lambda is remembered with the callback, the current mode and the
            // entry as keys, so it is rebuilt whenever any of them changes.
            AppOpMode.entries.forEach { mode ->
                val onModeClick = remember(onModeSelected, currentMode, mode) {
                    {
                        // The menu is closed before the change is reported, so it does not stay
                        // open while the caller reacts.
                        expanded = false
                        onModeSelected(currentMode, mode)
                    }
                }
                DropdownMenuItem(
                    text = {
                        Text(text = modeLabel(mode))
                    },
                    enabled = mode != currentMode,
                    onClick = onModeClick,
                )
            }
        }
    }
}

/**
 * This composable dispatches on the mode-change UI state to one of four sheets; any other state
 * renders nothing. For the confirm sheet, the guard checkbox defaults to whether an existing guard
 * rule already covers the package and operation. The user can override that default locally, and
 * the resulting value is passed to onConfirm.
 */
@Composable
fun ModeChangeDialog(
    state: AppOpModeChangeUiState,
    onConfirm: (Boolean) -> Unit,
    onDismiss: () -> Unit,
    onDenyFallbackNoticeDismiss: (Boolean) -> Unit,
    onPermissionFlagNoticeDismiss: (Boolean) -> Unit,
    onForegroundAlternativeRequested: () -> Unit,
    initialGuardRequested: Boolean = false,
) {
    val context = LocalContext.current
    // The guard repository is reached by casting applicationContext to AppOpsNextApplication. A
    // plain as cast throws if the application is of any other type.
    val guardRepository = (context.applicationContext as AppOpsNextApplication).guardRepository
    // Until the flows emit, guard mode reads as OFF and the rule list is empty, so guardCovered is
    // false on the first frame.
    val guardMode by guardRepository.mode.collectAsStateWithLifecycle(initialValue = GuardMode.OFF)
    val guardRules by guardRepository.rules.collectAsStateWithLifecycle(initialValue = emptyList())
    // This is null for every state except Confirming, which makes guardCovered false in those
    // states.
    val confirming = state as? AppOpModeChangeUiState.Confirming
    // Whether an existing guard rule already covers this request; it is the
    // default value of the guard checkbox.
    val guardCovered = confirming?.request?.let { request ->
        guardRules.guards(request.packageName, request.operationName)
    } == true
    // Local checkbox override, reset whenever a new state arrives.
    val localOverride = remember(state) { mutableStateOf<Boolean?>(null) }
    // Example: a matching rule exists, so guardCovered is true. The user unticks the box, so the
    // override becomes false and false is sent on confirm. When a new state arrives,
    // remember(state) recreates the override as null and the value falls back to true.
    val effectiveGuardRequested = localOverride.value ?: guardCovered
    // In the Confirming branch the confirm click is remembered with effectiveGuardRequested as a
    // key, so onConfirm always receives the checkbox value currently shown rather than a stale
    // one.
    when (state) {
        is AppOpModeChangeUiState.Confirming -> AppBottomSheet(
            onDismiss = onDismiss,
            title = {
                Text(stringResource(R.string.app_detail_mode_confirm_title))
            },
            content = {
                ModeChangeDialogContent(
                    state = state,
                    initialGuardRequested = initialGuardRequested,
                    guardCovered = guardCovered,
                    guardRequested = effectiveGuardRequested,
                    guardOverride = localOverride,
                    guardMode = guardMode,
                )
            },
            confirmButton = {
                val onConfirmClick = remember(onConfirm, effectiveGuardRequested) {
                    { onConfirm(effectiveGuardRequested) }
                }
                Button(
                    onClick = onConfirmClick,
                ) { Text(stringResource(R.string.action_confirm)) }
            },
            dismissButton = {
                OutlinedButton(onClick = onDismiss) {
                    Text(stringResource(R.string.action_cancel))
                }
            },
        )

        is AppOpModeChangeUiState.Failure -> {
            // The failure sheet, including its runtime-permission variant, is chosen inside
            // ModeChangeFailureDialog.
            ModeChangeFailureDialog(
                failure = state,
                onDismiss = onDismiss,
                onForegroundAlternativeRequested = onForegroundAlternativeRequested,
            )
        }

        is AppOpModeChangeUiState.DenyFallbackApplied -> {
            // This notice appears after a deny-fallback change succeeded. Its dismissal reports
            // the "do not show again" flag through onDenyFallbackNoticeDismiss.
            DenyFallbackAppliedDialog(
                applied = state,
                onDenyFallbackNoticeDismiss = onDenyFallbackNoticeDismiss,
            )
        }

        is AppOpModeChangeUiState.PermissionFlagApplied -> {
            // This notice appears after a permission-flag change. Its dismissal reports the "do
            // not show again" flag through onPermissionFlagNoticeDismiss.
            PermissionFlagAppliedDialog(
                applied = state,
                onPermissionFlagNoticeDismiss = onPermissionFlagNoticeDismiss,
            )
        }

        else -> {
            // Other states show no dialog.
        }
    }
}

/**
 * The sheet tells the user that a deny fallback was applied and offers a "do not show again"
 * checkbox. Dismissing it by Back, an outside tap or the button reports that checkbox's value
 * exactly once per dismissal.
 */
@Composable
private fun DenyFallbackAppliedDialog(
    applied: AppOpModeChangeUiState.DenyFallbackApplied,
    onDenyFallbackNoticeDismiss: (Boolean) -> Unit,
) {
    val request = applied.request
    // The checkbox starts unticked and is reset whenever the request object changes, so a previous
    // request's choice does not carry over.
    val dontShowAgain = remember(request) { mutableStateOf(false) }
    // Shared by the sheet's onDismiss (Back / outside tap) and the OK
    // button, so the "do not show again" choice is reported from one place.
    val onDismiss = remember(dontShowAgain, onDenyFallbackNoticeDismiss) {
        { onDenyFallbackNoticeDismiss(dontShowAgain.value) }
    }
    AppBottomSheet(
        onDismiss = onDismiss,
        title = { Text(stringResource(R.string.app_detail_mode_deny_fallback_applied_title)) },
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.app_detail_mode_deny_fallback_applied))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The toggle handler writes straight into the remembered state, and the
                    // confirm handler reads that state when it is called.
                    val onCheckedChange = remember(dontShowAgain) {
                        { checked: Boolean -> dontShowAgain.value = checked }
                    }
                    Checkbox(
                        checked = dontShowAgain.value,
                        onCheckedChange = onCheckedChange,
                    )
                    Text(
                        text = stringResource(
                            R.string.app_detail_mode_deny_fallback_dont_show,
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        },
        confirmButton = {
            Button(onClick = onDismiss) {
                Text(stringResource(R.string.action_got_it))
            }
        },
    )
}

/**
 * This sheet follows the same checkbox and dismissal pattern as the deny-fallback notice. It also
 * prepends a line when a deny fallback was attempted before the permission flag was applied.
 */
@Composable
private fun PermissionFlagAppliedDialog(
    applied: AppOpModeChangeUiState.PermissionFlagApplied,
    onPermissionFlagNoticeDismiss: (Boolean) -> Unit,
) {
    val request = applied.request
    val dontShowAgain = remember(request) { mutableStateOf(false) }
    // Shared by the sheet's onDismiss and the OK button, same as in
    // DenyFallbackAppliedDialog above.
    val onDismiss = remember(dontShowAgain, onPermissionFlagNoticeDismiss) {
        { onPermissionFlagNoticeDismiss(dontShowAgain.value) }
    }
    AppBottomSheet(
        onDismiss = onDismiss,
        title = {
            Text(stringResource(R.string.app_detail_mode_permission_flag_title))
        },
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // This line appears only when denyFallbackAttempted is set on the applied state.
                if (applied.denyFallbackAttempted) {
                    Text(stringResource(R.string.app_detail_mode_permission_flag_deny))
                }
                Text(stringResource(R.string.app_detail_mode_permission_flag_applied))
                // A muted line follows the applied message and points the user toward system
                // settings.
                Text(
                    text = stringResource(R.string.app_detail_mode_permission_flag_settings),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val onCheckedChange = remember(dontShowAgain) {
                        { checked: Boolean -> dontShowAgain.value = checked }
                    }
                    Checkbox(
                        checked = dontShowAgain.value,
                        onCheckedChange = onCheckedChange,
                    )
                    Text(
                        text = stringResource(
                            R.string.app_detail_mode_permission_flag_dont_show,
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        },
        confirmButton = {
            Button(onClick = onDismiss) {
                Text(stringResource(R.string.action_got_it))
            }
        },
    )
}

/**
 * If the runtime permission is denied and Allow or Foreground was requested, the sheet is replaced
 * by a prompt to open app settings. Otherwise it explains the failed phase, the restoration
 * outcome, one optional hint and the observed mode. When ModeChangeAlternativePolicy allows it,
 * the primary button offers a retry in Foreground mode.
 */
@Composable
private fun ModeChangeFailureDialog(
    failure: AppOpModeChangeUiState.Failure,
    onDismiss: () -> Unit,
    onForegroundAlternativeRequested: () -> Unit,
) {
    // Allow / Foreground cannot take effect while the runtime permission is denied.
    if (failure.request.runtimePermissionDenied &&
        failure.request.requestedMode in setOf(AppOpMode.ALLOW, AppOpMode.FOREGROUND)
    ) {
        // The settings prompt replaces the failure sheet entirely in this case.
        RuntimePermissionRequiredDialog(
            packageName = failure.request.packageName,
            onDismiss = onDismiss,
        )
        // Returning here ensures the generic failure sheet is not also composed.
        return
    }

    // This flag decides three things: whether the foreground hint is shown, what the primary
    // button does and says, and whether a separate dismiss button exists.
    val canTryForeground = ModeChangeAlternativePolicy.canTryForeground(
        failure.request,
        failure.result,
    )
    AppBottomSheet(
        onDismiss = onDismiss,
        title = { Text(stringResource(R.string.app_detail_mode_change_failure)) },
        content = {
            // AppBottomSheet scrolls its body already.
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // This note appears above the main detail only when a deny fallback was also tried
                // and failed.
                if (failure.denyFallbackAttempted) {
                    Text(
                        stringResource(R.string.app_detail_mode_deny_fallback_failed),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The main detail names the phase where the change stopped and what happened to
                // the original mode. For example, VERIFY_REQUESTED with SUCCEEDED yields the
                // verify-phase label and the restored label.
                Text(stringResource(
                    R.string.app_detail_mode_change_failure_detail,
                    modeChangePhaseLabel(failure.result.phase),
                    restorationStatusLabel(failure.result.restorationStatus),
                ))
                // The runtime-managed hint and the rejection hint are mutually exclusive, and the
                // managed hint takes priority. The rejection hint is considered only when failure
                // happened at VERIFY_REQUESTED.
                if (failure.runtimePermissionManaged) {
                    Text(
                        stringResource(R.string.app_detail_mode_runtime_managed_hint),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else if (failure.result.phase == AppOpModeChangePhase.VERIFY_REQUESTED) {
                    Text(
                        stringResource(
                            if (AppOpRuntimePermissionCatalog.requiredPermission(
                                    failure.request.operationName,
                                ) != null
                                ) {
                                // This branch is used when the catalog maps the operation to a
                                // required runtime permission.
                                R.string.app_detail_mode_change_rejected_hint
                                } else {
                                // This branch is used when the catalog has no required permission
                                // for the operation, so the rejection is described as
                                // policy-driven.
                                R.string.app_detail_mode_change_rejected_policy_hint
                                },
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (canTryForeground) {
                    Text(
                        stringResource(R.string.app_detail_mode_allow_foreground_hint),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The observed-mode line appears only when the result carries an observed mode.
                failure.result.observedMode?.let { mode ->
                    Text(stringResource(R.string.app_detail_mode_observed, modeLabel(mode)))
                }
            }
        },
        confirmButton = {
            Button(
                onClick = if (canTryForeground) onForegroundAlternativeRequested else onDismiss,
            ) {
                // The button label follows the same flag as its click handler, so the text and the
                // action always match.
                Text(
                    stringResource(
                        if (canTryForeground) {
                            R.string.app_detail_mode_try_foreground
                        } else {
                            R.string.action_dismiss
                        },
                    ),
                )
            }
        },
        dismissButton = if (canTryForeground) {
            {
                // This extra dismiss button exists only when the primary button is repurposed for
                // the foreground retry.
                OutlinedButton(onClick = onDismiss) {
                    Text(stringResource(R.string.action_dismiss))
                }
            }
        } else {
            // Without the retry, the single primary button already dismisses, so no second button
            // is shown.
            null
        },
    )
}

/** Sends the user to the app's settings page to grant the missing runtime permission. */
@Composable
private fun RuntimePermissionRequiredDialog(
    packageName: String,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    AppBottomSheet(
        onDismiss = onDismiss,
        title = { Text(stringResource(R.string.app_detail_runtime_permission_required_title)) },
        content = { Text(stringResource(R.string.app_detail_runtime_permission_required_detail)) },
        confirmButton = {
            val onSettingsClick = remember(context, packageName, onDismiss) {
                {
                    // The intent opens the system app-details page for packageName through a
                    // package-scheme URI.
                    context.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", packageName, null),
                        ),
                    )
                    // The sheet is dismissed after the settings activity is started, not before.
                    onDismiss()
                }
            }
            Button(onClick = onSettingsClick) {
                Text(stringResource(R.string.action_open_app_settings))
            }
        },
        dismissButton = {
            OutlinedButton(onClick = onDismiss) {
                Text(stringResource(R.string.action_cancel))
            }
        },
    )
}

/**
 * The when is exhaustive over AppOpMode, so adding an enum entry fails compilation here until a
 * label is supplied. This helper is shared by the list row, the mode menu and the failure sheet.
 */
@Composable
fun modeLabel(mode: AppOpMode): String = stringResource(
    when (mode) {
        AppOpMode.ALLOW -> R.string.app_op_mode_allow
        AppOpMode.IGNORE -> R.string.app_op_mode_ignore
        AppOpMode.DENY -> R.string.app_op_mode_deny
        AppOpMode.DEFAULT -> R.string.app_op_mode_default
        AppOpMode.FOREGROUND -> R.string.app_op_mode_foreground
    },
)

/**
 * Each mode-change phase maps to its own string. The result fills the first argument of the
 * failure detail text.
 */
@Composable
private fun modeChangePhaseLabel(phase: AppOpModeChangePhase): String = stringResource(
    when (phase) {
        AppOpModeChangePhase.READ_ORIGINAL -> R.string.app_detail_mode_phase_read_original
        AppOpModeChangePhase.CHECK_ORIGINAL -> R.string.app_detail_mode_phase_check_original
        AppOpModeChangePhase.APPLY_REQUESTED -> R.string.app_detail_mode_phase_apply
        AppOpModeChangePhase.VERIFY_REQUESTED -> R.string.app_detail_mode_phase_verify
        AppOpModeChangePhase.RESTORE_ORIGINAL -> R.string.app_detail_mode_phase_restore
        AppOpModeChangePhase.VERIFY_RESTORED -> R.string.app_detail_mode_phase_verify_restored
    },
)

/**
 * Each restoration status maps to its own string. The result fills the second argument of the
 * failure detail text.
 */
@Composable
private fun restorationStatusLabel(status: AppOpsRestorationStatus): String = stringResource(
    when (status) {
        AppOpsRestorationStatus.NOT_REQUIRED -> R.string.app_detail_mode_restore_not_required
        AppOpsRestorationStatus.SUCCEEDED -> R.string.app_detail_mode_restored
        AppOpsRestorationStatus.FAILED -> R.string.app_detail_mode_restore_failed
    },
)
