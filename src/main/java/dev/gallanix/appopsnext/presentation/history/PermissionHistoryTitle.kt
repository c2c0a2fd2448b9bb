/*
 * Shows a permission's display name as one semibold line of text.
 */
package dev.gallanix.appopsnext.presentation.history

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import dev.gallanix.appopsnext.history.model.HistoryPermission
import dev.gallanix.appopsnext.history.model.displayName

@Composable
internal fun PermissionHistoryTitle(
    permission: HistoryPermission,
) {
    // A long name is cut at one line and ends in an ellipsis instead of wrapping onto a second
    // line.
    Text(
        text = permission.displayName(),
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
