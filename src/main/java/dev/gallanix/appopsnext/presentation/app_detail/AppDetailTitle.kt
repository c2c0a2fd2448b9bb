/*
 * Renders the top-bar title as the app's label on a single line, cut with an ellipsis when too
 * long. While no app is available, it falls back to a generic detail title string.
 */
package dev.gallanix.appopsnext.presentation.app_detail

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow

import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.apps.model.InstalledApp
import dev.gallanix.appopsnext.ui.theme.mainPageHeadingWeight

@Composable
internal fun AppDetailTitle(app: InstalledApp?) {
    Text(
        text = app?.label ?: stringResource(R.string.app_detail_title),
        fontWeight = mainPageHeadingWeight(),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
