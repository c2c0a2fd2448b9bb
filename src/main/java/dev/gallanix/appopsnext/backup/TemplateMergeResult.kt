/*
 * Merged templates plus added and unchanged counts, and whether the built-in's rules changed.
 */
package dev.gallanix.appopsnext.backup

import dev.gallanix.appopsnext.templates.model.PermissionTemplate

data class TemplateMergeResult(
    val templates: List<PermissionTemplate>,
    val added: Int,
    val unchanged: Int,
    val builtInUpdated: Boolean,
)
