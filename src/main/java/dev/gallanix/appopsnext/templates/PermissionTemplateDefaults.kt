package dev.gallanix.appopsnext.templates

import dev.gallanix.appopsnext.appops.model.AppOpScope

object PermissionTemplateDefaults {
    /**
     * A new rule targets the package, so it never changes other packages sharing the uid; the
     * adaptive executor still moves to the uid scope when the package write is masked.
     */
    fun suggestedScope(): AppOpScope = AppOpScope.PACKAGE
}
