/*
 * Shows a close icon button in the template editor only while a template is selected. With no
 * selection nothing is drawn, so the button disappears once the editor closes.
 */
package dev.gallanix.appopsnext.presentation.templates

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

import dev.gallanix.appopsnext.templates.model.PermissionTemplate

@Composable
internal fun CloseEditorButton(
    selectedTemplate: PermissionTemplate?,
    onCloseEditor: () -> Unit,
) {
        if (selectedTemplate != null) {
            IconButton(
                onClick = onCloseEditor,
                content = { Icon(Icons.Default.Close, contentDescription = null) },
            )
        }
}
