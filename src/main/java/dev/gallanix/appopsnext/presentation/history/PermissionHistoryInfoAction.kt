package dev.gallanix.appopsnext.presentation.history

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

internal class PermissionHistoryInfoAction(
    private val showInformationState: MutableState<Boolean>,
) : (RowScope, Composer, Int) -> Unit {
    /**
     * A click only sets showInformationState to true. This button never sets it back to false.
     */
    override fun invoke(topAppBar: RowScope, composer: Composer, changed: Int) {
        IconButton(
            onClick = { showInformationState.value = true },
            content = ComposableSingletonsHistoryScreen.lambda_1268605090,
        )
    }
}
