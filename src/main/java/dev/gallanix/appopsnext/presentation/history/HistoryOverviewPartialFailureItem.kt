/*
 * Shows a status card whose localized text is formatted with the UI state's partial failure count,
 * padded 12 dp below.
 */
package dev.gallanix.appopsnext.presentation.history

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.R

@Composable
internal fun HistoryOverviewPartialFailureItem(
    uiState: HistoryUiState,
) {
    HistoryStatusCard(stringResource(R.string.history_partial_failure, uiState.partialFailureCount), Modifier.padding(bottom = 12.dp))
}
