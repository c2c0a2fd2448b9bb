/*
 * Binds one permission item to a callback as a no-argument function.
 */
package dev.gallanix.appopsnext.presentation.permissions

import dev.gallanix.appopsnext.presentation.app_detail.AppOpDisplayItem

internal class PermissionSelectAction(
    private val onPermissionSelected: (String) -> Unit,
    private val permission: AppOpDisplayItem,
) : () -> Unit {
    override fun invoke() {
        // Each call passes only the item's operation name, not the item itself.
        onPermissionSelected(permission.operationName)
    }
}
