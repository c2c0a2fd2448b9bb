/*
 * Shows the mode dropdown for one template rule and reports a picked mode together with that
 * rule's stable operation name.
 */
package dev.gallanix.appopsnext.presentation.templates

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.presentation.app_detail.EditableModeMenu
import dev.gallanix.appopsnext.templates.model.PermissionTemplateRule

@Composable
internal fun RuleModeMenu(
    rule: PermissionTemplateRule,
    onModeChange: (String, AppOpMode) -> Unit,
) {
        // The menu's first callback argument is ignored and the rule's stableOperationName is sent
        // instead; the lambda is remembered per callback and rule.
        EditableModeMenu(
            currentMode = rule.mode,
            enabled = true,
            onModeSelected = remember(onModeChange, rule) {
                { _, mode -> onModeChange(rule.stableOperationName, mode) }
            },
            contentDescription = stringResource(R.string.template_dropdown_button),
        )
}
