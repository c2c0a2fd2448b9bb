/*
 * Renders a padded, full-width search field as a lazy-list item, reading its text from a
 * caller-owned MutableState and writing each edit back to it.
 */
package dev.gallanix.appopsnext.presentation.experimental

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.presentation.components.CompactSearchField

@Composable
internal fun LazyItemScope.MonitorTargetsSearchItem(
    queryState: MutableState<String>,
) {
    CompactSearchField(
        value = queryState.value,
        onValueChange = remember { { query: String -> queryState.value = query } },
        label = stringResource(R.string.monitor_targets_search),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
    )
}
