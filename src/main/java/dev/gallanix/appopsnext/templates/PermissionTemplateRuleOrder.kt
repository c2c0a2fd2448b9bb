/*
 * Reorders template rules to match a requested name order; names pass through
 * AppOpNames.stableName first, and rules not named follow in their old order.
 */
package dev.gallanix.appopsnext.templates

import dev.gallanix.appopsnext.appops.model.AppOpNames
import dev.gallanix.appopsnext.templates.model.PermissionTemplateRule

object PermissionTemplateRuleOrder {
    fun apply(
        currentRules: List<PermissionTemplateRule>,
        orderedOperationNames: List<String>,
    ): List<PermissionTemplateRule> {
        val rulesByOperation = currentRules.associateBy { it.stableOperationName }
        val orderedStableNames = orderedOperationNames
            .map(AppOpNames::stableName)
            .distinct()
        // Example: rules A, B, C with order [C, X, A] give C, A, B; X has no rule and is skipped.
        return orderedStableNames
            .mapNotNull { rulesByOperation[it] } +
            currentRules.filterNot { it.stableOperationName in orderedStableNames }
    }
}
