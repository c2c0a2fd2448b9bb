/*
 * Configures the shared watch callback base with the active-op stub name and ACTIVE kind;
 * malformed reports are ignored unless a handler is given.
 */
package dev.gallanix.appopsnext.monitor

internal class ActiveOpCallback(
    onAccess: (AppOpAccessEvent) -> Unit,
    onMalformed: (String) -> Unit = {},
) : AppOpsWatchCallback(
    stubName = "com.android.internal.app.IAppOpsActiveCallback",
    kind = AppOpAccessKind.ACTIVE,
    onAccess = onAccess,
    onMalformed = onMalformed,
)
