/*
 * Renders one target of a batch operation, chosen by its index in the list given at construction,
 * as a Material 3 list row whose three text slots each draw from that target.
 */
package dev.gallanix.appopsnext.presentation.batch

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import dev.gallanix.appopsnext.batch.model.BatchOperationTarget

// Item content for the list of targets shown before a batch operation runs
class BatchTargetItemContent(
    private val items: List<BatchOperationTarget>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within the list's bounds, since the lookup throws otherwise.
        val target = items[index]
        // A transparent container lets whatever lies behind the row show through.
        ListItem(
            colors = ListItemDefaults.colors(
                containerColor = Color.Transparent,
            ),
            headlineContent = { BatchTargetHeadline(target) },
            supportingContent = { BatchTargetSupporting(target) },
            trailingContent = { BatchTargetTrailing(target) },
        )
    }
}
