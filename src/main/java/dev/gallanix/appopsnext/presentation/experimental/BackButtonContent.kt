/*
 * Renders a back-arrow icon button that calls the caller's onBack when tapped.
 */
package dev.gallanix.appopsnext.presentation.experimental

import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import dev.gallanix.appopsnext.R

@Composable
internal fun BackButton(
    onBack: () -> Unit,
) {
    IconButton(onClick = onBack) {
        // The content description comes from a string resource, so screen readers announce the
        // button's action.
        Icon(painterResource(R.drawable.ic_ph_arrow_left), contentDescription = stringResource(R.string.action_back))
    }
}
