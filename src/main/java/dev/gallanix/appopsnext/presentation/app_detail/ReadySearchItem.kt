/*
 * Places the compact search field in the list as a controlled input. It shows searchQuery exactly
 * as given and reports each edit through onSearchQueryChange, so the caller must feed the new
 * value back for typing to appear.
 */
package dev.gallanix.appopsnext.presentation.app_detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.presentation.components.CompactSearchField

@Composable
internal fun LazyItemScope.ReadySearchItem(
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
) {
    CompactSearchField(
        value = searchQuery,
        onValueChange = onSearchQueryChange,
        label = stringResource(R.string.app_detail_search_label),
    )
}
