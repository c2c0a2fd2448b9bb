/*
 * Wraps the show-all list item in a full-width rounded surface, inset 16dp on each side, for use
 * as a lazy list item. It forwards the callback and the flag unchanged.
 */
package dev.gallanix.appopsnext.presentation.experimental

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.ShowAllSurfaceContent(
    requestShowAll: (Boolean) -> Unit,
    showAll: Boolean,
) {
    Surface(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) { ShowAllListItemContent(requestShowAll, showAll) }
}
