package dev.gallanix.appopsnext.presentation.history

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

internal class HistoryOverviewActions(
    private val showPermissionManagementState: MutableState<Boolean>,
    private val showInformationState: MutableState<Boolean>,
) : (RowScope, Composer, Int) -> Unit {
    /**
     * Permission management comes first, then information. Each button only sets its flag to true,
     * and neither ever resets it.
     */
    override fun invoke(topAppBar: RowScope, composer: Composer, changed: Int) {
        IconButton(
            onClick = { showPermissionManagementState.value = true },
            content = ComposableSingletonsHistoryScreen.lambda_610897941,
        )
        IconButton(
            onClick = { showInformationState.value = true },
            content = ComposableSingletonsHistoryScreen.lambda_6615586,
        )
    }
}
