/*
 * Configures the shared app-ops watch callback with the noted-op stub name and the NOTED access
 * kind.
 */
package dev.gallanix.appopsnext.monitor

class NotedOpCallback(
    onAccess: (AppOpAccessEvent) -> Unit,
    onMalformed: (String) -> Unit = {},
) : AppOpsWatchCallback(
    stubName = "com.android.internal.app.IAppOpsNotedCallback",
    kind = AppOpAccessKind.NOTED,
    onAccess = onAccess,
    onMalformed = onMalformed,
)
