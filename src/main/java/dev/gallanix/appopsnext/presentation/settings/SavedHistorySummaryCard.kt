package dev.gallanix.appopsnext.presentation.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.R

/**
 * Archive summary with its headline and usage. The headline and usage share the same 24dp
 * horizontal inset. Only the usage adds vertical spacing.
 */
@Composable
internal fun LazyItemScope.SavedHistorySummaryCard(
    saved: SavedHistorySummary,
) {
    SavedHistorySectionTitle(stringResource(R.string.settings_saved_history))
    SavedHistoryHeadline(saved, Modifier.padding(horizontal = 24.dp))
    SavedHistoryUsage(
        saved = saved,
        modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp),
    )
}
