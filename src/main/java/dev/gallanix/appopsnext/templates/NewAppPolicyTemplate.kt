package dev.gallanix.appopsnext.templates

import dev.gallanix.appopsnext.templates.model.PermissionTemplate

/**
 * The built-in template whose rules are applied to newly installed apps; it always leads the
 * template list and cannot be deleted.
 */
object NewAppPolicyTemplate {
    const val ID = "builtin:new-app-policy"

    fun isBuiltIn(id: String): Boolean = id == ID

    /** Puts the first built-in (or an empty one) at index 0 and drops any further copies. */
    fun ensurePresent(templates: List<PermissionTemplate>): List<PermissionTemplate> {
        val builtIn = templates.firstOrNull { isBuiltIn(it.id) }
            ?: PermissionTemplate(id = ID, name = "", rules = emptyList())
        return listOf(builtIn) + templates.filterNot { isBuiltIn(it.id) }
    }
}
