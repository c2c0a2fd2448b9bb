/*
 * Renders the body of the single-change confirm sheet from a Confirming state and the guard flags
 * the caller passes in. The guard checkbox shows guardRequested but writes only to guardOverride,
 * so the caller decides how the override and initialGuardRequested combine into the value shown.
 * Warnings are stacked by the request's scope and requested mode, and the guard row's visibility
 * is decided apart from the checkbox value.
 */
package dev.gallanix.appopsnext.presentation.app_detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.AppOpScope
import dev.gallanix.appopsnext.guard.GuardMode

/**
 * Body of the confirm sheet: package, op, transition and warnings, then the guard checkbox. The
 * checkbox is offered while guarding is on or a rule already covers the op; toggling it writes
 * [guardOverride].
 */
@Composable
internal fun ModeChangeDialogContent(
    state: AppOpModeChangeUiState.Confirming,
    initialGuardRequested: Boolean,
    guardCovered: Boolean,
    guardRequested: Boolean,
    guardOverride: MutableState<Boolean?>,
    guardMode: GuardMode,
) {
    val request = state.request
    // Uses the raw operation name when the catalog has no label resource for it, so an unknown op
    // still gets a readable line.
    val operationLabel = AppOpDisplayCatalog.labelResOf(request.operationName)
        ?.let { stringResource(it) } ?: request.operationName
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(stringResource(R.string.app_detail_mode_confirm_package, request.packageName))
        Text(stringResource(R.string.app_detail_mode_confirm_operation, operationLabel))
        Text(
            stringResource(
                R.string.app_detail_mode_transition,
                modeLabel(request.originalMode),
                modeLabel(request.requestedMode),
            ),
        )
        Text(
            stringResource(R.string.app_detail_mode_confirm_warning),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // A uid-wide mode applies to every package sharing the uid.
        if (request.scope == AppOpScope.UID) {
            Text(
                stringResource(R.string.app_detail_mode_shared_uid_warning),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Only a change to IGNORE adds the deny fallback notice, and no other requested mode shows
        // it.
        if (request.requestedMode == AppOpMode.IGNORE) {
            Text(
                stringResource(R.string.app_detail_mode_deny_fallback_notice),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Besides the two cases in the doc comment, a guard that was requested initially also
        // keeps the row, so a box that starts checked is never hidden while guarding is OFF.
        if (guardMode != GuardMode.OFF || guardCovered || initialGuardRequested) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The tick follows guardRequested rather than the override itself, so it reflects
                // whatever value the caller derives after the override is written.
                Checkbox(
                    checked = guardRequested,
                    onCheckedChange = { guardOverride.value = it },
                )
                Text(
                    text = stringResource(R.string.guard_confirm_option),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
