/*
 * Renders one custom template card in the templates lazy list, with an edit action that selects
 * this template by id.
 */
package dev.gallanix.appopsnext.presentation.templates

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.gallanix.appopsnext.templates.model.PermissionTemplate

@Composable
internal fun LazyItemScope.TemplateListItemContent(
    items: List<PermissionTemplate>,
    onSelectTemplate: (String) -> Unit,
    customTemplates: List<PermissionTemplate>,
    index: Int,
) {
        // index picks the row from items, while count is the size of customTemplates, so the first
        // of three custom templates gets index 0 and count 3.
        val template = items[index]
        CustomTemplateCard(
            template = template,
            onEdit = remember(onSelectTemplate, template) { { onSelectTemplate(template.id) } },
            index = index,
            count = customTemplates.size,
            modifier = Modifier.padding(horizontal = 18.dp),
        )
}
