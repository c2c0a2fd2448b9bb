/*
 * Configures the shared app-ops watch callback with the started-op stub name and the STARTED
 * access kind.
 */
package dev.gallanix.appopsnext.monitor

class StartedOpCallback(
    onAccess: (AppOpAccessEvent) -> Unit,
    onMalformed: (String) -> Unit = {},
) : AppOpsWatchCallback(
    stubName = "com.android.internal.app.IAppOpsStartedCallback",
    kind = AppOpAccessKind.STARTED,
    onAccess = onAccess,
    onMalformed = onMalformed,
)
