/*
 * Renders two permission screens. The first is a per-app list for one operation that shows exactly
 * one of error, loading, empty or app rows, with an optional selection mode. That selection lives
 * in the caller's selecting flag and selected package set, which each row's callback replaces. The
 * second is a searchable list of operations built from the display catalog. It rebuilds when the
 * query, the locale, the second-language context or the structured-read capabilities change.
 */
package dev.gallanix.appopsnext.presentation.permissions

import android.content.res.Configuration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import dev.gallanix.appopsnext.AppOpsNextApplication
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.apps.model.InstalledApp
import dev.gallanix.appopsnext.presentation.app_detail.AppOpDisplayCatalog
import dev.gallanix.appopsnext.presentation.app_detail.AppOpDisplayItem
import dev.gallanix.appopsnext.presentation.app_detail.AppOpModeChangeUiState
import dev.gallanix.appopsnext.presentation.app_list.AppListUiState
import dev.gallanix.appopsnext.presentation.components.AppBottomSheet
import dev.gallanix.appopsnext.presentation.components.CompactSearchField
import dev.gallanix.appopsnext.presentation.components.appSortTimeText
import dev.gallanix.appopsnext.presentation.components.topFadingEdge

import java.util.Locale

@Composable
internal fun BoxScope.PermissionListContent(
    listState: LazyListState,
    uiState: PermissionBrowserState,
    appListState: AppListUiState,
    onRefresh: () -> Unit,
    onRefreshApps: () -> Unit,
    visibleApps: List<InstalledApp>,
    canEdit: Boolean,
    modeChangeState: AppOpModeChangeUiState,
    selecting: MutableState<Boolean>,
    selected: MutableState<Set<String>>,
    onModeChangeRequested: (InstalledApp, AppOpMode) -> Unit,
) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .topFadingEdge(listState),
        state = listState,
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Branch order matters: a failure wins even while loading is still in progress, and
        // loading wins over an empty app list.
        when {
            uiState.failed || appListState.loadFailed -> item {
                RefreshErrorContent(
                    onRefresh = onRefresh,
                    appListState = appListState,
                    onRefreshApps = onRefreshApps,
                )
            }

            // Because this branch catches a null states, the else branch can call
            // uiState.states.effective without a null check.
            uiState.states == null || appListState.isLoading -> item {
                PermissionListLoadingContent()
            }

            visibleApps.isEmpty() -> item {
                PermissionListEmptyContent()
            }

            else -> items(
                items = visibleApps,
                key = ::permissionItemKey,
                contentType = { null },
            ) { app ->
                PermissionAppListItem(
                    app = app,
                    mode = uiState.states.effective(app.uid, app.packageName),
                    runtimeGranted = uiState.runtimeGrants[app.packageName],
                    time = appSortTimeText(app, appListState.sortOrder),
                    canEdit = canEdit,
                    isEditing = (modeChangeState as? AppOpModeChangeUiState.Applying)
                        ?.request
                        ?.packageName == app.packageName,
                    // null while not in selection mode
                    isSelected = if (selecting.value) app.packageName in selected.value else null,
                    onSelectedChanged = remember(selected, app) {
                        { checked: Boolean ->
                            selected.value = if (checked) {
                                // Set plus and minus return new sets, and the new instance is what
                                // triggers recomposition. For example, {"a"} + "b" gives
                                // {"a","b"}, while removing "c" from {"a"} leaves {"a"}. Adding a
                                // package that is already selected changes nothing.
                                selected.value + app.packageName
                            } else {
                                selected.value - app.packageName
                            }
                        }
                    },
                    onModeSelected = remember(onModeChangeRequested, app) {
                        { mode -> onModeChangeRequested(app, mode) }
                    },
                )
            }
        }
    }
}

@Composable
fun PermissionListContent(
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    onPermissionSelected: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Recomputed from the query on each change, so filtering happens in the catalog and not in the
    // list.
    val permissions = rememberPermissionItems(searchQuery)

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        CompactSearchField(
            value = searchQuery,
            onValueChange = onSearchQueryChange,
            label = stringResource(R.string.app_detail_search_label),
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 18.dp, top = 12.dp, end = 18.dp),
        )
        val listState = rememberLazyListState()
        LazyColumn(
            modifier = Modifier.weight(1f).topFadingEdge(listState),
            state = listState,
            contentPadding = PaddingValues(horizontal = 18.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // With no matches, count is 0 below, so only this placeholder is emitted.
            if (permissions.isEmpty()) {
                item { EmptySearchResult() }
            }
            items(
                count = permissions.size,
                key = { index -> permissions[index].operationName },
            ) { index ->
                val item = permissions[index]
                PermissionListItem(
                    permission = item,
                    onClick = PermissionSelectAction(onPermissionSelected, item),
                )
            }
        }
    }
}

@Composable
fun permissionLabel(operation: String): String {
    // An operation missing from the catalog falls back to its raw shell name. An unknown "FOO"
    // therefore shows as "FOO".
    val known = AppOpDisplayCatalog.knownOperations().find { it.shellName == operation }
    return known?.let { stringResource(it.labelRes) } ?: operation
}

@Composable
private fun rememberPermissionItems(searchQuery: String): List<AppOpDisplayItem> {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Secondary-language context: Simplified Chinese when the UI is English, English otherwise.
    val secondLanguageContext = remember(context, configuration) {
        val secondLanguageConfiguration = Configuration(configuration)
        // Only the language is compared, so "en-GB" counts as English and gets Chinese as its
        // second language, while "fr" gets English.
        val isEnglish = configuration.locales[0]?.language == Locale.ENGLISH.language
        secondLanguageConfiguration.setLocale(if (isEnglish) Locale.SIMPLIFIED_CHINESE else Locale.ENGLISH)
        context.createConfigurationContext(secondLanguageConfiguration)
    }
    // The cast requires the application context to be AppOpsNextApplication; any other Application
    // type throws here.
    val structuredReads = (context.applicationContext as AppOpsNextApplication).structuredAppOpsReads
    // Collected only to serve as a remember key below; its value is not passed to the catalog.
    val readCapabilities by structuredReads.enabled.collectAsStateWithLifecycle()
    // readCapabilities is a key so that deviceOps() is read again when read capabilities toggle,
    // even though the block never uses the value.
    return remember(
        context,
        searchQuery,
        secondLanguageContext,
        readCapabilities,
    ) {
        // No per-app entries are passed; the list comes from the catalog's known operations plus
        // the device op table, filtered by the query.
        AppOpDisplayCatalog.build(
            entries = emptyList(),
            localizedString = context::getString,
            secondLanguageString = secondLanguageContext::getString,
            appOpTable = structuredReads.deviceOps().orEmpty().map { it.shellName },
            query = searchQuery,
        )
    }
}

@Composable
fun PermissionInfoDialog(onDismiss: () -> Unit) {
    // Dismissing the sheet and pressing OK both call the same onDismiss.
    AppBottomSheet(
        onDismiss = onDismiss,
        confirmButton = { Button(onClick = onDismiss) { Text(stringResource(android.R.string.ok)) } },
        title = { Text(stringResource(R.string.permission_info_title)) },
        content = { Text(stringResource(R.string.permission_info_content)) },
    )
}
