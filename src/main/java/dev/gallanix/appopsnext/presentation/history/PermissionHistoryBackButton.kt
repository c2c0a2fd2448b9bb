/*
 * A back-arrow icon button that calls onBack on each tap and does nothing else.
 */
package dev.gallanix.appopsnext.presentation.history

import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import dev.gallanix.appopsnext.R

@Composable
internal fun PermissionHistoryBackButton(
    onBack: () -> Unit,
) {
    // The back label becomes the icon's content description for screen readers.
    IconButton(
        onClick = onBack,
        content = { Icon(painterResource(R.drawable.ic_arrow_back), stringResource(R.string.action_back)) },
    )
}
