/*
 * Draws two tabs that switch the app list between browsing by app and browsing by permission, both
 * driven by one boolean and reporting changes through a single callback.
 */
package dev.gallanix.appopsnext.presentation.app_list

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import dev.gallanix.appopsnext.R

@Composable
internal fun AppListTabsContent(
    permissionTab: Boolean,
    onPermissionTabChange: (Boolean) -> Unit
) {
// Both tabs take their selection from the same flag, so exactly one tab is selected at a time.
Tab(
    selected = !permissionTab,
    onClick = remember(onPermissionTabChange) { { onPermissionTabChange(false) } },
    text = { Text(stringResource(R.string.browse_by_app)) },
    unselectedContentColor = MaterialTheme.colorScheme.onSurfaceVariant
)
Tab(
    selected = permissionTab,
    onClick = remember(onPermissionTabChange) { { onPermissionTabChange(true) } },
    text = { Text(stringResource(R.string.browse_by_permission)) },
    unselectedContentColor = MaterialTheme.colorScheme.onSurfaceVariant
)
}
