package dev.gallanix.appopsnext.presentation.app_list

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Apps tab when permissionTab is false, permissions tab when true; exactly one is always selected.
 */
internal class AppListTabsContent(
    private val permissionTab: Boolean,
    private val onPermissionTabChange: (Boolean) -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
// Click lambdas are remembered per callback, so they are rebuilt only when onPermissionTabChange
// changes.
Tab(
    selected = !permissionTab,
    onClick = remember(onPermissionTabChange) { { onPermissionTabChange(false) } },
    text = ComposableSingletonsAppListScreenKt.appsTabText,
    unselectedContentColor = MaterialTheme.colorScheme.onSurfaceVariant
)
Tab(
    selected = permissionTab,
    onClick = remember(onPermissionTabChange) { { onPermissionTabChange(true) } },
    text = ComposableSingletonsAppListScreenKt.permissionsTabText,
    unselectedContentColor = MaterialTheme.colorScheme.onSurfaceVariant
)
    }
}
