/*
 * Renders the rules section header: a title, then an outlined button that asks the view model to
 * check now. The button is always present but is disabled while a check runs or when there are no
 * rules. Its label shows the checking text during a run. Both checking and rules are State reads,
 * so a change to either recomposes the row.
 */
package dev.gallanix.appopsnext.presentation.experimental

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.guard.GuardRule

@Composable
internal fun LazyItemScope.RulesSectionItem(
    model: GuardViewModel,
    checking: State<Boolean>,
    rules: State<List<GuardRule>>,
) {
    // Same padding and alignment as the events header, so the two section headers line up.
    Row(
        modifier = Modifier.padding(start = 24.dp, top = 20.dp, end = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            stringResource(R.string.guard_rules_section),
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall,
        )
        // For example, checking false with three rules enables it. Checking true disables it,
        // blocking a second checkNow during a run. An empty rule list disables it even when idle.
        OutlinedButton(
            enabled = !checking.value && rules.value.isNotEmpty(),
            onClick = model::checkNow,
            content = {
                Text(stringResource(if (checking.value) R.string.guard_checking else R.string.guard_check_now))
            },
        )
    }
}
