/*
 * Shows an installed app's label as one semibold line, ending overflow with an ellipsis so long
 * names never wrap.
 */
package dev.gallanix.appopsnext.presentation.experimental

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import dev.gallanix.appopsnext.apps.model.InstalledApp

@Composable
internal fun AppLabelContent(
    app: InstalledApp,
) {
    Text(
        text = app.label,
        fontWeight = FontWeight.SemiBold,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}
