/*
 * Renders the body of a dialog for picking template permissions. It shows a count of selected
 * names, a search field that writes into the shared query state, and a height-capped scrolling
 * list of options, each with a checkbox. The class never filters anything itself, so the list it
 * receives must already match the query. Checkbox changes go through toggleSelection rather than
 * writing selectedNames directly, which leaves both states owned by the caller.
 */
package dev.gallanix.appopsnext.presentation.templates

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.presentation.components.CompactSearchField

internal class PermissionManagerDialogContent(
    private val query: MutableState<String>,
    private val filteredOperations: List<TemplatePermissionOption>,
    private val selectedNames: MutableState<Set<String>>,
    private val toggleSelection: (String, Boolean) -> Unit
) {
	@Composable
	operator fun invoke() {
		Column(
			modifier = Modifier,
			verticalArrangement = Arrangement.Top,
			horizontalAlignment = Alignment.Start
		) {
			// The count reads selectedNames.value, so it changes whenever the caller replaces the
			// set.
			Text(
				text = stringResource(
					R.string.history_management_selected_count,
					selectedNames.value.size
				)
			)

			val queryText = query.value
			CompactSearchField(
				queryText,
				{ query.value = it },
				stringResource(R.string.template_permission_search),
				Modifier
					.fillMaxWidth()
					.padding(top = 8.dp)
			)

			// Height is capped at 420dp so a long list scrolls inside the dialog instead of
			// stretching it.
			LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp).padding(top = 8.dp)) {
				// The empty message is added alongside the items call, and an empty list adds no
				// items, so only the message shows.
				if (filteredOperations.isEmpty()) {
					item {
						Text(
							text = stringResource(R.string.history_apps_empty),
							color = MaterialTheme.colorScheme.onSurfaceVariant
						)
					}
				}

				// Items are keyed by stableName, so each stableName must be unique in the list; a
				// duplicate key makes LazyColumn throw.
				items(
					items = filteredOperations,
					key = { it.stableName }
				) { option ->
					val checked = option.stableName in selectedNames.value
					// A null runtime falls back to the unknown-runtime label.
					val subtitle = option.runtime ?: stringResource(R.string.package_permission_runtime_unknown)
					// stableName is prefixed to the subtitle only when it differs from
					// displayName. For example, "Camera" with stable name "CAMERA" shows "CAMERA |
					// subtitle".
					ListItem(
						leadingContent = {
							Checkbox(
								checked = checked,
								onCheckedChange = { toggleSelection(option.stableName, it) }
							)
						},
						headlineContent = { Text(text = option.displayName) },
						supportingContent = if (option.displayName != option.stableName) {
							{ Text(text = "${option.stableName} | $subtitle") }
						} else {
							{ Text(text = subtitle) }
						},
						trailingContent = when {
							// Both flags are checked first, so an option with grant and revoke is
							// never labelled grant-only. With neither flag set, trailingContent is
							// null and no label shows.
							option.canGrant && option.canRevoke -> {
								{
									Text(
										text = stringResource(R.string.template_permission_supports_toggle),
										color = MaterialTheme.colorScheme.onSurfaceVariant,
										style = MaterialTheme.typography.labelSmall
									)
								}
							}

							option.canGrant -> {
								{
									Text(
										text = stringResource(R.string.template_permission_grant_only),
										color = MaterialTheme.colorScheme.onSurfaceVariant,
										style = MaterialTheme.typography.labelSmall,
										fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace
									)
								}
							}

							option.canRevoke -> {
								{
									Text(
										text = stringResource(R.string.template_permission_revoke_only),
										color = MaterialTheme.colorScheme.onSurfaceVariant,
										style = MaterialTheme.typography.labelSmall,
										fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace
									)
								}
							}

							else -> null
						}
					)
				}
			}
		}
	}
}
