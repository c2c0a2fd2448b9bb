/*
 * Composable cards for the templates screen: the built-in new-app policy card with its two
 * switches, the grouped custom template cards, and the editor's draggable rule row. The cards
 * share templateDisplayName for titles and rulePreview for a short list of rule names. ruleItemKey
 * gives the editor's rule rows the LazyColumn keys that its drag handling relies on.
 */
package dev.gallanix.appopsnext.presentation.templates

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.AppOpNames
import dev.gallanix.appopsnext.presentation.app_detail.AppOpDisplayCatalog
import dev.gallanix.appopsnext.presentation.app_detail.KnownAppOp
import dev.gallanix.appopsnext.templates.NewAppPolicyTemplate
import dev.gallanix.appopsnext.templates.model.PermissionTemplate
import dev.gallanix.appopsnext.templates.model.PermissionTemplateRule

/** The built-in template shows its localized title; user templates show their own name. */
@Composable
fun templateDisplayName(template: PermissionTemplate): String =
    if (NewAppPolicyTemplate.isBuiltIn(template.id)) {
        // Built-in status comes from the id alone, so a user template's own name is never shown
        // for that id.
        stringResource(R.string.template_new_app_policy_title)
    } else {
        template.name
    }

/** LazyColumn key of a rule row; the drag handler recognises rule rows by this prefix. */
internal fun ruleItemKey(operationName: String): Any = "template-rule:$operationName"

/** Number of rule labels a custom template card lists before summing up the rest. */
private const val PREVIEW_RULES = 3

/**
 * Shows the built-in policy with its description, a rule preview and an edit button, then the
 * switches for applying it to new apps. Both switch values come from the caller, and changes go
 * straight back through the callbacks.
 */
@Composable
internal fun NewAppPolicyCard(
    template: PermissionTemplate,
    autoApplyNewAppTemplate: Boolean,
    onAutoApplyNewAppTemplateChange: (Boolean) -> Unit,
    instantNewAppRules: Boolean,
    onInstantNewAppRulesChange: (Boolean) -> Unit,
    onEdit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Card(modifier = modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(vertical = 8.dp)) {
            ListItem(
                headlineContent = {
                    Text(templateDisplayName(template), fontWeight = FontWeight.SemiBold)
                },
                supportingContent = {
                    Column {
                        Text(stringResource(R.string.template_new_app_policy_description))
                        // The preview is capped at two lines and ellipsized when the rule labels
                        // are long.
                        Text(
                            text = rulePreview(template.rules),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                },
                trailingContent = {
                    TextButton(onClick = onEdit) { Text(stringResource(R.string.action_edit)) }
                },
                colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            )
            HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
            SwitchRow(
                title = stringResource(R.string.template_new_app_auto_apply),
                summary = stringResource(R.string.template_new_app_policy_information),
                checked = autoApplyNewAppTemplate,
                enabled = true,
                onCheckedChange = onAutoApplyNewAppTemplateChange,
            )
            // Instant detection only acts while auto-apply is on, so its switch follows it.
            SwitchRow(
                title = stringResource(R.string.template_new_app_instant),
                summary = stringResource(R.string.template_new_app_instant_summary),
                checked = instantNewAppRules,
                enabled = autoApplyNewAppTemplate,
                onCheckedChange = onInstantNewAppRulesChange,
            )
        }
    }
}

/**
 * A list row with a trailing switch, whose transparent container lets the enclosing card's color
 * show through.
 */
@Composable
private fun SwitchRow(
    title: String,
    summary: String,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(summary) },
        trailingContent = { Switch(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled) },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}

/** One card of the custom template group; [index] and [count] round only the group's outer corners. */
@Composable
internal fun CustomTemplateCard(
    template: PermissionTemplate,
    onEdit: () -> Unit,
    index: Int,
    count: Int,
    modifier: Modifier = Modifier,
) {
    // Inner corners are small so that adjacent cards read as one group. With count 3, index 0 gets
    // 20dp top and 4dp bottom corners, index 1 gets 4dp all round, and index 2 gets 4dp top and
    // 20dp bottom. A single card (count 1) is rounded 20dp on all four corners.
    val outer = 20.dp
    val inner = 4.dp
    // The whole card opens the editor, and the 2dp bottom padding leaves a thin gap between
    // grouped cards.
    Card(
        onClick = onEdit,
        shape = RoundedCornerShape(
            topStart = if (index == 0) outer else inner,
            topEnd = if (index == 0) outer else inner,
            bottomStart = if (index == count - 1) outer else inner,
            bottomEnd = if (index == count - 1) outer else inner,
        ),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh),
        modifier = modifier.fillMaxWidth().padding(bottom = 2.dp),
    ) {
        ListItem(
            headlineContent = {
                Text(templateDisplayName(template), maxLines = 1, overflow = TextOverflow.Ellipsis)
            },
            supportingContent = {
                Text(rulePreview(template.rules), maxLines = 2, overflow = TextOverflow.Ellipsis)
            },
            trailingContent = {
                Text(
                    text = stringResource(R.string.template_rule_count_compact, template.rules.size),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        )
    }
}

/** The first rules' names, with the number of further rules, or the empty-template text. */
@Composable
private fun rulePreview(rules: List<PermissionTemplateRule>): String {
    // An empty template shows a dedicated text instead of an empty string.
    if (rules.isEmpty()) return stringResource(R.string.template_no_permissions)
    // Each rule's stable name is mapped to its shell name to look up a label in the catalog.
    // Operations the catalog does not know show their stable name instead.
    val shown = rules.take(PREVIEW_RULES).map { rule ->
        AppOpDisplayCatalog.labelResOf(AppOpNames.shellName(rule.stableOperationName))
            ?.let { stringResource(it) } ?: rule.stableOperationName
    }.joinToString(", ")
    // With five rules, the first three labels are joined by commas, and the resource is filled
    // with that text and 2. With three or fewer rules, the joined labels stand alone.
    return if (rules.size > PREVIEW_RULES) {
        stringResource(R.string.template_preview_more, shown, rules.size - PREVIEW_RULES)
    } else {
        shown
    }
}

/**
 * One rule row of the editor, showing a drag handle, the rule's label and stable name, and the
 * mode menu. While dragged, the row switches to the secondary container color and a 6dp elevation.
 */
@Composable
internal fun TemplateRuleItem(
    rule: PermissionTemplateRule,
    knownAppOp: KnownAppOp?,
    onModeChange: (String, AppOpMode) -> Unit,
    isDragging: Boolean,
    modifier: Modifier = Modifier,
) {
    // Without a known operation, the label falls back to the stable name.
    val label = knownAppOp?.let { stringResource(it.labelRes) } ?: rule.stableOperationName
    Card(
        colors = CardDefaults.cardColors(
            containerColor = if (isDragging) {
                MaterialTheme.colorScheme.secondaryContainer
            } else {
                MaterialTheme.colorScheme.surfaceContainerHigh
            },
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = if (isDragging) 6.dp else 0.dp),
        modifier = modifier.fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier.padding(start = 12.dp, end = 8.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The handle icon has no gesture modifier of its own; dragging is handled by the
            // pointer input on the editor's list.
            Icon(
                Icons.Default.DragHandle,
                contentDescription = stringResource(R.string.template_reorder_action),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Column(modifier = Modifier.weight(1f)) {
                Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The stable name appears as a second line only when it differs from the label, so
                // an unknown operation shows it once.
                if (label != rule.stableOperationName) {
                    Text(
                        text = rule.stableOperationName,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            RuleModeMenu(rule = rule, onModeChange = onModeChange)
        }
    }
}
