package dev.gallanix.appopsnext.presentation.templates

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.templates.model.PermissionTemplateRule

private class RuleModeMenu(
    private val rule: PermissionTemplateRule,
    private val onModeChange: (String, AppOpMode) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The menu reports only a mode, so the rule's stable name is bound in here; the lambda is
        // rebuilt when the rule or callback changes.
        ModeMenu(
            mode = rule.mode,
            onModeChange = remember(onModeChange, rule) {
                { mode -> onModeChange(rule.stableOperationName, mode) }
            },
        )
    }
}
