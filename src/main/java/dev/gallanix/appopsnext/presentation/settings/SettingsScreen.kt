/*
 * Renders the settings page as a scaffold whose lazy list shows grouped sections for connection
 * status, app list options, backup, preferences, an experimental entry and an about entry. Data
 * arrives as SettingsUiState and DiagnosticsUiState, and every change goes back up through
 * callbacks; the only actions handled here are opening web links, which start a view intent from
 * the local context. Three bottom sheets (about, language, theme) open and close through boolean
 * flags remembered in the composition. When a theme transition is provided, the theme row records
 * the press point in root coordinates, and the theme sheet hands that point to the transition.
 * Small helpers supply section titles, rounded group surfaces, dividers and localized labels for
 * language and theme values.
 */
package dev.gallanix.appopsnext.presentation.settings

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.Flag
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.LightMode
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Science
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Tonality
import androidx.compose.material.icons.rounded.Translate
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.appops.model.AppOpsReadState
import dev.gallanix.appopsnext.presentation.components.AppBottomSheet
import dev.gallanix.appopsnext.presentation.components.MainPageGroupDivider
import dev.gallanix.appopsnext.presentation.components.StatusVisual
import dev.gallanix.appopsnext.presentation.diagnostics.DiagnosticsUiState
import dev.gallanix.appopsnext.settings.AppLanguage
import dev.gallanix.appopsnext.settings.AppTheme
import dev.gallanix.appopsnext.shizuku.model.PrivilegedBackendType
import dev.gallanix.appopsnext.shizuku.model.PrivilegedServiceState
import dev.gallanix.appopsnext.shizuku.model.ShizukuState
import dev.gallanix.appopsnext.ui.theme.LocalThemeTransition
import dev.gallanix.appopsnext.ui.theme.mainPageHeadingWeight

/**
 * Holds no settings state of its own: values come from the two state objects and every change is
 * reported through a callback. Only the sheet flags and the theme touch position live here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    uiState: SettingsUiState,
    diagnosticsUiState: DiagnosticsUiState,
    onHideSystemAppsChange: (Boolean) -> Unit,
    onOpenSavedHistory: () -> Unit,
    onOpenExperimental: () -> Unit,
    onCheckForUpdate: () -> Unit,
    onAppLanguageChange: (AppLanguage) -> Unit,
    onAppThemeChange: (AppTheme) -> Unit,
    onShizukuAction: () -> Unit,
    onPrivilegedServiceRetry: () -> Unit,
    onClearDiagnosticLog: () -> Unit,
    onExportBackup: (Uri) -> Unit,
    onOpenBackup: (Uri) -> Unit,
    onConfirmBackupImport: () -> Unit,
    onDismissBackup: () -> Unit,
    modifier: Modifier = Modifier,
    bottomBar: @Composable () -> Unit = {
        NavigationBar {
            // The default navigation bar is static, with no-op clicks and only the settings item
            // selected, so callers inside real navigation pass their own bottomBar.
            NavigationBarItem(
                selected = false,
                onClick = {},
                icon = { Icon(Icons.Rounded.Apps, contentDescription = null) },
                label = { Text(stringResource(R.string.navigation_apps)) },
            )
            NavigationBarItem(
                selected = false,
                onClick = {},
                icon = { Icon(Icons.Rounded.VerifiedUser, contentDescription = null) },
                label = { Text(stringResource(R.string.tab_saved)) },
            )
            NavigationBarItem(
                selected = true,
                onClick = {},
                icon = { Icon(Icons.Rounded.Settings, contentDescription = null) },
                label = { Text(stringResource(R.string.navigation_settings)) },
            )
        }
    },
) {
    // These flags use remember, not rememberSaveable, so an open sheet survives recomposition but
    // closes when the composition is recreated, for example on a configuration change.
    var showLanguageDialog by remember { mutableStateOf(false) }
    var showThemeDialog by remember { mutableStateOf(false) }
    // Null when no transition is provided; the theme row then skips touch tracking and theme
    // choices are applied directly.
    val themeTransition = LocalThemeTransition.current
    // Starts as Offset.Unspecified and keeps that value until the theme row gets a pointer press,
    // so a theme sheet opened without one passes Unspecified to the transition.
    var themeTouchOffset by remember { mutableStateOf(Offset.Unspecified) }
    // Top-left corner of the theme row in root coordinates, refreshed on each layout pass so it
    // stays correct after the list scrolls.
    var themeRowOrigin by remember { mutableStateOf(Offset.Zero) }
    // Written only through the Shizuku status row's onShowFlag callback.
    var showFlag by remember { mutableStateOf(false) }
    var showAbout by remember { mutableStateOf(false) }
    // Used to start ACTION_VIEW intents for the release link and the repository link.
    val context = LocalContext.current
    val githubUrl = stringResource(R.string.settings_github_url)
    // Repository path taken from the URL, falling back to the full URL.
    val githubRepositoryName = remember(githubUrl) {
        // Leading and trailing slashes are trimmed, so a path of /owner/repo/ shows as owner/repo;
        // a URL with no path, or with only "/", yields a blank string and the whole URL is shown
        // instead.
        Uri.parse(githubUrl).path?.trim('/')?.takeIf(String::isNotBlank) ?: githubUrl
    }
    Scaffold(
        modifier = modifier,
        topBar = {
            CenterAlignedTopAppBar(title = { Text(stringResource(R.string.settings_title)) })
        },
        bottomBar = bottomBar,
    ) { innerPadding ->
        LazyColumn(modifier = Modifier.padding(innerPadding)) {
            // Each section is a title item plus a separate group item, so the lazy list can
            // compose and recycle them independently.
            item { SettingsSectionTitle(stringResource(R.string.settings_connection_summary_title)) }
            item {
                SettingsGroup {
                    // The action button's enabled state comes from diagnostics, not from the
                    // Shizuku state itself.
                    SettingsShizukuStatusRow(
                        state = diagnosticsUiState.shizukuState,
                        isActionEnabled = diagnosticsUiState.hasShizukuAction,
                        onShowFlag = { value -> showFlag = value },
                        onAction = onShizukuAction,
                    )
                    SettingsShizukuHintRow(state = diagnosticsUiState.shizukuState)
                    SettingsGroupDivider()
                    SettingsServiceStatusRow(
                        state = diagnosticsUiState.privilegedServiceState,
                        isRetryEnabled = diagnosticsUiState.canRetryService,
                        onRetry = onPrivilegedServiceRetry,
                    )
                    // The diagnostics row, with its clear-log action, appears only while at least
                    // one of the Shizuku, privileged service or AppOps read states is a Failure;
                    // it is hidden in every other combination.
                    if (diagnosticsUiState.shizukuState is ShizukuState.Failure ||
                        diagnosticsUiState.privilegedServiceState is PrivilegedServiceState.Failure ||
                        diagnosticsUiState.appOpsReadState is AppOpsReadState.Failure
                    ) {
                        SettingsDiagnosticsRow(
                            state = diagnosticsUiState,
                            onClearLog = onClearDiagnosticLog,
                        )
                    }
                }
            }
                // Still inside the same LazyColumn as the connection section.
                item { SettingsSectionTitle(stringResource(R.string.settings_section_apps)) }
                item {
                    SettingsGroup {
                        AppVisibilitySettingRow(
                            hideSystemApps = uiState.hideSystemApps,
                            onHideSystemAppsChange = onHideSystemAppsChange,
                        )
                        SettingsGroupDivider()
                        ListItem(
                            headlineContent = { Text(stringResource(R.string.settings_saved_history_entry)) },
                            overlineContent = null,
                            supportingContent = {
                                Text(stringResource(R.string.settings_saved_history_count, uiState.savedHistory.recordCount))
                            },
                            leadingContent = { Icon(Icons.Rounded.VerifiedUser, null) },
                            trailingContent = { Icon(Icons.Rounded.ChevronRight, null) },
                            modifier = Modifier.clickable(onClick = onOpenSavedHistory),
                            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                        )
                    }
                }
                item { SettingsSectionTitle(stringResource(R.string.settings_backup_section)) }
                item {
                    SettingsGroup {
                        // Backup progress and all four backup callbacks are passed through
                        // unchanged; export and open receive a Uri from the entries.
                        BackupEntries(
                            state = uiState.backupProgress,
                            onExport = onExportBackup,
                            onOpen = onOpenBackup,
                            onConfirmImport = onConfirmBackupImport,
                            onDismiss = onDismissBackup,
                        )
                    }
                }
                item { SettingsSectionTitle(stringResource(R.string.settings_preferences)) }
                item {
                    SettingsGroup {
                        // Tapping opens the language sheet; the language changes only when an
                        // entry in that sheet is chosen.
                        ListItem(
                            headlineContent = { Text(stringResource(R.string.settings_language)) },
                            overlineContent = null,
                            supportingContent = {
                                Text(appLanguageLabel(uiState.appLanguage))
                            },
                            leadingContent = { Icon(Icons.Rounded.Language, null) },
                            trailingContent = { Icon(Icons.Rounded.ChevronRight, null) },
                            modifier = Modifier.clickable { showLanguageDialog = true },
                            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                        )
                        SettingsGroupDivider()
                        // The theme row opens the theme sheet; when a transition exists it also
                        // records where it was pressed.
                        ListItem(
                            headlineContent = { Text(stringResource(R.string.settings_theme)) },
                            overlineContent = null,
                            supportingContent = {
                                Text(appThemeLabel(uiState.appTheme))
                            },
                            leadingContent = { Icon(Icons.Rounded.Tonality, null) },
                            trailingContent = { Icon(Icons.Rounded.ChevronRight, null) },
                            modifier = Modifier.then(
                                if (themeTransition != null) {
                                    // Record where the theme row was touched.
                                    Modifier.onGloballyPositioned { themeRowOrigin = it.positionInRoot() }.pointerInput(Unit) {
                                        // Loops over gestures, reads only the first down of each
                                        // and consumes nothing, so the clickable that follows
                                        // still gets the tap.
                                        awaitEachGesture {
                                            // requireUnconsumed = false lets the press be seen
                                            // even when another modifier has already consumed it.
                                            val down = awaitFirstDown(requireUnconsumed = false)
                                            // down.position is local to the row, so adding the row
                                            // origin gives a root point; a row at (0, 640) pressed
                                            // at (120, 30) gives (120, 670).
                                            themeTouchOffset = themeRowOrigin + down.position
                                        }
                                    }
                                } else {
                                    // Without a transition, no tracking modifier is added and only
                                    // the clickable remains.
                                    Modifier
                                }
                            ).clickable {
                                showThemeDialog = true
                            },
                            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                        )
                    }
                }
                // The experimental group gets a divider item above it instead of a section title.
                item { SettingsGroupDivider() }
                item {
                    SettingsGroup {
                        ListItem(
                            headlineContent = { Text(stringResource(R.string.experimental_title)) },
                            overlineContent = null,
                            supportingContent = null,
                            leadingContent = { Icon(Icons.Rounded.Science, null) },
                            trailingContent = { Icon(Icons.Rounded.ChevronRight, null) },
                            modifier = Modifier.clickable(onClick = onOpenExperimental),
                            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                        )
                    }
                }
                item { SettingsSectionTitle(stringResource(R.string.settings_section_about)) }
                item {
                    SettingsGroup {
                        ListItem(
                            headlineContent = { Text(stringResource(R.string.settings_about_app)) },
                            overlineContent = null,
                            supportingContent = { Text(stringResource(R.string.settings_about_summary)) },
                            leadingContent = { Icon(Icons.Rounded.Info, null) },
                            modifier = Modifier.clickable { showAbout = true },
                            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                        )
                    }
                }
        }
    }
    // The about sheet shows the app version and update row, the developer, and the repository
    // link.
    if (showAbout) {
        AppBottomSheet(onDismiss = { showAbout = false },
            title = { Text(stringResource(R.string.settings_about_app)) },
            content = {
                Column {
                    // The version row reports the release URL through onOpenRelease and starts
                    // update checks through onCheckForUpdate.
                    AppVersionRow(
                        updateState = uiState.updateState,
                        versionName = uiState.appVersion,
                        onOpenRelease = { url ->
                            runCatching {
                                context.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(url),
                                    ),
                                )
                            }
                        },
                        onCheckForUpdate = onCheckForUpdate
                    )
                    SettingsGroupDivider()
                    ListItem(
                        headlineContent = { Text(stringResource(R.string.settings_developer)) },
                        overlineContent = null,
                        supportingContent = { Text(stringResource(R.string.settings_developer_name)) },
                        leadingContent = { Icon(Icons.Rounded.Person, null) },
                        colors = ListItemDefaults.colors(containerColor = Color.Transparent)
                    )
                    SettingsGroupDivider()
                    ListItem(
                        headlineContent = { Text(stringResource(R.string.settings_github)) },
                        modifier = Modifier.clickable {
                            // Same pattern as the release link: any exception from starting the
                            // viewer is dropped.
                            runCatching {
                                context.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(githubUrl),
                                    ),
                                )
                            }
                        },
                        overlineContent = null,
                        supportingContent = {
                            Text(githubRepositoryName)
                        },
                        leadingContent = { Icon(Icons.Rounded.Language, null) },
                        trailingContent = { Icon(Icons.AutoMirrored.Rounded.OpenInNew, null) },
                        colors = ListItemDefaults.colors(containerColor = Color.Transparent)
                    )
                }
           },
            confirmButton = {
                TextButton(onClick = { showAbout = false }) { Text(stringResource(R.string.action_dismiss)) }
            },
        )
    }
    // Lists every AppLanguage entry in declaration order.
    if (showLanguageDialog) {
        AppBottomSheet(
            onDismiss = { showLanguageDialog = false },
            title = { Text(stringResource(R.string.settings_language)) },
            content = {
                Column {
                    AppLanguage.entries.forEach { language ->
                        ListItem(
                            headlineContent = { Text(appLanguageLabel(language)) },
                            modifier = Modifier.clickable {
                                // The sheet is closed before the callback runs, so it is already
                                // hidden when the new language is applied.
                                showLanguageDialog = false
                                onAppLanguageChange(language)
                            },
                            leadingContent = {
                                Icon(
                                    imageVector = when (language) {
                                        AppLanguage.ENGLISH -> Icons.Rounded.Flag
                                        AppLanguage.SIMPLIFIED_CHINESE -> Icons.Rounded.Translate
                                        // The system option shows a flag icon when the current UI
                                        // is English and a globe icon otherwise.
                                        AppLanguage.SYSTEM -> if (!uiState.isEnglishUi) Icons.Rounded.Language else Icons.Rounded.Flag
                                    },
                                    contentDescription = null,
                                )
                            },
                            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                        )
                    }
                }
            },
            confirmButton = {
                Button(onClick = { showLanguageDialog = false }) {
                    Text(stringResource(R.string.action_dismiss))
                }
            },
        )
    }
    // Lists every AppTheme entry; picking one closes the sheet first, then applies the theme
    // either through the transition or directly.
    if (showThemeDialog) {
        AppBottomSheet(
            onDismiss = { showThemeDialog = false },
            title = { Text(stringResource(R.string.settings_theme)) },
            content = {
                Column {
                    AppTheme.entries.forEach { theme ->
                        ListItem(
                            headlineContent = { Text(appThemeLabel(theme)) },
                            modifier = Modifier.clickable {
                                showThemeDialog = false
                                // Only light and dark map to a definite darkness; SYSTEM gives
                                // null because the target depends on the device setting.
                                val targetDark = when (theme) {
                                    AppTheme.LIGHT -> false
                                    AppTheme.DARK -> true
                                    AppTheme.SYSTEM -> null
                                }
                                // The animated switch runs only for an explicit light or dark
                                // choice with a transition present. The transition gets the
                                // recorded press point and a callback that applies the theme, so
                                // when that theme is applied depends on the transition. In every
                                // other case the theme is applied at once.
                                if (targetDark != null && themeTransition != null) {
                                    themeTransition.switchTo(targetDark, themeTouchOffset) { onAppThemeChange(theme) }
                                } else {
                                    onAppThemeChange(theme)
                                }
                            },
                            leadingContent = {
                                Icon(
                                    imageVector = when (theme) {
                                        AppTheme.SYSTEM -> Icons.Rounded.Language
                                        AppTheme.LIGHT -> Icons.Rounded.LightMode
                                        AppTheme.DARK -> Icons.Rounded.DarkMode
                                    },
                                    contentDescription = null,
                                )
                            },
                            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                        )
                    }
                }
            },
            confirmButton = {
                Button(onClick = { showThemeDialog = false }) {
                    Text(stringResource(R.string.action_dismiss))
                }
            },
        )
    }
}

/**
 * Picks a status message and visual from the diagnostics states, and the first matching branch
 * wins. An AppOps read failure outranks everything, so a connected service with a failed read
 * still reports an error. Composable because it reads string resources.
 */
@Composable
private fun DiagnosticsUiState.connectionSummary(): Pair<String, StatusVisual> {
    val service = privilegedServiceState
    return when {
        appOpsReadState is AppOpsReadState.Failure -> stringResource(R.string.status_appops_read_failed) to StatusVisual.ERROR
        service is PrivilegedServiceState.Connected -> {
            // The connected message embeds a mode label chosen by backend type; the when must
            // cover every backend type to compile.
            val modeRes = when (service.info.backendType) {
                PrivilegedBackendType.NATIVE_DAEMON -> R.string.status_runtime_mode_native
                PrivilegedBackendType.USER_SERVICE -> R.string.status_runtime_mode_user_service
            }
            stringResource(R.string.settings_connection_connected, stringResource(modeRes)) to StatusVisual.SUCCESS
        }
        // Either a connecting service or a Shizuku check in progress gives the neutral connecting
        // status.
        service is PrivilegedServiceState.Connecting || shizukuState is ShizukuState.Checking -> {
            stringResource(R.string.status_connecting) to StatusVisual.NEUTRAL
        }
        shizukuState is ShizukuState.PermissionRequired -> stringResource(R.string.status_permission_required) to StatusVisual.WARNING
        shizukuState is ShizukuState.PermissionDenied -> stringResource(R.string.status_permission_denied) to StatusVisual.ERROR
        // Failures are checked only after the connecting and permission cases, so a Shizuku
        // permission denial reports that message rather than a generic error.
        service is PrivilegedServiceState.Failure ||
            shizukuState is ShizukuState.Failure -> stringResource(R.string.status_error) to StatusVisual.ERROR
        else -> stringResource(R.string.status_disconnected) to StatusVisual.WARNING
    }
}

@Composable
private fun SettingsSectionTitle(title: String) {
    // Start padding is 24dp, wider than the group's 18dp inset, so titles line up with content
    // inside the rounded groups.
    Text(
        text = title,
        modifier = Modifier.padding(start = 24.dp, top = 22.dp, end = 18.dp, bottom = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = mainPageHeadingWeight(),
    )
}

/**
 * Wraps rows in a full-width rounded surface inset 18dp on each side. With both elevations at
 * zero, only the container color sets the group apart from the background. Content is stacked in a
 * Column, so callers place rows and dividers in order.
 */
@Composable
internal fun SettingsGroup(
    containerColor: Color = MaterialTheme.colorScheme.surfaceContainerLow,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp),
        color = containerColor,
        shape = RoundedCornerShape(18.dp),
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        Column(content = content)
    }
}

@Composable
internal fun SettingsGroupDivider() {
    // Delegates to the shared main-page divider so settings groups match the other pages.
    MainPageGroupDivider()
}

/**
 * Internal, so other screens in the module can show the same language labels.
 */
@Composable
internal fun appLanguageLabel(language: AppLanguage): String = when (language) {
    AppLanguage.SYSTEM -> stringResource(R.string.settings_language_system)
    AppLanguage.SIMPLIFIED_CHINESE -> stringResource(R.string.settings_language_chinese)
    AppLanguage.ENGLISH -> stringResource(R.string.settings_language_english)
}

@Composable
private fun appThemeLabel(theme: AppTheme): String = when (theme) {
    // The SYSTEM theme reuses the language sheet's system label string.
    AppTheme.SYSTEM -> stringResource(R.string.settings_language_system)
    AppTheme.LIGHT -> stringResource(R.string.settings_theme_light)
    AppTheme.DARK -> stringResource(R.string.settings_theme_dark)
}
