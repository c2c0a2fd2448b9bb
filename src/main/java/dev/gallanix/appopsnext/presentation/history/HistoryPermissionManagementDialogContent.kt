/*
 * Renders a dialog body for choosing history permissions: a count of the draft selection, a search
 * field bound to the query state, and a scrollable list of the options. Edits and toggles only
 * write into the two MutableState holders passed in, and the options are shown as given, with no
 * filtering here.
 */
package dev.gallanix.appopsnext.presentation.history

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.history.model.HistoryPermission
import dev.gallanix.appopsnext.presentation.components.CompactSearchField

internal class HistoryPermissionManagementDialogContent(
    private val query: MutableState<String>,
    private val options: List<HistoryPermission>,
    private val draftSelection: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke() {
        Column {
            // Reading draftSelection here makes the count update after each row toggle.
            Text(
                stringResource(R.string.history_management_selected_count, draftSelection.value.size)
            )
            CompactSearchField(
                query.value,
                { query.value = it },
                stringResource(R.string.history_permission_search),
                Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
            )
            // The 420dp cap makes long lists scroll inside the dialog.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp)
                    .padding(top = 8.dp),
            ) {
                // With no options, this placeholder is the only item, because the items call below
                // then gets a count of zero.
                if (options.isEmpty()) {
                    item { Text(stringResource(R.string.history_no_matching_permissions)) }
                }
                val optionRow = PermissionOptionRow(options, draftSelection)
                // Rows are keyed by shellOperationName, which must be unique because lazy lists
                // reject duplicate keys.
                items(
                    count = options.size,
                    key = ItemsKeyWrapper(ShellOperationNameSelector, options),
                    contentType = ItemsContentTypeWrapper(ItemsContentTypeDefault, options),
                ) { index -> optionRow(this, index) }
            }
        }
    }
}
