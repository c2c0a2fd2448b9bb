/*
 * Says whether the original mode had to be restored, and whether restoring it worked.
 */
package dev.gallanix.appopsnext.appops.model

enum class AppOpsRestorationStatus {
    NOT_REQUIRED,
    SUCCEEDED,
    FAILED,
}
