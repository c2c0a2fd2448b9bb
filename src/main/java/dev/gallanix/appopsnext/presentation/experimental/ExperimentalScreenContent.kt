/*
 * Builds the experimental screen as one scrolling LazyColumn of items: an intro caption, the
 * monitor settings block, the log block, a guard section, an About button and a diagnostics
 * section. No decisions are made here. Each user action is passed on to a lambda from the caller.
 * The two MutableState parameters are shared with the caller, so changes made here or in child
 * items are visible there.
 */
package dev.gallanix.appopsnext.presentation.experimental

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.R

/**
 * Apart from the two MutableState values, the function only reads its inputs. uiState is shared by
 * the settings and log items, while logCount is passed separately to the log item.
 */
@Suppress("ktlint:standard:function-naming")
@Composable
internal fun ExperimentalScreenContent(
    contentPadding: PaddingValues,
    uiState: ExperimentalUiState,
    notificationsEnabled: MutableState<Boolean>,
    showAbout: MutableState<Boolean>,
    onMonitorChange: (Boolean) -> Unit,
    onOpenBatterySettings: () -> Unit,
    onDismissBatteryNotice: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenLog: () -> Unit,
    onOpenGuard: () -> Unit,
    onOpenWatchers: () -> Unit,
    onEnableUnconfirmedMonitor: () -> Unit,
    context: Context,
    logCount: Int,
) {
    // The padding is applied to the list itself, not as contentPadding, so the whole scrolling
    // area is inset by the given insets.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(contentPadding),
    ) {
        // Each item is one lazy slot, and slots appear in the order they are declared here.
        item {
            ScreenIntro(stringResource(R.string.experimental_caption))
        }

        // This item gets the monitor and battery callbacks along with notificationsEnabled, which
        // it can change directly.
        item {
            ExperimentalSettingsItem(
                uiState = uiState,
                onMonitorChange = onMonitorChange,
                onOpenBatterySettings = onOpenBatterySettings,
                onDismissBatteryNotice = onDismissBatteryNotice,
                context = context,
                onEnableUnconfirmedMonitor = onEnableUnconfirmedMonitor,
                notificationsEnabled = notificationsEnabled,
            )
        }

        item {
            ExperimentalLogItem(
                uiState = uiState,
                onOpenSettings = onOpenSettings,
                onOpenLog = onOpenLog,
                logCount = logCount,
            )
        }

        // The section title and its group share one item, so they are laid out and scrolled as a
        // single slot.
        item {
            ExperimentalSectionTitle(stringResource(R.string.guard_section))
            ExperimentalGroup {
                ExperimentalGuardRow(onOpenGuard)
            }
        }

        // The button only sets showAbout to true. Nothing in this function sets it back to false.
        item {
            TextButton(
                onClick = { showAbout.value = true },
                modifier = Modifier.padding(start = 16.dp, top = 8.dp),
            ) {
                Text(stringResource(R.string.monitor_about_title))
            }
        }

        // The diagnostics section follows the same title-plus-group pattern as the guard section.
        item {
            ExperimentalSectionTitle(stringResource(R.string.experimental_diagnostics_section))
            ExperimentalGroup {
                // Whole row opens the watchers screen.
                ExperimentalGroupRow(
                    { Icon(Icons.Outlined.Info, contentDescription = null) },
                    Modifier.clickable(onClick = onOpenWatchers),
                    { Text(stringResource(R.string.watchers_title)) },
                    { Text(stringResource(R.string.watchers_summary)) },
                    { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) },
                )
            }
        }
    }
}
