/*
 * Supplies each permission's shellOperationName, which the dialog uses as the key for each list
 * row.
 */
package dev.gallanix.appopsnext.presentation.history

import dev.gallanix.appopsnext.history.model.HistoryPermission

internal object ShellOperationNameSelector : (HistoryPermission) -> String {
    override operator fun invoke(permission: HistoryPermission): String =
        permission.shellOperationName
}
