/*
 * Builds the status and option rows of the settings list. The Shizuku and privileged service
 * states go through exhaustive when expressions that map each state to string resources and a
 * StatusVisual. The results go to the shared private StatusRow, which draws a title, a status, an
 * optional detail line, a status glyph and an optional action button. A new state or reason will
 * not compile until each of these when expressions covers it. The other rows are ListItems with
 * transparent containers, so the card behind them shows, or thin wrappers over shared components
 * and helpers.
 */
package dev.gallanix.appopsnext.presentation.settings

import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.presentation.components.StatusGlyphBlock
import dev.gallanix.appopsnext.presentation.components.StatusVisual
import dev.gallanix.appopsnext.presentation.diagnostics.DiagnosticLogModule
import dev.gallanix.appopsnext.presentation.diagnostics.DiagnosticsUiState
import dev.gallanix.appopsnext.presentation.diagnostics.ShizukuAction
import dev.gallanix.appopsnext.presentation.diagnostics.shizukuAction
import dev.gallanix.appopsnext.shizuku.model.PrivilegedBackendType
import dev.gallanix.appopsnext.shizuku.model.PrivilegedServiceState
import dev.gallanix.appopsnext.shizuku.model.ShizukuState

/** Shizuku's state, with the button of the action the state offers (none while checking or ready). */
@Composable
internal fun SettingsShizukuStatusRow(
    state: ShizukuState,
    isActionEnabled: Boolean,
    onShowFlag: (Boolean) -> Unit,
    onAction: () -> Unit,
) {
    // shizukuStatus returns the status text and glyph style as one pair.
    val (label, visual) = shizukuStatus(state)
    // A null label means StatusRow gets no trailing content, so no button is drawn while checking
    // or ready.
    val action = shizukuActionLabel(state)
    StatusRow(
        title = stringResource(R.string.status_shizuku_title),
        status = stringResource(label),
        visual = visual,
        actionLabel = action?.let { stringResource(it) },
        isActionEnabled = isActionEnabled,
        onAction = onAction,
    )
}

/** What the Shizuku state means for the app and what the user can do about it. */
@Composable
internal fun SettingsShizukuHintRow(state: ShizukuState) {
    // NotInstalled and NotRunning share one detail text. Failure is split again by its reason, so
    // each failure cause gets its own explanation while the status row shows a single generic
    // error.
    val detail = when (state) {
        ShizukuState.Checking -> R.string.status_shizuku_checking_detail
        ShizukuState.NotInstalled,
        ShizukuState.NotRunning -> R.string.status_shizuku_unavailable_detail
        ShizukuState.Unsupported -> R.string.status_shizuku_unsupported_detail
        ShizukuState.PermissionRequired -> R.string.status_shizuku_permission_detail
        ShizukuState.PermissionDenied -> R.string.status_shizuku_denied_detail
        ShizukuState.Ready -> R.string.status_shizuku_ready_detail
        is ShizukuState.Failure -> when (state.reason) {
            ShizukuState.Failure.Reason.READ_FAILED -> R.string.status_shizuku_read_failed_detail
            ShizukuState.Failure.Reason.PERMISSION_REQUEST_FAILED -> R.string.status_shizuku_permission_failed_detail
        }
    }
    // The detail is shown as the headline, in small muted text, with no icon or action.
    ListItem(
        headlineContent = {
            Text(
                text = stringResource(detail),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}

/** The privileged service's backend and connection state, with a retry button. */
@Composable
internal fun SettingsServiceStatusRow(
    state: PrivilegedServiceState,
    isRetryEnabled: Boolean,
    onRetry: () -> Unit,
) {
    // Each branch yields the status label, the detail text and the glyph style. Connecting and
    // Connected are split by backend type, which Connected reads through state.info.
    val (label, detail, visual) = when (state) {
        PrivilegedServiceState.Disconnected -> Triple(
            R.string.status_runtime_mode_pending,
            R.string.status_runtime_mode_pending_detail,
            StatusVisual.WARNING,
        )
        is PrivilegedServiceState.Connecting -> when (state.backendType) {
            // Every connecting branch uses the neutral glyph, every connected branch uses the
            // success glyph, and the disconnected branch uses the warning glyph.
            PrivilegedBackendType.NATIVE_DAEMON -> Triple(
                R.string.status_runtime_mode_native_connecting,
                R.string.status_native_daemon_connecting_detail,
                StatusVisual.NEUTRAL,
            )
            PrivilegedBackendType.USER_SERVICE -> Triple(
                R.string.status_runtime_mode_user_service_connecting,
                R.string.status_user_service_connecting_detail,
                StatusVisual.NEUTRAL,
            )
        }
        is PrivilegedServiceState.Connected -> when (state.info.backendType) {
            PrivilegedBackendType.NATIVE_DAEMON -> Triple(
                R.string.status_runtime_mode_native,
                R.string.status_native_daemon_connected_detail,
                StatusVisual.SUCCESS,
            )
            PrivilegedBackendType.USER_SERVICE -> Triple(
                R.string.status_runtime_mode_user_service,
                R.string.status_user_service_connected_detail,
                StatusVisual.SUCCESS,
            )
        }
        is PrivilegedServiceState.Failure -> Triple(
            if (state.reason == PrivilegedServiceState.Failure.Reason.FALLBACK_FAILED) {
                // Only FALLBACK_FAILED gets its own status label. Every other failure reason shows
                // the generic error label, with the reason told apart only in the detail.
                R.string.status_runtime_mode_fallback_failed
            } else {
                R.string.status_error
            },
            when (state.reason) {
                // Each failure reason has its own detail text, and every failure uses the error
                // glyph.
                PrivilegedServiceState.Failure.Reason.BIND_FAILED -> R.string.status_user_service_bind_failed_detail
                PrivilegedServiceState.Failure.Reason.BIND_TIMEOUT -> R.string.status_user_service_bind_timeout_detail
                PrivilegedServiceState.Failure.Reason.EMPTY_BINDER -> R.string.status_user_service_empty_binder_detail
                PrivilegedServiceState.Failure.Reason.INITIALIZATION_FAILED ->
                    R.string.status_user_service_initialization_failed_detail
                PrivilegedServiceState.Failure.Reason.FALLBACK_FAILED -> R.string.status_runtime_mode_fallback_failed_detail
            },
            StatusVisual.ERROR,
        )
    }
    // Unlike the Shizuku row, the retry button is always present here. isRetryEnabled only decides
    // whether it can be pressed.
    StatusRow(
        title = stringResource(R.string.status_runtime_mode_title),
        status = stringResource(label),
        detail = stringResource(detail),
        visual = visual,
        actionLabel = stringResource(R.string.action_retry),
        isActionEnabled = isRetryEnabled,
        onAction = onRetry,
    )
}

/** The event log row; its sheet shows the report and clears the log. */
@Composable
internal fun SettingsDiagnosticsRow(state: DiagnosticsUiState, onClearLog: () -> Unit) {
    // Delegates to the shared diagnostics module in compact form. onClearLog is passed through as
    // its clear action.
    DiagnosticLogModule(uiState = state, onClear = onClearLog, compact = true)
}

@Composable
internal fun AppVisibilitySettingRow(hideSystemApps: Boolean, onHideSystemAppsChange: (Boolean) -> Unit) {
    // The switch and the row click both call onHideSystemAppsChange, the row with the negated
    // value, so tapping either one toggles the setting.
    ListItem(
        headlineContent = { Text(stringResource(R.string.settings_hide_system_apps)) },
        supportingContent = { Text(stringResource(R.string.settings_hide_system_apps_detail)) },
        leadingContent = { Icon(Icons.Rounded.VisibilityOff, null) },
        trailingContent = { Switch(checked = hideSystemApps, onCheckedChange = onHideSystemAppsChange) },
        modifier = Modifier.clickable { onHideSystemAppsChange(!hideSystemApps) },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}

@Composable
internal fun HideSystemAppsSwitch(uiState: SettingsUiState, onHideSystemAppsChange: (Boolean) -> Unit) {
    // A bare switch for the same setting, without the row, reading its value from uiState.
    Switch(checked = uiState.hideSystemApps, onCheckedChange = onHideSystemAppsChange)
}

/** The chosen app language, shown at the end of the language row. */
@Composable
internal fun LanguageValue(uiState: SettingsUiState) {
    // appLanguageLabel turns the stored language setting into the text shown here.
    Text(
        text = appLanguageLabel(uiState.appLanguage),
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * The shared layout for both status rows. The trailing button exists only when actionLabel is
 * non-null, and detail defaults to null.
 */
@Composable
private fun StatusRow(
    title: String,
    status: String,
    visual: StatusVisual,
    actionLabel: String?,
    isActionEnabled: Boolean,
    onAction: () -> Unit,
    detail: String? = null,
) {
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = {
            Column {
                Text(status)
                // The Shizuku row passes no detail, so only the service row shows this second
                // line.
                if (detail != null) {
                    Text(
                        text = detail,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        },
        leadingContent = { StatusGlyphBlock(visual) },
        trailingContent = actionLabel?.let {
            { FilledTonalButton(onClick = onAction, enabled = isActionEnabled) { Text(it) } }
        },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}

/**
 * Every Failure reason maps to one generic error label and glyph here. SettingsShizukuHintRow is
 * where the reasons are told apart.
 */
private fun shizukuStatus(state: ShizukuState): Pair<Int, StatusVisual> = when (state) {
    ShizukuState.Checking -> R.string.status_checking to StatusVisual.NEUTRAL
    ShizukuState.NotInstalled -> R.string.status_shizuku_not_installed to StatusVisual.ERROR
    ShizukuState.NotRunning -> R.string.status_shizuku_not_running to StatusVisual.WARNING
    ShizukuState.Unsupported -> R.string.status_unsupported to StatusVisual.ERROR
    ShizukuState.PermissionRequired -> R.string.status_permission_required to StatusVisual.WARNING
    ShizukuState.PermissionDenied -> R.string.status_permission_denied to StatusVisual.ERROR
    ShizukuState.Ready -> R.string.status_ready to StatusVisual.SUCCESS
    is ShizukuState.Failure -> R.string.status_error to StatusVisual.ERROR
}

/** Label of the action [shizukuAction] runs for [state], or null when the state offers none. */
@StringRes
private fun shizukuActionLabel(state: ShizukuState): Int? = when (shizukuAction(state)) {
    // CHECK_AGAIN reuses the generic retry label. When shizukuAction returns null, the label is
    // null and the row has no button.
    ShizukuAction.REQUEST_PERMISSION -> R.string.action_grant_shizuku
    ShizukuAction.REQUEST_AGAIN -> R.string.action_request_again
    ShizukuAction.CHECK_AGAIN -> R.string.action_retry
    null -> null
}
