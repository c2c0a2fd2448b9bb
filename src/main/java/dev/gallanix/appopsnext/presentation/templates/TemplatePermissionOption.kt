package dev.gallanix.appopsnext.presentation.templates

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import dev.gallanix.appopsnext.appops.AppOpRuntimePermissionCatalog
import dev.gallanix.appopsnext.presentation.app_detail.KnownAppOp

/**
 * knownOperation is nullable, so an option may carry only its stableName.
 */
internal data class TemplatePermissionOption(
    val stableName: String,
    val knownOperation: KnownAppOp?,
)

/** The operation's label when it is a known one, else its stable name. */
internal val TemplatePermissionOption.displayName: String
    @Composable get() = knownOperation?.let { stringResource(it.labelRes) } ?: stableName

/** The runtime permission the operation depends on, if any. */
internal val TemplatePermissionOption.runtime: String?
    get() = AppOpRuntimePermissionCatalog.requiredPermission(stableName)

/**
 * Allowing an operation that depends on a runtime permission grants nothing while that
 * permission is denied, so such a rule can only take access away.
 */
internal val TemplatePermissionOption.canGrant: Boolean
    get() = runtime == null

internal val TemplatePermissionOption.canRevoke: Boolean
    get() = true
