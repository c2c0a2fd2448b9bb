package dev.gallanix.appopsnext.presentation.history

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class DetailSummaryItem(
    private val filtered: PermissionHistory?,
    private val onAppsSelected: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A null filtered history shows zero for all three counts instead of hiding the summary.
        DetailSummary(
            accessCount = filtered?.recordCount ?: 0,
            rejectCount = filtered?.rejectCount ?: 0,
            appCount = filtered?.appCount ?: 0,
            onAppsSelected = onAppsSelected,
            modifier = Modifier.padding(bottom = 12.dp)
        )
    }
}
