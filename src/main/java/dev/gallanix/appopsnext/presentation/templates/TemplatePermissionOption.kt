package dev.gallanix.appopsnext.presentation.templates

import dev.gallanix.appopsnext.presentation.app_detail.KnownAppOp

/**
 * knownOperation is nullable, so an option may carry only its stableName.
 */
internal data class TemplatePermissionOption(
    val stableName: String,
    val knownOperation: KnownAppOp?,
)
