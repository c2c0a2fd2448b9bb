package dev.gallanix.appopsnext.presentation.history

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import dev.gallanix.appopsnext.history.model.HistoryPermission

internal class PermissionHistoryTitle(
    private val permission: HistoryPermission,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // Kept to one line. Long display names end in an ellipsis instead of wrapping in the bar.
        Text(
            text = permission.displayName(),
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
