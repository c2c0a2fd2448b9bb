/*
 * Screen state: template list, selected template and new-app flags; defaults select nothing,
 * disable auto-apply, enable instant rules.
 */
package dev.gallanix.appopsnext.presentation.templates

import dev.gallanix.appopsnext.templates.model.PermissionTemplate

data class TemplatesUiState(
    val templates: List<PermissionTemplate> = emptyList(),
    val selectedTemplate: PermissionTemplate? = null,
    val autoApplyNewAppTemplate: Boolean = false,
    val instantNewAppRules: Boolean = true,
)
