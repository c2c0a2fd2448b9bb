package dev.gallanix.appopsnext.appops

import dev.gallanix.appopsnext.appops.model.AppOpScope

/**
 * The REVOKED_COMPAT permission-flag write a mode change may fall back to, for ops backed by a
 * runtime permission. [apply] writes the flag and the mode again at the given scope and tells
 * whether both writes went through.
 */
class RevokedCompatRetry(
    val stableOperationName: String,
    private val apply: suspend (AppOpScope) -> Boolean,
) {
    /** The runtime permission behind the op; null when there is none and no flag applies. */
    val permission: String? = AppOpRuntimePermissionCatalog.requiredPermission(stableOperationName)

    suspend operator fun invoke(scope: AppOpScope): Boolean = permission != null && apply(scope)
}
