package dev.gallanix.appopsnext.presentation.experimental

import androidx.compose.foundation.clickable
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

class ShowAllListItemContent(
    private val requestShowAll: (Boolean) -> Unit,
    private val showAll: Boolean,
) {
    @Composable
    operator fun invoke() {
        ListItem(
            headlineContent = ComposableSingletons.lambda_1893704999,
            modifier = Modifier.clickable { requestShowAll(!showAll) },
            supportingContent = ComposableSingletons.lambda_1844018812,
            trailingContent = { CompactSwitchContent(showAll, requestShowAll)() },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        )
    }
}
