/*
 * A named template with an id and its ordered list of rules.
 */
package dev.gallanix.appopsnext.templates.model

data class PermissionTemplate(
    val id: String,
    val name: String,
    val rules: List<PermissionTemplateRule>,
)
