/*
 * Mode and scope for one operation, identified by its stable operation name.
 */
package dev.gallanix.appopsnext.templates.model

import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.AppOpScope

data class PermissionTemplateRule(
    val stableOperationName: String,
    val mode: AppOpMode,
    val scope: AppOpScope,
)
