/*
 * Shows a muted label that compares how many operations pass the current filter with the total.
 * For example, 4 displayed items out of 20 operations pass 4 and 20 as the arguments of the
 * localized format string.
 */
package dev.gallanix.appopsnext.presentation.app_detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import dev.gallanix.appopsnext.R

@Composable
internal fun LazyItemScope.ReadyFilteredCountItem(
    displayItems: List<AppOpDisplayItem>,
    totalOperationCount: Int,
) {
    Text(
        text = stringResource(R.string.app_detail_filtered_count, displayItems.size, totalOperationCount),
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
