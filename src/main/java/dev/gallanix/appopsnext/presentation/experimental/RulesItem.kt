package dev.gallanix.appopsnext.presentation.experimental

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.guard.GuardRule

/**
 * Draws every rule inside one group. An empty list gives an empty group.
 */
internal class RulesItem(
    private val rules: State<List<GuardRule>>,
    private val model: GuardViewModel,
    private val removeCandidate: MutableState<Pair<GuardRule, String>?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        scope.apply {
            ExperimentalGroup(
                modifier = Modifier.padding(top = 8.dp),
            ) {
                // Dividers go only between rows, so three rules get two dividers.
                rules.value.forEachIndexed { index, rule ->
                    if (index > 0) {
                        HorizontalDivider(
                            modifier = Modifier.padding(horizontal = 16.dp),
                        )
                    }
                    GuardRuleRow(
                        rule = rule,
                        onEnabledChange = { enabled -> model.setAutoRestore(rule, enabled) },
                        onRemove = { title -> removeCandidate.value = rule to title },
                    )
                }
            }
        }
    }
}
