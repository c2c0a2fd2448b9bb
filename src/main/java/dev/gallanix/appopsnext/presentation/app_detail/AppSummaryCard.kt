/*
 * Draws a rounded, full-width card with the app's icon beside three lines of text: its label, its
 * package name, and either a loading text or its op count.
 */
package dev.gallanix.appopsnext.presentation.app_detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.apps.model.InstalledApp
import dev.gallanix.appopsnext.presentation.components.AppIcon

/** The app's icon, label and package with its op count; a null count reads as still loading. */
@Composable
internal fun AppSummaryCard(app: InstalledApp, operationCount: Int?) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is requested by package name together with the app's userId, at a fixed 48
            // dp.
            AppIcon(packageName = app.packageName, appLabel = app.label, size = 48.dp, userId = app.userId)
            // weight(1f) gives the text column the width left after the icon and spacing, so a
            // long label or package name ellipsizes on its one line instead of pushing the row
            // wider.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = app.label,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = app.packageName,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Only null reads as loading; a count of 0 still shows the count text, with the
                // number passed to the string resource.
                Text(
                    text = if (operationCount == null) {
                        stringResource(R.string.app_detail_loading_operations)
                    } else {
                        stringResource(R.string.app_detail_operation_count, operationCount)
                    },
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
