/*
 * Draws the saved history settings screen and the small composables that it and other settings
 * sections reuse. SavedHistoryScreen owns the screen-local state: whether the operation list is
 * expanded, the pending deletion, which end of the date range is being picked, the chosen range
 * and the help dialog. It hands those MutableStates down to SavedHistoryScreenContent, and
 * SavedHistoryRange, for one, writes picking and confirming. The screen then shows the date picker
 * or the delete dialog whenever those states are set. Counting and deleting go out through the
 * countSavedHistory and onDeleteSavedHistory callbacks, and deletion only happens after the dialog
 * is confirmed.
 */
package dev.gallanix.appopsnext.presentation.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.history.HistoryArchiveProblem
import dev.gallanix.appopsnext.history.model.HistoryPermission
import dev.gallanix.appopsnext.history.model.displayName
import dev.gallanix.appopsnext.presentation.components.CompactSwitch
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.util.Locale

/**
 * Saved history: whether individual records are saved and of which operations, how full the
 * archive is, and deleting records by date range or all at once. Back clears the screen's flag
 * through onBack.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SavedHistoryScreen(
    uiState: SettingsUiState,
    onBack: () -> Unit,
    onSaveIndividualHistoryChange: (Boolean) -> Unit,
    onSavedHistoryOperationChange: (String, Boolean) -> Unit,
    countSavedHistory: (SavedHistoryDateRange?) -> Int,
    onDeleteSavedHistory: (SavedHistoryDateRange?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // System back calls the same onBack as the arrow in the top bar, so both ways out behave
    // alike.
    BackHandler(onBack = onBack)
    val saved = uiState.savedHistory
    // The zone is read once and kept for this composition, so the record days, the range and the
    // zone hint all use one zone.
    val zoneId = remember { ZoneId.systemDefault() }
    // Only the expansion flag survives recreation through rememberSaveable. A pending deletion, an
    // open picker, the chosen range and the help dialog all reset.
    val operationsExpanded = rememberSaveable { mutableStateOf(false) }
    // A non-null value shows the delete dialog. The delete-all button below sets it, and so do the
    // range delete button and SavedHistoryProblem's delete action.
    val confirming = remember { mutableStateOf<Deletion?>(null) }
    // Names the range end the date picker is editing. Null means no picker is open.
    val picking = remember { mutableStateOf<DateEnd?>(null) }
    // Null means the user has not picked a range yet, so the full record span is used. It is set
    // back to null after each confirmed deletion.
    val chosenRange = remember { mutableStateOf<SavedHistoryDateRange?>(null) }
    val showHelp = remember { mutableStateOf(false) }
    // The range can only cover days that hold records; it starts as all of them.
    val earliest = saved.oldestMillis?.let { Instant.ofEpochMilli(it).atZone(zoneId).toLocalDate() }
    // Record timestamps become local days in zoneId, so a record just after midnight counts on the
    // new day.
    val latest = saved.newestMillis?.let { Instant.ofEpochMilli(it).atZone(zoneId).toLocalDate() }
    // This is recomputed on every recomposition. After a deletion narrows the record span, any
    // stored chosenRange goes through clampedTo again with the new bounds.
    val range = if (earliest != null && latest != null) {
        (chosenRange.value ?: SavedHistoryDateRange(earliest, latest)).clampedTo(earliest, latest)
    } else {
        // Without both bounds, for example on an empty archive, there is no range, and the picker
        // check below keeps the picker closed.
        null
    }
    // The content builder is created and invoked at once with the Scaffold padding. Its state
    // lives in the MutableStates passed in, so nothing is lost by rebuilding it.
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings_saved_history)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // Uses the same onBack callback as the system BackHandler above.
                        Icon(Icons.AutoMirrored.Rounded.ArrowBack, stringResource(R.string.action_back))
                    }
                },
                actions = {
                    IconButton(onClick = { showHelp.value = true }) {
                        // Only opens the help dialog, which is drawn after the Scaffold.
                        Icon(painterResource(R.drawable.ic_action_info), stringResource(R.string.settings_saved_history_help_title))
                    }
                    if (saved.recordCount > 0) {
                        // The count is taken once, at click time, and stored in the Deletion, so
                        // the dialog shows that number even if records change while it is open. A
                        // null range means every record. This button is offered only while
                        // recordCount is above zero.
                        IconButton(onClick = { confirming.value = Deletion(null, countSavedHistory(null)) }) {
                            Icon(painterResource(R.drawable.ic_action_delete), stringResource(R.string.settings_delete_all_saved))
                        }
                    }
                },
            )
        },
    ) { padding ->
        SavedHistoryScreenContent(
            onSaveIndividualHistoryChange = onSaveIndividualHistoryChange,
            uiState = uiState,
            operationsExpanded = operationsExpanded,
            onSavedHistoryOperationChange = onSavedHistoryOperationChange,
            saved = saved,
            range = range,
            earliest = earliest,
            zoneId = zoneId,
            countSavedHistory = countSavedHistory,
            confirming = confirming,
            picking = picking,
        )(padding)
    }
    // Copying picking into a local val lets the onPicked lambda test one fixed end, even after
    // picking is cleared inside it.
    val end = picking.value
    // The picker needs the current range for its initial day and both bounds to limit selection,
    // so it stays closed unless all four are set.
    if (end != null && range != null && earliest != null && latest != null) {
        SavedHistoryDatePicker(
            initial = if (end == DateEnd.START) range.start else range.end,
            earliest = earliest,
            latest = latest,
            onPicked = { date ->
                chosenRange.value = if (end == DateEnd.START) {
                    // Storing the edited range in chosenRange makes it override the full-span
                    // default from now on. The bounds go along with it so the new day stays inside
                    // the records.
                    range.withStart(date, earliest, latest)
                } else {
                    range.withEnd(date, earliest, latest)
                }
                picking.value = null
            },
            onDismiss = { picking.value = null },
        )
    }
    // A plain flag dialog, closed either by dismissing it or by its single button.
    if (showHelp.value) {
        AlertDialog(
            onDismissRequest = { showHelp.value = false },
            title = { Text(stringResource(R.string.settings_saved_history_help_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The help paragraphs are shown in this fixed order, spaced 8dp apart.
                    listOf(
                        R.string.settings_saved_history_help_what,
                        R.string.settings_saved_history_help_why,
                        R.string.settings_saved_history_help_gaps,
                        R.string.settings_saved_history_help_storage,
                        R.string.settings_saved_history_help_off,
                        R.string.settings_saved_history_help_unreadable,
                    ).forEach { Text(stringResource(it)) }
                }
            },
            confirmButton = {
                TextButton(onClick = { showHelp.value = false }) { Text(stringResource(R.string.action_got_it)) }
            },
        )
    }
    // On confirm, the stored range is deleted, where null means all records. chosenRange is then
    // reset so the range falls back to the new full span, and the dialog closes. Cancel only
    // clears confirming.
    confirming.value?.let { deletion ->
        SavedHistoryDeleteDialog(
            deletion = deletion,
            onConfirm = {
                onDeleteSavedHistory(deletion.range)
                chosenRange.value = null
                confirming.value = null
            },
            onDismiss = { confirming.value = null },
        )
    }
}

/** The row in Settings that opens this screen, with the saving status. */
@Composable
internal fun SavedHistoryEntry(uiState: SettingsUiState, onOpenSavedHistory: () -> Unit) {
    // The transparent container lets the surrounding settings card show through. The whole row
    // opens the screen.
    ListItem(
        headlineContent = { Text(stringResource(R.string.settings_saved_history_entry)) },
        supportingContent = { Text(stringResource(savedHistoryStatusRes(uiState))) },
        leadingContent = { Icon(Icons.Rounded.History, contentDescription = null) },
        trailingContent = { Icon(Icons.Rounded.ChevronRight, contentDescription = null) },
        modifier = Modifier.clickable(onClick = onOpenSavedHistory),
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}

/**
 * Order decides the status. Problems come first, so an archive that failed to write reads as
 * write-failed even while saving is on. UNREADABLE is checked before WRITE_FAILED. With no
 * problem, saving on wins, and otherwise the status depends on whether records are still kept.
 */
private fun savedHistoryStatusRes(uiState: SettingsUiState): Int = when {
    uiState.savedHistory.problem == HistoryArchiveProblem.UNREADABLE -> R.string.settings_saved_history_status_unreadable
    uiState.savedHistory.problem == HistoryArchiveProblem.WRITE_FAILED -> R.string.settings_saved_history_status_write_failed
    uiState.saveIndividualHistory -> R.string.settings_saved_history_status_on
    uiState.savedHistory.recordCount > 0 -> R.string.settings_saved_history_status_off_kept
    else -> R.string.settings_saved_history_status_off
}

/**
 * The switch and the clickable row both call onSaveIndividualHistoryChange, the row with the
 * negated current value, so tapping either one toggles saving.
 */
@Composable
internal fun SavedHistoryOptions(onSaveIndividualHistoryChange: (Boolean) -> Unit, uiState: SettingsUiState) {
    Surface(
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        ListItem(
            headlineContent = { Text(stringResource(R.string.settings_save_history)) },
            supportingContent = {
                Column {
                    Text(stringResource(R.string.settings_save_history_detail))
                    // Reuses savedHistoryStatusRes, so this line always matches the status shown
                    // on the settings entry row.
                    Text(stringResource(savedHistoryStatusRes(uiState)), color = MaterialTheme.colorScheme.primary)
                }
            },
            trailingContent = {
                Switch(checked = uiState.saveIndividualHistory, onCheckedChange = onSaveIndividualHistoryChange)
            },
            modifier = Modifier.clickable { onSaveIndividualHistoryChange(!uiState.saveIndividualHistory) },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        )
    }
}

/**
 * A small label above each section. Its 24dp start inset lines up with the headline and usage
 * content below.
 */
@Composable
internal fun SavedHistorySectionTitle(title: String) {
    Text(
        text = title,
        modifier = Modifier.padding(start = 24.dp, end = 24.dp, top = 16.dp, bottom = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Shows an empty message when the count is zero and the count otherwise. The day span appears only
 * when both oldest and newest timestamps are known.
 */
@Composable
internal fun SavedHistoryHeadline(saved: SavedHistorySummary, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            text = if (saved.recordCount == 0) {
                stringResource(R.string.settings_saved_history_empty)
            } else {
                stringResource(R.string.settings_saved_history_count, saved.recordCount)
            },
            style = MaterialTheme.typography.titleLarge,
        )
        // formatDay reads the system zone at each call instead of the zoneId that the screen
        // remembered.
        val oldest = saved.oldestMillis
        val newest = saved.newestMillis
        if (oldest != null && newest != null) {
            Text(
                stringResource(R.string.settings_saved_history_range, formatDay(oldest), formatDay(newest)),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/** How full the archive is; near capacity the oldest records will soon be dropped. */
@Composable
internal fun SavedHistoryUsage(saved: SavedHistorySummary, modifier: Modifier = Modifier) {
    // Capacity is raised to at least 1 so a zero capacity cannot divide by zero. For example, 4500
    // records of 5000 gives 0.9, which shows the nearly-full warning. Three records with capacity
    // 0 gives 3.0.
    val fraction = saved.recordCount.toFloat() / saved.capacity.coerceAtLeast(1)
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The bar's progress is clamped to 0..1, so counts above capacity still draw a full bar.
        LinearProgressIndicator(progress = { fraction.coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
        Text(
            stringResource(R.string.settings_saved_history_usage, saved.recordCount, saved.capacity),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // The fraction is compared unclamped, so any count at or above 90% of capacity, overfull
        // included, shows the warning.
        if (fraction >= NEARLY_FULL) {
            Text(
                stringResource(R.string.settings_saved_history_nearly_full),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
internal fun SavedHistoryOperationsSummary(uiState: SettingsUiState) {
    // Sorting uses the raw operation strings before they are mapped to display names, so the list
    // follows raw-name order. An empty set shows the "none" message instead of a blank line.
    val saved = uiState.savedHistoryOperations.sorted().map { HistoryPermission(it).displayName() }
    Text(
        if (saved.isEmpty()) stringResource(R.string.settings_saved_history_operations_none) else saved.joinToString(", "),
    )
}

@Composable
internal fun SavedHistoryExpandIcon(operationsExpanded: MutableState<Boolean>) {
    // The up arrow shows while the list is expanded and the down arrow while it is collapsed. The
    // icon is decorative, with no content description.
    Icon(
        if (operationsExpanded.value) Icons.Rounded.KeyboardArrowUp else Icons.Rounded.KeyboardArrowDown,
        contentDescription = null,
    )
}

@Composable
internal fun SavedHistoryOperationLabel(operation: String) {
    // Wraps the raw operation string in HistoryPermission to get its display name.
    Text(HistoryPermission(operation).displayName())
}

@Composable
internal fun SavedHistoryOperationSwitch(
    operation: String,
    checked: Boolean,
    onCheckedChange: (String, Boolean) -> Unit,
) {
    // Binds the operation into the callback, so the shared (String, Boolean) handler learns which
    // switch changed.
    CompactSwitch(checked = checked, onCheckedChange = { onCheckedChange(operation, it) })
}

/** Start and end day of the records to delete, and the deletion itself with its record count. */
@Composable
internal fun SavedHistoryRange(
    range: SavedHistoryDateRange,
    zoneId: ZoneId,
    picking: MutableState<DateEnd?>,
    countSavedHistory: (SavedHistoryDateRange) -> Int,
    confirming: MutableState<Deletion?>,
) {
    // A localized medium date format. The start and end buttons format the two days with it.
    val dayFormat = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
    SavedHistorySectionTitle(stringResource(R.string.settings_saved_history_date_range_section))
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The button only sets picking, and the screen then opens the date picker for the
            // start day.
            OutlinedButton(onClick = { picking.value = DateEnd.START }, modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.settings_delete_range_start, dayFormat.format(range.start)))
            }
            // The same as the start button, but for the end day.
            OutlinedButton(onClick = { picking.value = DateEnd.END }, modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.settings_delete_range_end, dayFormat.format(range.end)))
            }
        }
        // Each day runs from midnight to midnight in this zone.
        Text(
            stringResource(R.string.settings_delete_range_hint, zoneId.getDisplayName(TextStyle.FULL, Locale.getDefault())),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Like delete-all, the record count for this range is taken at click time and frozen into
        // the Deletion shown by the dialog.
        TextButton(onClick = { confirming.value = Deletion(range, countSavedHistory(range)) }) {
            Text(stringResource(R.string.settings_delete_range))
        }
    }
}

/**
 * The Material date picker works in UTC midnights. Days go in as UTC midnight millis and come back
 * by reading the millis in UTC, so a chosen day round-trips without any zone shift. The records'
 * local zone only shaped earliest and latest.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SavedHistoryDatePicker(
    initial: LocalDate,
    earliest: LocalDate,
    latest: LocalDate,
    onPicked: (LocalDate) -> Unit,
    onDismiss: () -> Unit,
) {
    // The picker works in UTC midnights; days outside the records cannot be chosen.
    val state = rememberDatePickerState(
        initialSelectedDateMillis = initial.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
        selectableDates = object : SelectableDates {
            // Both bounds are inclusive, so the first and last record days can be chosen.
            override fun isSelectableDate(utcTimeMillis: Long): Boolean =
                Instant.ofEpochMilli(utcTimeMillis).atZone(ZoneOffset.UTC).toLocalDate() in earliest..latest
        },
    )
    // Confirming with no selected day acts like dismiss, so onPicked never receives a missing
    // date.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    state.selectedDateMillis?.let { onPicked(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()) }
                        ?: onDismiss()
                },
            ) { Text(stringResource(R.string.action_confirm)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) } },
    ) {
        // The dialog's only content is the picker, which is driven by the state above.
        DatePicker(state = state)
    }
}

/**
 * Builds the message from the Deletion. The first matching case wins: unreadable, then nothing to
 * delete, then all records, then the given range.
 */
@Composable
private fun SavedHistoryDeleteDialog(deletion: Deletion, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    val range = deletion.range
    val dayFormat = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
    // A readable deletion with zero records has nothing to do. The dialog then only explains that
    // and drops the delete button.
    val nothing = !deletion.unreadable && deletion.count == 0
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.settings_delete_saved_history_title)) },
        text = {
            Text(
                when {
                    // Checked first, so the unreadable message wins even though
                    // SavedHistoryProblem passes a count of 0.
                    deletion.unreadable -> stringResource(R.string.settings_delete_confirm_unreadable)
                    nothing -> stringResource(R.string.settings_delete_nothing)
                    // A null range means delete-all, which shows the stored count.
                    range == null -> stringResource(R.string.settings_delete_confirm_all, deletion.count)
                    else -> stringResource(
                        R.string.settings_delete_confirm_range,
                        deletion.count,
                        dayFormat.format(range.start),
                        dayFormat.format(range.end),
                    )
                },
            )
        },
        confirmButton = {
            if (!nothing) {
                // Missing when nothing matches, so Cancel is the only way out.
                TextButton(onClick = onConfirm) { Text(stringResource(R.string.action_delete)) }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) } },
    )
}

/**
 * The share of capacity at or above which SavedHistoryUsage shows its warning.
 */
private const val NEARLY_FULL = 0.9f

/**
 * Formats epoch millis as a localized medium date in the current system zone.
 */
private fun formatDay(millis: Long): String =
    DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()))
