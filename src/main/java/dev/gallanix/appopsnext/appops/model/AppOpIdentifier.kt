/*
 * Holds two names for the same app op: its stable name and its shell name.
 */
package dev.gallanix.appopsnext.appops.model

data class AppOpIdentifier(
    val stableName: String,
    val shellName: String,
)
