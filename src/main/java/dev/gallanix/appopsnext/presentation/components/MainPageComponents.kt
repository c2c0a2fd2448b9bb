package dev.gallanix.appopsnext.presentation.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.ui.theme.mainPageHeadingWeight

/** Leading icon of a row on a main page. */
@Composable
fun MainPageEntryIcon(@DrawableRes iconRes: Int) {
    Icon(
        painter = painterResource(iconRes),
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** Hairline between the rows of one group on a main page. */
@Composable
fun MainPageGroupDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = 16.dp),
        thickness = 1.dp,
        color = MaterialTheme.colorScheme.surfaceContainerHighest,
    )
}

/** Small heading above a group; [topPadding] is the space above it. */
@Composable
fun MainPageSectionTitle(
    title: String,
    modifier: Modifier = Modifier,
    topPadding: Dp,
) {
    Text(
        text = title,
        modifier = modifier.padding(top = topPadding, bottom = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = mainPageHeadingWeight(),
    )
}
