/*
 * Shows a compact search field as a lazy list item, bound both ways to a MutableState that the
 * caller owns and that holds the query text.
 */
package dev.gallanix.appopsnext.presentation.experimental

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.presentation.components.CompactSearchField

@Composable
internal fun LazyItemScope.SearchFieldContent(
    query: MutableState<String>,
) {
    CompactSearchField(
        value = query.value,
        onValueChange = { query.value = it },
        label = stringResource(R.string.monitor_operations_search),
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
    )
}
