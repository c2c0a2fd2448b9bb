/*
 * Shows an app's label on one line, ending in an ellipsis when it does not fit.
 */
package dev.gallanix.appopsnext.presentation.experimental

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import dev.gallanix.appopsnext.apps.model.InstalledApp

@Composable
internal fun TargetRowLabel(app: InstalledApp) = Text(
    app.label,
    maxLines = 1,
    overflow = TextOverflow.Ellipsis,
)
