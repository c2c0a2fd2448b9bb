/*
 * Wraps Material 3's ModalBottomSheet in the app's standard dialog layout. The title and body
 * receive the titleLarge and bodyMedium text styles through ProvideTextStyle, so plain Text inside
 * them picks up those styles. The action row is drawn only when at least one of the three button
 * slots is filled, and the sheet's own dismiss gestures call onDismiss.
 */
package dev.gallanix.appopsnext.presentation.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The app's dialog: a modal bottom sheet with a title, a body that scrolls when it is long, and an
 * action row (neutral action at the start, dismiss and confirm actions at the end).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppBottomSheet(
    onDismiss: () -> Unit,
    title: @Composable () -> Unit,
    content: @Composable () -> Unit,
    confirmButton: (@Composable () -> Unit)? = null,
    dismissButton: (@Composable () -> Unit)? = null,
    neutralButton: (@Composable () -> Unit)? = null,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, end = 24.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            ProvideTextStyle(MaterialTheme.typography.titleLarge) { title() }
            // A weight with fill set to false lets a long body shrink to the space left and
            // scroll, while the title and actions stay visible. A short body takes only its own
            // height.
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
            ) {
                ProvideTextStyle(MaterialTheme.typography.bodyMedium) { content() }
            }
            // With no buttons at all, the row and its spacing are left out.
            if (confirmButton != null || dismissButton != null || neutralButton != null) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The spacer takes all spare width, so the neutral button sits at the start
                    // and the dismiss and confirm buttons sit together at the end, dismiss first.
                    neutralButton?.invoke()
                    Spacer(Modifier.weight(1f))
                    dismissButton?.invoke()
                    confirmButton?.invoke()
                }
            }
        }
    }
}
