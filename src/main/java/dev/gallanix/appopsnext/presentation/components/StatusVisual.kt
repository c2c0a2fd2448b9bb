/*
 * Four display states, each mapped by StatusGlyph to an icon and tint.
 */
package dev.gallanix.appopsnext.presentation.components

enum class StatusVisual {
    NEUTRAL,
    SUCCESS,
    WARNING,
    ERROR,
}
