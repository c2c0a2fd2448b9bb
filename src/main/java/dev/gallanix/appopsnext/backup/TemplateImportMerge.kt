package dev.gallanix.appopsnext.backup

import dev.gallanix.appopsnext.templates.NewAppPolicyTemplate
import dev.gallanix.appopsnext.templates.model.PermissionTemplate

object TemplateImportMerge {
    /**
     * [newId] mints an id for an imported template that cannot keep its own:
     * one whose id is already used by a local template or by the built-in.
     */
    fun merge(
        current: List<PermissionTemplate>,
        imported: List<PermissionTemplate>,
        newId: () -> String,
    ): TemplateMergeResult {
        // Make sure the built-in leads the current list; its rules are read below.
        val locked = NewAppPolicyTemplate.ensurePresent(current)
        var builtIn = locked.first()
        var builtInUpdated = false
        // Only the first built-in from the import is used; any later ones are skipped in the loop
        // below.
        val importedBuiltIn = imported.firstOrNull { NewAppPolicyTemplate.isBuiltIn(it.id) }
        if (importedBuiltIn != null) {
            // Update only when the rules actually change, so the flag stays truthful.
            val changedRules = importedBuiltIn.rules.takeUnless { it == builtIn.rules }
            if (changedRules != null) {
                builtInUpdated = true
                builtIn = builtIn.copy(rules = changedRules)
            }
        }
        val user = locked.drop(1).toMutableList()
        // The built-in counts as unchanged only when it was imported with the same rules.
        var unchanged = if (importedBuiltIn == null || builtInUpdated) 0 else 1  // the built-in compared above
        var added = 0
        // Merge by NAME + content (built-in excluded, settled above): an identical
        // template already present counts as unchanged instead of being added twice.
        imported.forEach { theirs ->
            if (NewAppPolicyTemplate.isBuiltIn(theirs.id)) return@forEach
            // A match needs both name and rules; the same name with different rules is added as a
            // second template.
            if (user.any { it.name == theirs.name && it.rules == theirs.rules }) {
                unchanged++
                return@forEach
            }
            // Rebuilt per template so ids added earlier in this loop count as taken; the
            // built-in's id is always reserved.
            val taken = user.map { it.id } + NewAppPolicyTemplate.ID
            var id = theirs.id
            while (id in taken) id = newId()
            user += theirs.copy(id = id)
            added++
        }
        return TemplateMergeResult(
            templates = listOf(builtIn) + user,
            added = added,
            unchanged = unchanged,
            builtInUpdated = builtInUpdated,
        )
    }
}
