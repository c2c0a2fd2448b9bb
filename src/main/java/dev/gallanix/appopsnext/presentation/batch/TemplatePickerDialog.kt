/*
 * Shows a bottom sheet where the user picks one permission template, reporting the choice through
 * onSelect and closing through onDismiss. An empty list shows a single message instead; otherwise
 * each template is a row with its display name and rule count, and templates with no rules are
 * dimmed and cannot be clicked.
 */
package dev.gallanix.appopsnext.presentation.batch

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.presentation.components.AppBottomSheet
import dev.gallanix.appopsnext.presentation.templates.templateDisplayName
import dev.gallanix.appopsnext.templates.model.PermissionTemplate

/** Bottom sheet listing templates to pick from; templates without rules can't be selected. */
@Composable
fun TemplatePickerDialog(
    templates: List<PermissionTemplate>,
    onSelect: (PermissionTemplate) -> Unit,
    onDismiss: () -> Unit,
) {
    // The sheet's own dismiss and the cancel button both call onDismiss, and selecting a template
    // does not call it here, so the caller decides when the sheet closes.
    AppBottomSheet(
        onDismiss = onDismiss,
        title = { Text(stringResource(R.string.batch_choose_template)) },
        content = {
            if (templates.isEmpty()) {
                // Replaces the lazy list when there are no templates, so the sheet never opens
                // blank.
                Text(
                    stringResource(R.string.batch_no_templates),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                // The 420 dp height cap makes a long list scroll inside the sheet instead of
                // growing it.
                LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
                    // Keying rows by id keeps each row tied to its template when the list changes;
                    // ids must be unique, since duplicate keys make LazyColumn throw.
                    items(templates, key = PermissionTemplate::id) { template ->
                        ListItem(
                            headlineContent = {
                                Text(
                                    templateDisplayName(template),
                                    fontWeight = FontWeight.Medium,
                                    color = if (template.rules.isEmpty()) {
                                        // The dimmed colour marks a template with zero rules,
                                        // matching the disabled click below.
                                        MaterialTheme.colorScheme.onSurfaceVariant
                                    } else {
                                        MaterialTheme.colorScheme.onSurface
                                    },
                                )
                            },
                            supportingContent = {
                                Text(
                                    if (template.rules.isEmpty()) {
                                        stringResource(R.string.template_no_permissions)
                                    } else {
                                        // For a template with three rules, 3 is passed as the
                                        // format argument of the count string.
                                        stringResource(
                                            R.string.template_rule_count,
                                            template.rules.size,
                                        )
                                    },
                                )
                            },
                            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                            modifier = Modifier.clickable(enabled = template.rules.isNotEmpty()) { onSelect(template) },
                        )
                    }
                }
            }
        },
        dismissButton = { Button(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) } },
    )
}
