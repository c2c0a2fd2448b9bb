/*
 * Selector returning an option's stableName, the value the dialog list uses as its key.
 */
package dev.gallanix.appopsnext.presentation.templates

internal val StableNameSelector: (TemplatePermissionOption) -> String = { it.stableName }
