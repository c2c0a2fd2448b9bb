/*
 * Turns a permission's history, if there is one, into the three counts shown by DetailSummary.
 */
package dev.gallanix.appopsnext.presentation.history

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun DetailSummarySection(
    filtered: PermissionHistory?,
    onAppsSelected: () -> Unit
) {
    // A null history shows zero accesses, zero rejections and zero apps instead of hiding the
    // summary.
    DetailSummary(
        accessCount = filtered?.recordCount ?: 0,
        rejectCount = filtered?.rejectCount ?: 0,
        appCount = filtered?.appCount ?: 0,
        onAppsSelected = onAppsSelected,
        modifier = Modifier.padding(bottom = 12.dp)
    )
}
