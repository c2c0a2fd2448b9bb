/*
 * Builds a full-width lazy-list item whose button sets the shared showPermissionManager flag to
 * true; nothing here sets it back to false.
 */
package dev.gallanix.appopsnext.presentation.templates

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import dev.gallanix.appopsnext.R

@Suppress("FunctionNaming")
internal fun TemplateEditorAddRuleButton(
    showPermissionManager: MutableState<Boolean>,
): @Composable LazyItemScope.() -> Unit = {
        FilledTonalButton(
            onClick = { showPermissionManager.value = true },
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The label comes from a string resource, so it follows the app's locale.
            Text(stringResource(R.string.template_manage_permissions))
        }
    }
