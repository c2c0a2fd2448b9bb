/*
 * Shows an archive error message in the error colour. Only for an unreadable archive does it add a
 * delete-all button. That button deletes nothing itself: it stores a Deletion in the shared
 * confirming state, and whoever watches that state asks for confirmation.
 */
package dev.gallanix.appopsnext.presentation.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.history.HistoryArchiveProblem

/** Archive error details, with a delete action when the archive is unreadable. */
@Composable
internal fun LazyItemScope.SavedHistoryProblem(
    problem: HistoryArchiveProblem,
    confirming: MutableState<Deletion?>,
) {
    // The when covers both HistoryArchiveProblem values, so a new value would have to be given a
    // message here.
    val messageRes = when (problem) {
        HistoryArchiveProblem.UNREADABLE -> R.string.settings_saved_history_unreadable
        HistoryArchiveProblem.WRITE_FAILED -> R.string.settings_saved_history_write_failed
    }
    Text(
        text = stringResource(messageRes),
        modifier = Modifier.padding(horizontal = 16.dp),
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodyMedium,
    )
    // A write failure shows only the message. The delete offer appears only when the archive
    // cannot be read.
    if (problem == HistoryArchiveProblem.UNREADABLE) {
        // Clicking writes a new Deletion into confirming, so the request waits in shared state for
        // confirmation.
        TextButton(
            onClick = { confirming.value = Deletion(null, 0, true) },
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
        ) {
            // The label and the button share the error colour so the destructive action stands
            // out.
            Text(stringResource(R.string.settings_delete_all_saved))
        }
    }
}
