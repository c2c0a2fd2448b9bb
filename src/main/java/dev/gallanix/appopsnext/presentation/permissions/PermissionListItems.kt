/*
 * Compose pieces of the permission browser: the loading, empty and error states of a list, a card
 * for each operation of the catalogue, and a row for each app with its mode for the open
 * operation. The app row has two roles chosen by isSelected. With a value it is a checkbox row
 * that toggles on tap; with null it shows the app icon and a mode menu that reports the picked
 * mode through onModeSelected. The error content uses the app list state to decide which failure
 * to name and whether the apps reload before the modes.
 */
package dev.gallanix.appopsnext.presentation.permissions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.AppOpScope
import dev.gallanix.appopsnext.appops.parser.EffectiveOpState
import dev.gallanix.appopsnext.apps.model.InstalledApp
import dev.gallanix.appopsnext.presentation.app_detail.AppOpDisplayItem
import dev.gallanix.appopsnext.presentation.app_detail.EditableModeMenu
import dev.gallanix.appopsnext.presentation.app_detail.modeLabel
import dev.gallanix.appopsnext.presentation.app_list.AppListUiState
import dev.gallanix.appopsnext.presentation.components.AppIcon
import dev.gallanix.appopsnext.presentation.components.PermissionEntryIcon

/** Row key of an app in the operation's list: its package name, which a Bundle can save. */
internal fun permissionItemKey(app: InstalledApp): Any = app.packageName

/** Names what failed (the operation's modes, the app list or both) and offers one retry. */
@Composable
internal fun RefreshErrorContent(
    onRefresh: () -> Unit,
    appListState: AppListUiState,
    onRefreshApps: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The app list's failure takes the message, so when both failed only the app list error
        // shows.
        Text(
            text = stringResource(
                if (appListState.loadFailed) R.string.app_list_load_failed else R.string.permission_load_failed,
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // One button covers both retries, so the user never has to choose which load to repeat.
        FilledTonalButton(
            onClick = {
                // Apps load first when they failed; the modes are read again either way.
                if (appListState.loadFailed) onRefreshApps()
                onRefresh()
            },
        ) {
            Text(stringResource(R.string.action_retry))
        }
    }
}

@Composable
internal fun PermissionListLoadingContent() {
    // A centred spinner with the same 32 dp vertical padding as the empty and error texts.
    Box(
        modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator()
    }
}

@Composable
internal fun PermissionListEmptyContent() {
    // Reuses the app list's empty-search text for a list with no apps to show.
    Text(
        text = stringResource(R.string.app_list_empty_search),
        modifier = Modifier.padding(vertical = 32.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
internal fun EmptySearchResult() {
    // Reuses the app detail's text for no matching operations.
    Text(
        text = stringResource(R.string.app_detail_no_matching_operations),
        modifier = Modifier.padding(vertical = 32.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** One operation of the catalogue; a tap opens the apps and their modes for it. */
@Composable
internal fun PermissionListItem(
    permission: AppOpDisplayItem,
    onClick: () -> Unit,
) {
    // The whole card is the click target.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is chosen by the operation name.
            PermissionEntryIcon(permission.operationName)
            Column(modifier = Modifier.weight(1f)) {
                val labelRes = permission.labelRes
                // With no label resource the raw operation name becomes the title. The second line
                // is then left out so the name does not show twice.
                Text(
                    text = labelRes?.let { stringResource(it) } ?: permission.operationName,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.titleMedium,
                )
                if (labelRes != null) {
                    Text(
                        text = permission.operationName,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * One app with its effective mode for the open operation. [isSelected] is null outside selection
 * mode; then the mode can be changed from the row's menu.
 */
@Composable
internal fun PermissionAppListItem(
    app: InstalledApp,
    mode: EffectiveOpState,
    runtimeGranted: Boolean?,
    time: String?,
    canEdit: Boolean,
    isEditing: Boolean,
    isSelected: Boolean?,
    onSelectedChanged: (Boolean) -> Unit,
    onModeSelected: (AppOpMode) -> Unit,
) {
    // Enabled only in selection mode. Outside it the row ignores taps, and only the mode menu
    // reacts.
    Surface(
        onClick = { if (isSelected != null) onSelectedChanged(!isSelected) },
        enabled = isSelected != null,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 11.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // In selection mode the checkbox takes the icon's place; both paths report through
            // onSelectedChanged.
            if (isSelected != null) {
                Checkbox(checked = isSelected, onCheckedChange = onSelectedChanged)
            } else {
                AppIcon(packageName = app.packageName, appLabel = app.label, size = 40.dp, userId = app.userId)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = app.label,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = app.packageName,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A uid-wide mode also applies to every other package sharing the uid.
                SupportingLine(
                    stringResource(
                        if (mode.scope == AppOpScope.UID) R.string.permission_scope_uid else R.string.permission_scope_package,
                    ),
                )
                // The runtime line shows only when the grant is known; null hides it.
                runtimeGranted?.let { granted ->
                    SupportingLine(
                        stringResource(
                            if (granted) R.string.permission_runtime_granted else R.string.permission_runtime_denied,
                        ),
                    )
                }
                // An extra line appears only when a time string is given.
                time?.let { SupportingLine(it) }
            }
            // Null when the mode word was not parsed into an AppOpMode.
            val current = mode.mode
            when {
                // While this app's change is applied, a small spinner replaces the menu.
                isEditing -> CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                // The menu appears only outside selection mode and only for a parsed mode; when
                // canEdit is false it is shown disabled. Its first callback argument is ignored,
                // and only the target mode is passed on.
                current != null && isSelected == null -> EditableModeMenu(
                    currentMode = current,
                    enabled = canEdit,
                    onModeSelected = { _, target -> onModeSelected(target) },
                )
                // Unknown words show as they were read.
                else -> Text(
                    text = current?.let { modeLabel(it) } ?: mode.rawMode,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

@Composable
private fun SupportingLine(text: String) {
    // Kept to one line with the default overflow, so longer text is clipped, not ellipsized.
    Text(
        text = text,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        maxLines = 1,
    )
}
