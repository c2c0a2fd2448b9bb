/*
 * Turns a selection of operation names into rules in selection order: each distinct normalized
 * name reuses its existing rule or gets a new DEFAULT-mode rule with the suggested scope, and
 * rules that are not selected drop out.
 */
package dev.gallanix.appopsnext.templates

import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.AppOpNames
import dev.gallanix.appopsnext.templates.model.PermissionTemplateRule

object PermissionTemplateRuleSelection {
    fun apply(
        currentRules: List<PermissionTemplateRule>,
        selectedOperationNames: List<String>,
    ): List<PermissionTemplateRule> {
        // Keys go through the same stableName mapping as the selected names, so both sides match.
        val rulesByOperation = currentRules.associateBy { AppOpNames.stableName(it.stableOperationName) }
        return selectedOperationNames
            .map(AppOpNames::stableName)
            .distinct()
            .map { operationName ->
                rulesByOperation[operationName] ?: PermissionTemplateRule(
                    stableOperationName = operationName,
                    mode = AppOpMode.DEFAULT,
                    scope = PermissionTemplateDefaults.suggestedScope(),
                )
            }
    }
}
