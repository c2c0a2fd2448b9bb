/*
 * Backs the template screen by combining three flows into one state: the stored templates, the id
 * of the template open in the editor, and the user settings. Every action either changes that id
 * or launches a repository or settings write in viewModelScope. Writes are never applied to the
 * state here; they reach the UI only when the repository or settings flow emits again. Rule edits
 * go through updateSelectedRules, so they act on whichever template is open at the moment of the
 * call and do nothing when none is.
 */
package dev.gallanix.appopsnext.presentation.templates

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.gallanix.appopsnext.AppOpsNextApplication
import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.templates.PermissionTemplateRuleOrder
import dev.gallanix.appopsnext.templates.PermissionTemplateRuleSelection
import dev.gallanix.appopsnext.templates.model.PermissionTemplateRule
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class TemplatesViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val repository = getApplication<AppOpsNextApplication>().permissionTemplateRepository
    private val settingsRepository = getApplication<AppOpsNextApplication>().userSettingsRepository

    /**
     * Holds only the id, not a template copy; null means no editor is open. An id that matches no
     * stored template also gives a null selectedTemplate in uiState.
     */
    private val selectedTemplateId = MutableStateFlow<String?>(null)

    /**
     * The selected template is looked up again on every emission, so the editor shows stored
     * edits and closes when its template is deleted.
     */
    val uiState: StateFlow<TemplatesUiState> =
        combine(repository.getTemplates(), selectedTemplateId, settingsRepository.settings) { templates, selectedId, settings ->
            TemplatesUiState(
                templates = templates,
                selectedTemplate = templates.firstOrNull { it.id == selectedId },
                autoApplyNewAppTemplate = settings.autoApplyNewAppTemplate,
                instantNewAppRules = settings.instantNewAppRules,
            )
        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = TemplatesUiState(),
        )

    /** Creates an empty template and opens it in the editor. */
    fun createTemplate(name: String) {
        // The id is set only after the suspending create returns, so the editor opens once the new
        // template exists and its id is known.
        viewModelScope.launch { selectedTemplateId.value = repository.createTemplate(name) }
    }

    fun selectTemplate(id: String) {
        // The id is not checked here; an unknown id leaves selectedTemplate null until a template
        // with that id appears in the list.
        selectedTemplateId.value = id
    }

    fun closeEditor() {
        selectedTemplateId.value = null
    }

    /** A deleted template drops out of the list, which also closes its editor. */
    fun deleteTemplate(id: String) {
        viewModelScope.launch { repository.deleteTemplate(id) }
    }

    /**
     * Only rules whose stableOperationName matches get the new mode; the others are kept as they
     * are. With no match the list comes back unchanged but is still passed to the repository.
     */
    fun setRuleMode(stableOperationName: String, mode: AppOpMode) = updateSelectedRules { rules ->
        rules.map { rule -> if (rule.stableOperationName == stableOperationName) rule.copy(mode = mode) else rule }
    }

    /**
     * The list logic lives in PermissionTemplateRuleSelection and PermissionTemplateRuleOrder; the
     * view model only hands over the given names.
     */
    fun setRuleSelection(operationNames: List<String>) = updateSelectedRules { rules ->
        PermissionTemplateRuleSelection.apply(rules, operationNames)
    }

    fun setRuleOrder(operationNames: List<String>) = updateSelectedRules { rules ->
        PermissionTemplateRuleOrder.apply(rules, operationNames)
    }

    fun setAutoApplyNewAppTemplate(enabled: Boolean) {
        viewModelScope.launch { settingsRepository.setAutoApplyNewAppTemplate(enabled) }
    }

    fun setInstantNewAppRules(enabled: Boolean) {
        viewModelScope.launch { settingsRepository.setInstantNewAppRules(enabled) }
    }

    private fun updateSelectedRules(transform: (List<PermissionTemplateRule>) -> List<PermissionTemplateRule>) {
        // The id is read when the call is made, so closing the editor afterwards does not stop a
        // write already launched.
        val id = selectedTemplateId.value ?: return
        // The transform is handed over instead of being applied to uiState's copy, so the
        // repository decides which stored list it runs on.
        viewModelScope.launch { repository.updateRules(id, transform) }
    }
}
