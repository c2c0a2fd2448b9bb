/*
 * Builds the guard settings screen from four flows on GuardViewModel (mode, rules, events and
 * checking), each collected as lifecycle-aware state. The page runs top to bottom: mode picker and
 * its info card, notification switches that appear only while guard is not OFF, the rules section,
 * the auto-include switch, then the rule list and the event list, each with an empty-state card.
 * User actions go straight back to the view model or to the GuardNotifier held by the application
 * object. Two dialogs sit outside the Scaffold and are driven by remembered local state: an
 * information sheet, and a confirmation that must be accepted before a rule is removed.
 */
package dev.gallanix.appopsnext.presentation.experimental

import android.content.pm.PackageManager
import android.text.format.DateUtils
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.gallanix.appopsnext.AppOpsNextApplication
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.appops.model.AppOpNames
import dev.gallanix.appopsnext.appops.model.AppOpScope
import dev.gallanix.appopsnext.guard.GuardEvent
import dev.gallanix.appopsnext.guard.GuardEventKind
import dev.gallanix.appopsnext.guard.GuardMode
import dev.gallanix.appopsnext.guard.GuardNotifier
import dev.gallanix.appopsnext.guard.GuardRule
import dev.gallanix.appopsnext.presentation.app_detail.AppOpDisplayCatalog
import dev.gallanix.appopsnext.presentation.components.CompactSwitch

/**
 * Stateless apart from the two dialog flags: every persistent change goes through viewModel or
 * notifier, and the screen redraws from the collected flows.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GuardScreen(
    viewModel: GuardViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // The application context has to be an AppOpsNextApplication, because the cast throws
    // otherwise; guardNotifier supplies the notification settings and the labels for event rows.
    val notifier = (context.applicationContext as AppOpsNextApplication).guardNotifier
    val mode by viewModel.mode.collectAsStateWithLifecycle()
    // The State object is kept as well as the delegated value: RulesSectionItem gets the State
    // itself, while reading rules here through the delegate makes this composable recompose when
    // the list changes.
    val rulesState = viewModel.rules.collectAsStateWithLifecycle()
    val rules by rulesState
    val eventsState = viewModel.events.collectAsStateWithLifecycle()
    val events by eventsState
    // This composable never reads checking; it is only handed to RulesSectionItem, so a change in
    // it does not recompose the whole page.
    val checking = viewModel.checking.collectAsStateWithLifecycle()
    var showCheatsheet by remember { mutableStateOf(false) }
    // Holds the rule to remove together with the title shown on its row; any non-null value shows
    // the confirmation dialog further down, and null hides it.
    var pendingRemoval by remember { mutableStateOf<Pair<GuardRule, String>?>(null) }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.guard_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            painter = painterResource(R.drawable.ic_ph_arrow_left),
                            contentDescription = stringResource(R.string.action_back)
                        )
                    }
                },
                actions = {
                    IconButton(onClick = { showCheatsheet = true }) {
                        Icon(
                            painter = painterResource(R.drawable.ic_ph_info),
                            contentDescription = stringResource(R.string.guard_details)
                        )
                    }
                }
            )
        }
    ) { paddings ->
        ExperimentalPageScaffold(contentPadding = paddings) {
            item {
                GroupTitle(stringResource(R.string.guard_mode_section))
                // The options are every GuardMode entry in declaration order, and the same
                // modeTitle and modeSummary mappings label both the current value and each option;
                // choosing one only calls setMode, and the new mode comes back through the mode
                // flow.
                SelectCard(
                    label = { Text(stringResource(R.string.guard_select_mode)) },
                    currentValue = { Text(stringResource(modeTitle(mode))) },
                    optionContent = { Text(stringResource(modeTitle(it))) },
                    options = GuardMode.entries.toList(),
                    subInfo = { Text(stringResource(modeSummary(it))) },
                    onSelectionChange = { viewModel.setMode(it) }
                )
            }

            item { GuardModeInfoCard(mode) }

            // With guard OFF the notification switches are not composed at all, so they can't be
            // changed until a mode is chosen again.
            if (mode != GuardMode.OFF) {
                item {
                    SettingsGroup {
                        item {
                            SwitchRow(
                                label = { Text(stringResource(R.string.guard_notifications)) },
                                summary = { Text(stringResource(R.string.guard_notifications_summary)) },
                                checked = notifier.notificationsEnabled,
                                onCheckedChange = notifier::setNotificationsEnabled
                            )
                            SwitchRow(
                                label = { Text(stringResource(R.string.guard_icon_notifications)) },
                                summary = {
                                    Text(
                                        stringResource(R.string.guard_icon_notifications_summary)
                                    )
                                },
                                checked = notifier.iconNotificationsEnabled,
                                onCheckedChange = notifier::setIconNotificationsEnabled
                            )
                        }
                    }
                }
            }

            item {
                RulesSectionItem(viewModel, checking, rulesState)
            }

            item {
                SettingsGroup {
                    SwitchRow(
                        label = { Text(stringResource(R.string.guard_auto_include)) },
                        summary = { Text(stringResource(R.string.guard_auto_include_summary)) },
                        checked = viewModel.autoIncludeSystem,
                        onCheckedChange = viewModel::setAutoIncludeSystem
                    )
                }
            }

            // An empty rule list shows an explanatory card in place of an empty group.
            if (rules.isEmpty()) {
                item {
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Column(
                            modifier = Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            Text(
                                text = stringResource(R.string.guard_rules_empty),
                                style = MaterialTheme.typography.titleSmall
                            )
                            Text(
                                text = stringResource(R.string.guard_rules_empty_body),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }
            } else {
                item {
                    SettingsGroup {
                        // Rules are sorted by package name and then by operation name, so rules
                        // for the same app stay together; for example (b.app, X), (a.app, Z),
                        // (a.app, Y) are shown as a.app/Y, a.app/Z, b.app/X.
                        for (rule in rules.sortedWith(
                            compareBy(GuardRule::packageName, GuardRule::stableOperationName)
                        )) {
                            item {
                                // onClick gets the title the row built, so the removal dialog
                                // shows the same app and operation label without looking it up
                                // again.
                                GuardRuleRow(
                                    rule = rule,
                                    onAutoRestoreChange = {
                                        viewModel.setAutoRestore(rule, it)
                                    },
                                    onClick = { title ->
                                        pendingRemoval = rule to title
                                    }
                                )
                            }
                        }
                    }
                }
            }

            item {
                EventsSectionItem(viewModel, eventsState)
            }

            // The empty check uses the full list, so the placeholder shows only when there are no
            // events at all.
            if (events.isEmpty()) {
                item {
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Text(
                            text = stringResource(R.string.guard_events_empty),
                            modifier = Modifier.padding(16.dp),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            } else {
                item {
                    SettingsGroup {
                        // The repository gives events newest first, so take() keeps the newest
                        // ones. With 120 events, the 50 most recent are shown and the 70 oldest
                        // are hidden.
                        for (event in events.take(MAX_SHOWN_EVENTS)) {
                            item {
                                // The notifier is passed down because event rows build their
                                // labels through it, while rule rows use PackageManager and the
                                // display catalog.
                                GuardEventRow(event = event, notifier = notifier)
                            }
                        }
                    }
                }
            }
        }
    }

    // The information dialog only shows static text and changes no setting.
    if (showCheatsheet) {
        AlertDialog(
            onDismissRequest = { showCheatsheet = false },
            title = {
                Text(
                    stringResource(R.string.guard_details_title),
                    style = MaterialTheme.typography.bodySmall
                )
            },
            text = {
                Text(
                    stringResource(R.string.guard_cheatsheet_body),
                    style = MaterialTheme.typography.bodySmall
                )
            },
            confirmButton = {
                TextButton(onClick = { showCheatsheet = false }) {
                    Text(stringResource(R.string.action_dismiss))
                }
            }
        )
    }

    // Destructuring the pair gives the rule and its row title; Confirm clears the state before
    // calling remove, while Cancel and dismissing only clear it, so nothing is removed without an
    // explicit confirm.
    pendingRemoval?.let { (rule, label) ->
        AlertDialog(
            onDismissRequest = { pendingRemoval = null },
            title = { Text(label) },
            text = { Text(stringResource(R.string.guard_rule_remove_message)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingRemoval = null
                        viewModel.remove(rule)
                    }
                ) {
                    Text(stringResource(R.string.guard_rule_remove))
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingRemoval = null }) {
                    Text(stringResource(R.string.action_cancel))
                }
            }
        )
    }
}

/**
 * The when is exhaustive over GuardMode with no else branch, so a new mode must be mapped here
 * before the code compiles; unlike modeSummary it is not private.
 */
fun modeTitle(mode: GuardMode): Int = when (mode) {
    GuardMode.OFF -> R.string.guard_mode_off
    GuardMode.PERIODIC -> R.string.guard_mode_periodic
    GuardMode.REALTIME -> R.string.guard_mode_realtime
}

/**
 * Also used by GuardModeInfoCard, so the select card's sub-info and the info card show the same
 * text for a mode.
 */
private fun modeSummary(mode: GuardMode): Int = when (mode) {
    GuardMode.OFF -> R.string.guard_mode_off_summary
    GuardMode.PERIODIC -> R.string.guard_mode_periodic_summary
    GuardMode.REALTIME -> R.string.guard_mode_realtime_summary
}

@Composable
private fun GuardEventRow(event: GuardEvent, notifier: GuardNotifier) {
    // The label is cached by package and operation name, so it is only rebuilt when the event
    // refers to a different app or operation; the result reads "App · Operation".
    val title = remember(event.packageName, event.stableOperationName) {
        notifier.appLabel(event.packageName) + " · " +
            notifier.operationLabel(event.stableOperationName)
    }
    // The two failure kinds share the error tint and are told apart only by the icon; drift uses
    // the tertiary colour and a successful restore the primary colour.
    val (icon, tint) = when (event.kind) {
        GuardEventKind.RESTORED -> R.drawable.ic_ph_check_circle to MaterialTheme.colorScheme.primary
        GuardEventKind.DRIFT -> R.drawable.ic_ph_warning_circle to MaterialTheme.colorScheme.tertiary
        GuardEventKind.RESTORE_FAILED -> R.drawable.ic_ph_x to MaterialTheme.colorScheme.error
        GuardEventKind.RESTORE_LIMIT -> R.drawable.ic_ph_clock_counter_clockwise to
            MaterialTheme.colorScheme.error
    }
    val outcome = stringResource(
        when (event.kind) {
            GuardEventKind.RESTORED -> R.string.guard_event_outcome_restored
            GuardEventKind.DRIFT -> R.string.guard_event_outcome_drift
            GuardEventKind.RESTORE_FAILED -> R.string.guard_event_outcome_failed
            GuardEventKind.RESTORE_LIMIT -> R.string.guard_event_outcome_limit
        }
    )
    // The change text puts in the label of the mode that was observed; the summary then adds the
    // outcome, as "change · outcome".
    val change = stringResource(
        R.string.guard_event_change,
        stringResource(GuardNotifier.modeLabelRes(event.observedMode))
    )
    ExperimentalGroupRow(
        title = { Text(title) },
        summary = { Text(change + " · " + outcome) },
        icon = {
            Icon(painter = painterResource(icon), contentDescription = null, tint = tint)
        },
        suffix = {
            Text(
                text = DateUtils.getRelativeTimeSpanString(
                    event.timeMillis,
                    System.currentTimeMillis(),
                    DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE
                ).toString(),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    )
}

@Composable
private fun GuardRuleRow(
    rule: GuardRule,
    onAutoRestoreChange: (Boolean) -> Unit,
    onClick: (String) -> Unit
) {
    val context = LocalContext.current
    // The label is cached per package name; if the lookup throws, for example because the package
    // is no longer installed, runCatching falls back to the raw package name. ApplicationInfoFlags
    // is the API 33 form of the flags argument.
    val appLabel = remember(rule.packageName) {
        runCatching {
            val info = context.packageManager.getApplicationInfo(
                rule.packageName,
                PackageManager.ApplicationInfoFlags.of(0)
            )
            context.packageManager.getApplicationLabel(info).toString()
        }.getOrDefault(rule.packageName)
    }
    // The stable name is turned into the shell name first; if the catalog has no label resource
    // for it, the shell name itself is shown.
    val operation = AppOpNames.shellName(rule.stableOperationName).let { shell ->
        AppOpDisplayCatalog.labelResOf(shell)?.let { stringResource(it) } ?: shell
    }
    val title = "$appLabel · $operation"
    ExperimentalGroupRow(
        title = { Text(title) },
        summary = {
            Text(
                stringResource(
                    if (rule.scope == AppOpScope.UID) R.string.guard_rule_expected_uid
                    else R.string.guard_rule_expected,
                    stringResource(GuardNotifier.modeLabelRes(rule.expectedMode))
                )
            )
        },
        suffix = {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    stringResource(R.string.guard_rule_auto_restore),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // The switch handles its own taps and changes only auto-restore, while a tap
                // anywhere else on the row goes to the clickable modifier below and asks to remove
                // the rule.
                CompactSwitch(checked = rule.autoRestore, onCheckedChange = onAutoRestoreChange)
            }
        },
        modifier = Modifier.clickable { onClick(title) }
    )
}

/**
 * Caps how many events the list shows; older ones stay in the flow but are not drawn.
 */
private const val MAX_SHOWN_EVENTS = 50

/** What the chosen guard mode does, or what guard is for while it is off. */
@Composable
internal fun GuardModeInfoCard(mode: GuardMode) {
    // Unlike the other full-width cards on the page, this one adds its own 16dp horizontal
    // padding. With guard OFF it shows a general caption instead of a mode summary.
    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(painter = painterResource(R.drawable.ic_ph_info), contentDescription = null)
            Text(
                text = stringResource(if (mode == GuardMode.OFF) R.string.guard_caption else modeSummary(mode)),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
