/*
 * Keeps the permission templates in a Preferences DataStore as one encoded string under a single
 * key. Every read goes through stored, which decodes that string and passes the list to
 * NewAppPolicyTemplate.ensurePresent. Every write goes through update, which reads, transforms and
 * re-encodes the whole list in one DataStore edit.
 */
package dev.gallanix.appopsnext.templates

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dev.gallanix.appopsnext.backup.TemplateImportMerge
import dev.gallanix.appopsnext.templates.model.PermissionTemplate
import dev.gallanix.appopsnext.templates.model.PermissionTemplateRule
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Declared at top level so that all repository instances share one DataStore for this file.
 */
private val Context.permissionTemplatesDataStore: DataStore<Preferences> by preferencesDataStore(name = "permission_templates")

/**
 * Stores every template, the built-in included, as one PermissionTemplateCodec text; readers
 * always get the built-in first.
 */
class PermissionTemplateRepository(private val context: Context) {

    fun getTemplates(): Flow<List<PermissionTemplate>> = context.permissionTemplatesDataStore.data.map(::stored)

    /** Merges [templates] into the stored list with the backup import rules. */
    suspend fun importTemplates(templates: List<PermissionTemplate>) = update { current ->
        TemplateImportMerge.merge(current = current, imported = templates, newId = ::newId).templates
    }

    /** Adds an empty template named [name] after the others and returns its id. */
    suspend fun createTemplate(name: String): String {
        val id = newId()
        // The id is made outside the lambda, so the stored template and the returned value share
        // it.
        update { current -> current + PermissionTemplate(id = id, name = name, rules = emptyList()) }
        return id
    }

    /** The built-in cannot be deleted. */
    suspend fun deleteTemplate(id: String) {
        // Returning early here skips the write entirely.
        if (NewAppPolicyTemplate.isBuiltIn(id)) return
        update { current -> current.filterNot { it.id == id } }
    }

    // An unknown id leaves the list unchanged, but the encoded text is still written back.
    suspend fun updateRules(id: String, transform: (List<PermissionTemplateRule>) -> List<PermissionTemplateRule>) = update { current ->
        current.map { template -> if (template.id == id) template.copy(rules = transform(template.rules)) else template }
    }

    private suspend fun update(transform: (List<PermissionTemplate>) -> List<PermissionTemplate>) {
        // DataStore runs edit as an atomic read-modify-write, so concurrent updates do not
        // overwrite each other's changes.
        context.permissionTemplatesDataStore.edit { preferences ->
            preferences[TEMPLATES] = PermissionTemplateCodec.encode(transform(stored(preferences)))
        }
    }

    private fun stored(preferences: Preferences): List<PermissionTemplate> =
        NewAppPolicyTemplate.ensurePresent(preferences[TEMPLATES]?.let(PermissionTemplateCodec::decode).orEmpty())

    private fun newId(): String = UUID.randomUUID().toString()

    private companion object {
        // Renaming this key would leave previously saved templates unread.
        val TEMPLATES = stringPreferencesKey("templates_v1")
    }
}
