/*
 * Renders the top bar title: the selected template's display name, or the general templates
 * heading when no template is selected.
 */
package dev.gallanix.appopsnext.presentation.templates

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow

import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.templates.model.PermissionTemplate
import dev.gallanix.appopsnext.ui.theme.mainPageHeadingWeight

@Composable
internal fun EditorTitle(
    selectedTemplate: PermissionTemplate?,
) {
        // Kept to one line with an ellipsis so a long template name cannot make the bar taller.
        Text(
            text = selectedTemplate?.let { templateDisplayName(it) }
                ?: stringResource(R.string.templates_title),
            fontWeight = mainPageHeadingWeight(),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
}
