/*
 * Drives the templates view model as the screen does: it creates a template, selects operations,
 * sets one mode, reorders, and deletes. It also checks that the built-in new-app policy template
 * stays first and still exists after a delete request. Writes land asynchronously, so every step
 * waits through awaitState.
 */
package dev.gallanix.appopsnext.presentation.templates

import android.os.Looper
import dev.gallanix.appopsnext.AppOpsNextApplication
import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.AppOpScope
import dev.gallanix.appopsnext.templates.NewAppPolicyTemplate
import dev.gallanix.appopsnext.templates.model.PermissionTemplateRule
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TemplatesViewModelTest {
    /**
     * JUnit creates a new test-class instance for each test method, so each test gets its own view
     * model.
     */
    private val viewModel = TemplatesViewModel(RuntimeEnvironment.getApplication() as AppOpsNextApplication)

    /** Runs the main looper until the state matches; DataStore writes finish on other threads. */
    private fun awaitState(condition: (TemplatesUiState) -> Boolean): TemplatesUiState {
        // Idles the main looper before each check and gives up after 5 seconds with the last
        // state.
        val deadline = System.currentTimeMillis() + 5_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val state = viewModel.uiState.value
            if (condition(state)) return state
            check(System.currentTimeMillis() < deadline) { "State not reached: $state" }
            Thread.sleep(10)
        }
    }

    @Test
    fun templateIsCreatedEditedAndDeletedAsTheScreenCallsIt() {
        viewModel.createTemplate("Quiet apps")
        // The new template becomes the selected one, and its id is used to delete it later.
        val created = awaitState { it.selectedTemplate?.name == "Quiet apps" }.selectedTemplate!!

        // Names arrive in any spelling and are stored in the stable form, in selection order.
        viewModel.setRuleSelection(listOf("camera", "android:record_audio", "FINE_LOCATION"))
        // Three rules, each starting with DEFAULT mode at package scope.
        awaitState { it.selectedTemplate?.rules?.size == 3 }
        // Rules are addressed by the stable name even though this one was selected as
        // "android:record_audio".
        viewModel.setRuleMode("RECORD_AUDIO", AppOpMode.IGNORE)
        awaitState { state -> state.selectedTemplate?.rules?.any { it.mode == AppOpMode.IGNORE } == true }
        // Only two of the three names are given. The result puts them first in that order and
        // keeps RECORD_AUDIO after them.
        viewModel.setRuleOrder(listOf("FINE_LOCATION", "CAMERA"))
        val edited = awaitState { it.selectedTemplate?.rules?.first()?.stableOperationName == "FINE_LOCATION" }

        assertEquals(
            listOf(
                PermissionTemplateRule("FINE_LOCATION", AppOpMode.DEFAULT, AppOpScope.PACKAGE),
                PermissionTemplateRule("CAMERA", AppOpMode.DEFAULT, AppOpScope.PACKAGE),
                PermissionTemplateRule("RECORD_AUDIO", AppOpMode.IGNORE, AppOpScope.PACKAGE),
            ),
            edited.selectedTemplate!!.rules,
        )
        // The built-in template comes before the one created here.
        assertEquals(NewAppPolicyTemplate.ID, edited.templates.first().id)

        // Deleting the open template also closes the editor.
        viewModel.deleteTemplate(created.id)
        // Waits until both the editor has closed and the template is gone from the list.
        awaitState { state -> state.selectedTemplate == null && state.templates.none { it.id == created.id } }
    }

    @Test
    fun builtInTemplateStaysFirstAndCannotBeDeleted() {
        viewModel.selectTemplate(NewAppPolicyTemplate.ID)
        // The built-in template accepts rule edits like any other template.
        viewModel.setRuleSelection(listOf("CAMERA"))
        awaitState { it.selectedTemplate?.rules?.size == 1 }

        viewModel.deleteTemplate(NewAppPolicyTemplate.ID)
        viewModel.createTemplate("Later")
        // Waiting for "Later" ensures the delete request sent before it has also been handled.
        val state = awaitState { state -> state.templates.any { it.name == "Later" } }

        assertEquals(NewAppPolicyTemplate.ID, state.templates.first().id)
        // The built-in template still exists and keeps its CAMERA rule.
        assertEquals(listOf("CAMERA"), state.templates.first().rules.map { it.stableOperationName })
    }
}
