/*
 * Immutable screen state: the chosen operation, its parsed states, loading and failure flags, and
 * a map of runtime grants.
 */
package dev.gallanix.appopsnext.presentation.permissions

import dev.gallanix.appopsnext.appops.parser.OpStates

data class PermissionBrowserState(
    val operation: String? = null,
    val states: OpStates? = null,
    val loading: Boolean = false,
    val failed: Boolean = false,
    val runtimeGrants: Map<String, Boolean> = emptyMap(),
)
