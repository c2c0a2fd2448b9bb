/*
 * Supplies the graphics-layer block that moves a template rule row vertically while it is dragged.
 */
package dev.gallanix.appopsnext.presentation.templates

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope

/**
 * Rows that are not being dragged stay at zero translation.
 */
internal fun TemplateEditorGraphicsLayerBlock(isDragging: Boolean, draggedOffset: MutableState<Float>): GraphicsLayerScope.() -> Unit = {
                    translationY =
                        if (isDragging) {
                            draggedOffset.value
                        } else {
                            0f
                        }
                }
