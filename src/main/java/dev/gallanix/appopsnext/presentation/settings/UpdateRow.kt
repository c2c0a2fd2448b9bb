/*
 * Renders the settings row that shows the app version and the state of the update check, and
 * decides what a tap on that row does. AppVersionRow turns the current UpdateState into a click
 * action and hands the same state to UpdateStatus, which fills the trailing slot. UpdateStatus
 * shows a coloured dot with the new version name when an update is available, and uses StatusLabel
 * for the text-only states. Nothing here remembers anything between recompositions, so the row
 * always reflects the UpdateState the caller passes in.
 */
package dev.gallanix.appopsnext.presentation.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.update.UpdateState

/**
 * Fill colour for the small dot that flags an available update.
 */
private val UpdateDotColor = Color(0xFFFFB300)

/**
 * Version entry for the settings screen.
 *
 * Owns no state. The caller hoists [UpdateState] and wires both callbacks.
 * The row opens the release page when an update is available and checks
 * again after a finished or failed check.
 */
@Composable
fun AppVersionRow(
    updateState: UpdateState,
    versionName: String,
    onOpenRelease: (url: String) -> Unit,
    onCheckForUpdate: () -> Unit,
) {
    // A null action makes the row inert, so a tap does nothing before a check has started or while
    // one is running.
    val rowClick: (() -> Unit)? = when (updateState) {
        is UpdateState.Available -> {{ onOpenRelease(updateState.releaseUrl) }}
        UpdateState.UpToDate,
        UpdateState.Failed,
            -> onCheckForUpdate
        UpdateState.Idle,
        UpdateState.Checking,
            -> null
    }
    // With no action the plain Modifier is used, so the row gets no click handling and no ripple.
    val rowModifier = rowClick?.let { Modifier.clickable(onClick = it) } ?: Modifier
    ListItem(
        headlineContent = { Text(stringResource(R.string.settings_app_version)) },
        modifier = rowModifier,
        supportingContent = { Text(stringResource(R.string.settings_app_version_value, versionName)) },
        leadingContent = infoIcon,
        trailingContent = { UpdateStatus(updateState) },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}

@Composable
private fun UpdateStatus(state: UpdateState) {
    when (state) {
        is UpdateState.Available -> {
            val description = stringResource(R.string.update_available_description)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The dot carries its own contentDescription, so screen readers announce the
                // update, which the colour alone would not convey.
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(UpdateDotColor)
                        .semantics { contentDescription = description },
                )
                // Fixed 8 dp gap between the dot and the version text.
                Box(Modifier.width(8.dp))
                Text(
                    text = stringResource(R.string.update_available, state.versionName),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
        // Checking passes no detail, so only the single grey line is shown.
        UpdateState.Checking -> StatusLabel(stringResource(R.string.update_checking))
        UpdateState.UpToDate -> StatusLabel(
            text = stringResource(R.string.update_up_to_date),
            detail = stringResource(R.string.update_check_again),
        )
        UpdateState.Failed -> StatusLabel(
            text = stringResource(R.string.update_failed),
            detail = stringResource(R.string.update_retry),
        )
        // Idle leaves the trailing slot empty.
        UpdateState.Idle -> Unit
    }
}

@Composable
private fun StatusLabel(text: String, detail: String? = null) {
    // The column is capped at 150 dp and aligned to the end, so long translations wrap and stay
    // against the right edge of the row.
    Column(
        modifier = Modifier.widthIn(max = 150.dp),
        horizontalAlignment = Alignment.End,
    ) {
        Text(
            text = text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
            textAlign = TextAlign.End,
        )
        // The second line, styled in the primary colour, hints at the tap action and appears only
        // for UpToDate and Failed.
        if (detail != null) {
            Text(
                text = detail,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
                textAlign = TextAlign.End,
            )
        }
    }
}
