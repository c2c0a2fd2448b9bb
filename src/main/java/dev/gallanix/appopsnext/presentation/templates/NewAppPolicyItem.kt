/*
 * Places the new-app policy card as one lazy list row. Both toggle states and their change
 * callbacks pass straight through, and template selection becomes an edit action for this
 * template.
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
internal fun LazyItemScope.NewAppPolicyItem(
    template: PermissionTemplate,
    autoApplyNewAppTemplate: Boolean,
    onAutoApplyNewAppTemplateChange: (Boolean) -> Unit,
    instantNewAppRules: Boolean,
    onInstantNewAppRulesChange: (Boolean) -> Unit,
    onSelectTemplate: (String) -> Unit,
) {
        // onEdit is remembered against the callback and the template, so the card gets the same
        // lambda across recompositions until either changes; it calls onSelectTemplate with
        // template.id.
        NewAppPolicyCard(
            template = template,
            autoApplyNewAppTemplate = autoApplyNewAppTemplate,
            onAutoApplyNewAppTemplateChange = onAutoApplyNewAppTemplateChange,
            instantNewAppRules = instantNewAppRules,
            onInstantNewAppRulesChange = onInstantNewAppRulesChange,
            onEdit = remember(onSelectTemplate, template) { { onSelectTemplate(template.id) } },
            modifier = Modifier.padding(horizontal = 18.dp).padding(bottom = 12.dp),
        )
}
