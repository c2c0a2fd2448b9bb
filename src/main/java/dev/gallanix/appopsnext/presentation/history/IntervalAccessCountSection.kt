package dev.gallanix.appopsnext.presentation.history

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.R

@Composable
internal fun IntervalAccessCountSection(
    count: Int,
) {
    // count fills the format argument of history_interval_accesses_apart. It is shown as given,
    // with no range check, so zero appears unchanged.
    Text(
        text = stringResource(R.string.history_interval_accesses_apart, count),
        modifier = Modifier.padding(bottom = 12.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
}
