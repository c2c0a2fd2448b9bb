/*
 * Draws a back-arrow icon button with a localized content description. Clicking it only runs the
 * caller's handleBack callback; the button does no navigation of its own.
 */
package dev.gallanix.appopsnext.presentation.app_detail

import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import dev.gallanix.appopsnext.R

@Composable
internal fun BackNavigationIcon(handleBack: () -> Unit) {
    IconButton(onClick = handleBack) {
        Icon(
            painter = painterResource(id = R.drawable.ic_ph_arrow_left),
            contentDescription = stringResource(R.string.action_back),
        )
    }
}
