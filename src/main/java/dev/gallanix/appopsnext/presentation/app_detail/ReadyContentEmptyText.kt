/*
 * Renders the placeholder message for the Ready state's list, with vertical padding and muted
 * color.
 */
package dev.gallanix.appopsnext.presentation.app_detail

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.R

@Composable
internal fun LazyItemScope.ReadyContentEmptyText(
    state: AppDetailUiState.Ready,
) {
        // An empty snapshot means the app has no operations at all. Otherwise entries exist but
        // none are shown, so the text says none match.
        val messageResId = if (state.snapshot.entries.isEmpty()) {
            R.string.app_detail_no_operations
        } else {
            R.string.app_detail_no_matching_operations
        }

        Text(
            text = stringResource(id = messageResId),
            modifier = Modifier.padding(vertical = 32.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
}
