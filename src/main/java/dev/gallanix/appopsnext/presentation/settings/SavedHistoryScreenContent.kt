/*
 * Builds the saved-history settings screen as one scrolling list from state and callbacks handed
 * in at construction. invoke lays the list out inside the given padding. The options, operations
 * and summary rows are always present. A problem row appears only when the summary carries a
 * problem, and the range row only when both a range and an earliest date are known. The
 * MutableState holders are passed straight to the rows, which read and change them.
 */
package dev.gallanix.appopsnext.presentation.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import java.time.LocalDate
import java.time.ZoneId

internal class SavedHistoryScreenContent(
    private val onSaveIndividualHistoryChange: (Boolean) -> Unit,
    private val uiState: SettingsUiState,
    private val operationsExpanded: MutableState<Boolean>,
    private val onSavedHistoryOperationChange: (String, Boolean) -> Unit,
    private val saved: SavedHistorySummary,
    private val range: SavedHistoryDateRange?,
    private val earliest: LocalDate?,
    private val zoneId: ZoneId,
    private val countSavedHistory: (SavedHistoryDateRange) -> Int,
    private val confirming: MutableState<Deletion?>,
    private val picking: MutableState<DateEnd?>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The item-building lambda is remembered with the listed constructor values as keys, so it
        // is rebuilt only when one of them changes between recompositions.
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            content = remember<LazyListScope.() -> Unit>(
                onSaveIndividualHistoryChange,
                uiState,
                operationsExpanded,
                onSavedHistoryOperationChange,
                saved,
                range,
                earliest,
                zoneId,
                countSavedHistory,
            ) {
                {
                    item { SavedHistoryOptions(onSaveIndividualHistoryChange, uiState) }
                    item {
                        SavedHistoryOperations(operationsExpanded, uiState, onSavedHistoryOperationChange)
                    }
                    item { SavedHistorySummaryCard(saved) }
                    // The problem row and the range row receive the same confirming state.
                    saved.problem?.let { problem ->
                        item { SavedHistoryProblem(problem, confirming) }
                    }
                    // earliest is only checked here and is not passed to the range row. If either
                    // value is null, the list ends after the summary or problem row.
                    if (range != null && earliest != null) {
                        item {
                            SavedHistoryRange(
                                range = range,
                                zoneId = zoneId,
                                picking = picking,
                                countSavedHistory = countSavedHistory,
                                confirming = confirming,
                            )
                        }
                    }
                }
            },
        )
    }
}
