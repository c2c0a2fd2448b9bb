/*
 * Shows either the template list or the editor of the selected template, depending on whether
 * uiState has a selected template. The screen keeps only transient UI state: the create and delete
 * sheets, plus the editor's drag, displayed order and permission sheet. Every change is reported
 * through callbacks, so templates come back changed only through a new uiState. In the editor,
 * drags reorder a local copy of the rules, and the permission sheet reports the ticked operations
 * as a new rule selection.
 */
package dev.gallanix.appopsnext.presentation.templates

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.AppOpNames
import dev.gallanix.appopsnext.presentation.app_detail.AppOpDisplayCatalog
import dev.gallanix.appopsnext.presentation.app_detail.KnownAppOp
import dev.gallanix.appopsnext.presentation.components.AppBottomSheet
import dev.gallanix.appopsnext.presentation.components.MainPageSectionTitle
import dev.gallanix.appopsnext.templates.NewAppPolicyTemplate
import dev.gallanix.appopsnext.templates.model.PermissionTemplate
import dev.gallanix.appopsnext.templates.model.PermissionTemplateRule

/**
 * The template list (built-in new-app policy first, then the user's templates), or the editor of
 * the selected template.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TemplatesScreen(
    uiState: TemplatesUiState,
    onCreateTemplate: (String) -> Unit,
    onSelectTemplate: (String) -> Unit,
    onCloseEditor: () -> Unit,
    onDeleteTemplate: (String) -> Unit,
    onRuleModeChange: (String, AppOpMode) -> Unit,
    onRuleSelectionChange: (List<String>) -> Unit,
    onRuleOrderChange: (List<String>) -> Unit,
    onAutoApplyNewAppTemplateChange: (Boolean) -> Unit,
    onInstantNewAppRulesChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    bottomBar: @Composable () -> Unit = {},
) {
    val selectedTemplate = uiState.selectedTemplate
    // The create sheet's visibility survives configuration changes. The pending deletion uses
    // plain remember, so recreating the activity drops an open delete sheet.
    var showCreateDialog by rememberSaveable { mutableStateOf(false) }
    var pendingDelete by remember { mutableStateOf<PermissionTemplate?>(null) }
    // Back closes the editor only while one is open; on the list, the back press goes to whatever
    // handles it next.
    BackHandler(selectedTemplate != null, onCloseEditor)
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { EditorTitle(selectedTemplate) },
                navigationIcon = { CloseEditorButton(selectedTemplate, onCloseEditor) },
                actions = {
                    if (selectedTemplate != null && !NewAppPolicyTemplate.isBuiltIn(selectedTemplate.id)) {
                        // The delete action exists only for user templates, and it opens a
                        // confirmation sheet instead of deleting at once.
                        IconButton(onClick = { pendingDelete = selectedTemplate }) {
                            Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.action_delete))
                        }
                    }
                },
            )
        },
        floatingActionButton = {
            if (selectedTemplate == null) {
                // Creating is offered only from the list, not inside the editor.
                ExtendedFloatingActionButton(
                    onClick = { showCreateDialog = true },
                    icon = { Icon(Icons.Default.Add, contentDescription = null) },
                    text = { Text(stringResource(R.string.template_create)) },
                )
            }
        },
        bottomBar = bottomBar,
    ) { scaffoldPadding ->
        if (selectedTemplate == null) {
            TemplateList(
                templates = uiState.templates,
                autoApplyNewAppTemplate = uiState.autoApplyNewAppTemplate,
                onAutoApplyNewAppTemplateChange = onAutoApplyNewAppTemplateChange,
                instantNewAppRules = uiState.instantNewAppRules,
                onInstantNewAppRulesChange = onInstantNewAppRulesChange,
                onSelectTemplate = onSelectTemplate,
                modifier = Modifier.padding(scaffoldPadding),
            )
        } else {
            TemplateEditor(
                template = selectedTemplate,
                onRuleModeChange = onRuleModeChange,
                onRuleSelectionChange = onRuleSelectionChange,
                onRuleOrderChange = onRuleOrderChange,
                modifier = Modifier.padding(scaffoldPadding),
            )
        }
    }
    if (showCreateDialog) {
        // The sheet is closed before onCreateTemplate runs, which receives the trimmed name from
        // CreateTemplateSheet.
        CreateTemplateSheet(
            onCreate = { name ->
                showCreateDialog = false
                onCreateTemplate(name)
            },
            onDismiss = { showCreateDialog = false },
        )
    }
    // Confirming clears pendingDelete before calling onDeleteTemplate with the id, while
    // cancelling or dismissing only clears it.
    pendingDelete?.let { template ->
        AppBottomSheet(
            onDismiss = { pendingDelete = null },
            title = { Text(stringResource(R.string.template_delete_title)) },
            content = { Text(stringResource(R.string.template_delete_message, templateDisplayName(template))) },
            confirmButton = {
                Button(onClick = {
                    pendingDelete = null
                    onDeleteTemplate(template.id)
                }) { Text(stringResource(R.string.action_delete)) }
            },
            dismissButton = {
                OutlinedButton(onClick = { pendingDelete = null }) { Text(stringResource(R.string.action_cancel)) }
            },
        )
    }
}

/**
 * Splits the templates into the built-in policy, shown first when present, and the custom ones.
 * The custom ones appear under a section title, or an empty message replaces them.
 */
@Composable
private fun TemplateList(
    templates: List<PermissionTemplate>,
    autoApplyNewAppTemplate: Boolean,
    onAutoApplyNewAppTemplateChange: (Boolean) -> Unit,
    instantNewAppRules: Boolean,
    onInstantNewAppRulesChange: (Boolean) -> Unit,
    onSelectTemplate: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val builtIn = templates.firstOrNull { NewAppPolicyTemplate.isBuiltIn(it.id) }
    val customTemplates = templates.filterNot { NewAppPolicyTemplate.isBuiltIn(it.id) }
    // The 96dp bottom padding lets the last rows scroll above the floating create button.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(top = 8.dp, bottom = 96.dp),
    ) {
        if (builtIn != null) {
            item(key = builtIn.id) {
                NewAppPolicyItem(
                    builtIn,
                    autoApplyNewAppTemplate,
                    onAutoApplyNewAppTemplateChange,
                    instantNewAppRules,
                    onInstantNewAppRulesChange,
                    onSelectTemplate,
                )
            }
        }
        // The section title is always present, even with no custom templates.
        item(key = "templates-custom-section") {
            MainPageSectionTitle(
                title = stringResource(R.string.templates_custom_section),
                modifier = Modifier.padding(horizontal = 18.dp),
                8.dp,
            )
        }
        if (customTemplates.isEmpty()) {
            item(key = "templates-custom-empty") {
                Text(
                    text = stringResource(R.string.templates_custom_empty),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
                )
            }
        }
        // Each custom row is keyed by its template id, so rows keep their identity when templates
        // are added or removed.
        items(
            count = customTemplates.size,
            key = TemplateListItemKey({ _, template -> template.id }, customTemplates),
            contentType = TemplateListItemContentType(customTemplates),
        ) { index ->
            TemplateListItemContent(customTemplates, onSelectTemplate, customTemplates, index)
        }
    }
}

/**
 * Shows the rule count, the rules in displayed order and an add button. The pointer input on the
 * whole list drives reordering, and the add button opens the permission sheet.
 */
@Composable
private fun TemplateEditor(
    template: PermissionTemplate,
    onRuleModeChange: (String, AppOpMode) -> Unit,
    onRuleSelectionChange: (List<String>) -> Unit,
    onRuleOrderChange: (List<String>) -> Unit,
    modifier: Modifier = Modifier,
) {
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    // The shown order follows drags at once; the stored order changes only when a drag ends.
    val displayedRules = remember(template.rules) { mutableStateOf(template.rules) }
    // Null means no drag is in progress, and the offset holds how far the dragged row has moved.
    // Both are shared with the drag handler and the rule rows.
    val draggedOperationName = remember { mutableStateOf<String?>(null) }
    val draggedOffset = remember { mutableStateOf(0f) }
    // The permission sheet's visibility survives configuration changes.
    val showPermissionManager = rememberSaveable { mutableStateOf(false) }
    // Built once per composition of the editor, this map keys catalog operations by stable name
    // for labels in the rows and in the sheet.
    val knownByStableName = remember {
        AppOpDisplayCatalog.knownOperations().associateBy { AppOpNames.stableName(it.shellName) }
    }
    // The handler is rebuilt when the template, list state, callback or scope changes. Because the
    // same object is also the pointerInput key, gesture detection restarts with it.
    val dragHandler = remember(listState, template, onRuleOrderChange, coroutineScope) {
        TemplateEditorPointerInput(
            listState,
            draggedOperationName,
            draggedOffset,
            onRuleOrderChange,
            displayedRules,
            template,
            coroutineScope,
        )
    }
    LazyColumn(
        state = listState,
        modifier = modifier.fillMaxSize().pointerInput(dragHandler, dragHandler),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item(key = "template-rule-count", content = TemplateEditorRuleCountHeader(displayedRules))
        // Reading displayedRules.value here makes the list recompose as a drag reorders it.
        val rules = displayedRules.value
        // Rule rows use ruleItemKey, so the drag handler can tell them from the header and the add
        // button, whose keys lack its prefix.
        items(
            count = rules.size,
            key = TemplateEditorItemKey({ _, rule -> ruleItemKey((rule as PermissionTemplateRule).stableOperationName) }, rules),
            contentType = TemplateEditorItemContentType(rules),
        ) { index ->
            TemplateEditorRuleItem(rules, knownByStableName, onRuleModeChange, draggedOffset, draggedOperationName, index)
        }
        item(key = "template-add-rule", content = TemplateEditorAddRuleButton(showPermissionManager))
    }
    if (showPermissionManager.value) {
        // The sheet starts from the template's stored rules, not from displayedRules.
        PermissionManagerSheet(
            rules = template.rules,
            knownByStableName = knownByStableName,
            onRuleSelectionChange = onRuleSelectionChange,
            onDismiss = { showPermissionManager.value = false },
        )
    }
}

/** Lets the user tick the template's operations; confirming keeps the ticked ones in tick order. */
@Composable
private fun PermissionManagerSheet(
    rules: List<PermissionTemplateRule>,
    knownByStableName: Map<String, KnownAppOp>,
    onRuleSelectionChange: (List<String>) -> Unit,
    onDismiss: () -> Unit,
) {
    // The search text survives configuration changes, but the selection below does not.
    val query = rememberSaveable { mutableStateOf("") }
    // Sets built with + keep insertion order: current rules first, then newly ticked operations.
    val selectedNames = remember { mutableStateOf<Set<String>>(rules.map { it.stableOperationName }.toCollection(LinkedHashSet())) }
    // Every catalog operation is offered, plus any rule whose operation the catalog lacks.
    // distinctBy keeps the first option for each key that StableNameSelector gives, so catalog
    // entries come first and rule-only operations are appended without a known operation.
    val options = remember(rules, knownByStableName) {
        (knownByStableName.map { (stableName, known) -> TemplatePermissionOption(stableName, known) } +
            rules.map { TemplatePermissionOption(it.stableOperationName, knownByStableName[it.stableOperationName]) })
            .distinctBy(StableNameSelector)
    }
    // Surrounding spaces are ignored, and a blank query lists every option.
    val queryText = query.value.trim()
    // An option is kept when the query matches either its shown name or its stable name, ignoring
    // case.
    val filteredOperations = options.filter { option ->
        queryText.isEmpty() ||
            option.displayName.contains(queryText, ignoreCase = true) ||
            option.stableName.contains(queryText, ignoreCase = true)
    }
    // Ticking adds a name at the end of the ordered set, and unticking removes it. Starting from
    // rules A, B, unticking A and ticking C gives B, C, and ticking A again gives B, C, A.
    val content = PermissionManagerDialogContent(query, filteredOperations, selectedNames) { name, checked ->
        selectedNames.value = if (checked) selectedNames.value + name else selectedNames.value - name
    }
    // Applying sends the ticked names in set order and closes the sheet, while cancelling only
    // closes it and sends nothing.
    AppBottomSheet(
        onDismiss = onDismiss,
        title = { Text(stringResource(R.string.template_manage_permissions)) },
        content = { content() },
        confirmButton = {
            Button(onClick = {
                onRuleSelectionChange(selectedNames.value.toList())
                onDismiss()
            }) { Text(stringResource(R.string.action_apply)) }
        },
        dismissButton = {
            OutlinedButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) }
        },
    )
}

/**
 * Asks for a new template name. The create button is enabled only while the name has a non-space
 * character, and it passes the name trimmed, so "  Work " becomes "Work".
 */
@Composable
private fun CreateTemplateSheet(
    onCreate: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The typed name survives configuration changes while the sheet is open.
    var name by rememberSaveable { mutableStateOf("") }
    AppBottomSheet(
        onDismiss = onDismiss,
        title = { Text(stringResource(R.string.template_create_title)) },
        content = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text(stringResource(R.string.template_name)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        },
        confirmButton = {
            Button(onClick = { onCreate(name.trim()) }, enabled = name.isNotBlank()) {
                Text(stringResource(R.string.template_create))
            }
        },
        dismissButton = {
            OutlinedButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) }
        },
    )
}
