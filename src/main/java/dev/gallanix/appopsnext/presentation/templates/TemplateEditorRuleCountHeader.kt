/*
 * Builds the lazy-list header that shows how many rules are displayed, followed by a hint about
 * reordering them.
 */
package dev.gallanix.appopsnext.presentation.templates

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.presentation.components.MainPageSectionTitle
import dev.gallanix.appopsnext.templates.model.PermissionTemplateRule

/**
 * The count is read from displayedRules inside the composable, so it updates whenever that list is
 * replaced. Drag reordering only changes the order of the list, so the count stays the same during
 * a drag.
 */
@Suppress("FunctionNaming")
internal fun TemplateEditorRuleCountHeader(
    displayedRules: MutableState<List<PermissionTemplateRule>>,
): @Composable LazyItemScope.() -> Unit = {
        MainPageSectionTitle(
            title = stringResource(
                R.string.template_rule_count,
                displayedRules.value.size,
            ),
            modifier = Modifier,
            0.dp,
        )
        Text(
            text = stringResource(R.string.template_reorder_hint),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
