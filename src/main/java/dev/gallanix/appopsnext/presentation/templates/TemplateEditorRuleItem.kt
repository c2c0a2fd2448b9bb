/*
 * Draws one rule row of the template editor's lazy list and raises the row being dragged. Drag
 * state is shared through two MutableStates, the dragged rule's name and its current offset. A row
 * counts as dragged when its stable operation name equals that name.
 */
package dev.gallanix.appopsnext.presentation.templates

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.zIndex

import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.presentation.app_detail.KnownAppOp
import dev.gallanix.appopsnext.templates.model.PermissionTemplateRule

@Composable
internal fun LazyItemScope.TemplateEditorRuleItem(
    items: List<PermissionTemplateRule>,
    knownByStableName: Map<String, KnownAppOp>,
    onRuleModeChange: (String, AppOpMode) -> Unit,
    draggedOffset: MutableState<Float>,
    draggedOperationName: MutableState<String?>,
    index: Int,
) {
        // Indexes items directly, so index must lie inside the list.
        val rule = items[index]
        val isDragging = rule.stableOperationName == draggedOperationName.value
        // knownAppOp is null when the map has no entry for this rule's name; zIndex 1 draws the
        // dragged row above its neighbours.
        TemplateRuleItem(
            rule = rule,
            knownAppOp = knownByStableName[rule.stableOperationName],
            onModeChange = onRuleModeChange,
            isDragging = isDragging,
            modifier =
                Modifier
                    .zIndex(if (isDragging) 1f else 0f)
                    .graphicsLayer(
                        // The dragged rule follows the current drag offset.
                        // draggedOffset is read inside the layer block, so offset changes
                        // redo only the layer, not the row's composition.
                        remember(isDragging, draggedOffset) {
                            // The block is rebuilt only when isDragging flips or a different state
                            // object is passed.
                            TemplateEditorGraphicsLayerBlock(isDragging, draggedOffset)
                        },
                    ),
        )
}
