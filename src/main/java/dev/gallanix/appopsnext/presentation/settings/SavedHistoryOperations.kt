/*
 * Draws the records section of the saved-history settings: a section title, then a rounded card
 * holding the expandable operation list. The expanded flag lives in a MutableState owned by the
 * caller, so it lasts beyond this item. Each operation toggle is passed on as a name and a Boolean
 * to onSavedHistoryOperationChange.
 */
package dev.gallanix.appopsnext.presentation.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.R

/**
 * Records section holding the expandable operation list. This is an extension on LazyItemScope,
 * so it can only be called from inside a lazy list item.
 */
@Composable
internal fun LazyItemScope.SavedHistoryOperations(
    operationsExpanded: MutableState<Boolean>,
    uiState: SettingsUiState,
    onSavedHistoryOperationChange: (String, Boolean) -> Unit,
) {
    // The title sits above the card, outside its surface.
    SavedHistorySectionTitle(stringResource(R.string.settings_saved_history_records_section))
    // The card is inset by 16 dp on each side and uses the low surface-container colour.
    Surface(
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
    ) {
        // SavedHistoryOperationsSection returns something invocable, and the trailing () invokes
        // it here. Without that call the card would stay empty.
        SavedHistoryOperationsSection(
            operationsExpanded = operationsExpanded,
            uiState = uiState,
            onSavedHistoryOperationChange = onSavedHistoryOperationChange,
        )()
    }
}
