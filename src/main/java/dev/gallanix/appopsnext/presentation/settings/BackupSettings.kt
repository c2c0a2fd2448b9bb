/*
 * Builds the backup settings UI: an export row and an import row that launch the system document
 * pickers and pass the chosen Uri to the caller, shown inline or collapsed behind one entry that
 * opens them in a bottom sheet. The caller owns the BackupUiState and changes it in response to
 * those callbacks. This code only reacts to that state: it shows a preview sheet before an import,
 * a rejection sheet for a refused file, or a toast once an operation finishes. The preview sheet
 * summarises the backup's contents and can open a second sheet with more details.
 */
package dev.gallanix.appopsnext.presentation.settings

import android.net.Uri
import android.text.format.DateFormat
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.FileOpen
import androidx.compose.material.icons.outlined.RestorePage
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.UploadFile
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.backup.BackupPreview
import dev.gallanix.appopsnext.backup.BackupProblem
import dev.gallanix.appopsnext.presentation.components.AppBottomSheet
import dev.gallanix.appopsnext.presentation.experimental.modeTitle
import java.time.LocalDate

private const val BACKUP_MIME_TYPE = "text/plain"

/**
 * The export/import rows, plus the sheets for whatever [state] the caller holds.
 *
 * Owns both document launchers.
 *
 * [collapsible] keeps the rows behind a single entry that opens them in a sheet; off, the rows
 * render inline.
 */
@Composable
fun BackupEntries(
    state: BackupUiState,
    onExport: (Uri) -> Unit,
    onOpen: (Uri) -> Unit,
    onConfirmImport: () -> Unit,
    onDismiss: () -> Unit,
    collapsible: Boolean = false,
) {
    // Saveable, so an open action sheet survives configuration changes. Each row click resets it
    // before launching a picker, so the sheet is closed when the picker returns.
    var showActions by rememberSaveable { mutableStateOf(false) }

    // A null Uri means the user cancelled the picker, so neither launcher calls back and the state
    // is left as it was.
    val createDocument =
        rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(BACKUP_MIME_TYPE)) { uri ->
            if (uri != null) onExport(uri)
        }
    val openDocument =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
            if (uri != null) onOpen(uri)
        }

    // While an operation runs, both rows are disabled so a second export or import cannot start.
    // The collapsed entry stays clickable and can still open the sheet, but its rows are disabled.
    val working = state == BackupUiState.Working

    // Both rows are held in one composable lambda so the same content can appear either inline or
    // inside the action sheet without being duplicated.
    val entries: @Composable () -> Unit = {
        ListItem(
            headlineContent = { Text(stringResource(R.string.settings_backup_export)) },
            supportingContent = { Text(stringResource(R.string.settings_backup_export_detail)) },
            leadingContent = { Icon(Icons.Outlined.UploadFile, contentDescription = null) },
            trailingContent = { Icon(Icons.Outlined.Save, contentDescription = null) },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            modifier =
                Modifier.clickable(enabled = !working) {
                    showActions = false
                    // The argument is only the suggested file name. LocalDate.toString() gives
                    // yyyy-MM-dd, so the name carries today's local date, and the user can still
                    // rename the file in the picker.
                    createDocument.launch("AppOpsNext-backup-${LocalDate.now()}.txt")
                },
        )
        Spacer(Modifier.height(4.dp))
        ListItem(
            headlineContent = { Text(stringResource(R.string.settings_backup_import)) },
            supportingContent = { Text(stringResource(R.string.settings_backup_import_detail)) },
            leadingContent = { Icon(Icons.Outlined.FileOpen, contentDescription = null) },
            trailingContent = { Icon(Icons.Outlined.RestorePage, contentDescription = null) },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            modifier =
                Modifier.clickable(enabled = !working) {
                    showActions = false
                    // Any MIME type is accepted here, so the picker does not check the file's
                    // format; checking it is up to the onOpen handler.
                    openDocument.launch(arrayOf("*/*"))
                },
        )
    }

    if (collapsible) {
        ListItem(
            headlineContent = { Text(stringResource(R.string.settings_backup_section)) },
            supportingContent = { Text(stringResource(R.string.settings_backup_summary)) },
            leadingContent = { Icon(Icons.Outlined.Build, contentDescription = null) },
            trailingContent = { Icon(Icons.Filled.ChevronRight, contentDescription = null) },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            modifier = Modifier.clickable { showActions = true },
        )
        // Shown only in collapsible mode; the sheet's own button and dismiss gesture both just
        // clear the flag.
        if (showActions) {
            AppBottomSheet(
                onDismiss = { showActions = false },
                title = { Text(stringResource(R.string.settings_backup_section)) },
                content = { Column { entries() } },
                confirmButton = {
                    TextButton(onClick = { showActions = false }) { Text(stringResource(R.string.action_dismiss)) }
                },
            )
        }
    } else {
        entries()
    }

    // These outcome sheets are composed outside the collapsible branch, so they appear whether or
    // not the action sheet is open.
    when (state) {
        is BackupUiState.Preview ->
            BackupPreviewSheet(
                preview = state.preview,
                onConfirm = onConfirmImport,
                onDismiss = onDismiss,
            )

        is BackupUiState.Rejected ->
            AppBottomSheet(
                onDismiss = onDismiss,
                title = { Text(stringResource(R.string.backup_rejected_title)) },
                content = { Text(stringResource(rejectionMessage(state.problem))) },
                confirmButton = {
                    Button(onClick = onDismiss) { Text(stringResource(R.string.action_got_it)) }
                },
            )

        is BackupUiState.Finished -> {
            // The context and message are read during composition because LaunchedEffect's block
            // is not composable and cannot call LocalContext or stringResource itself.
            val context = LocalContext.current
            val message =
                stringResource(
                    when (state.outcome) {
                        BackupOutcome.EXPORTED -> R.string.backup_exported
                        BackupOutcome.EXPORT_FAILED -> R.string.backup_export_failed
                        BackupOutcome.IMPORTED -> R.string.backup_imported
                        BackupOutcome.IMPORT_FAILED -> R.string.backup_import_failed
                    }
                )
            // Finished has no sheet of its own - toast the outcome, then dismiss.
            LaunchedEffect(state) {
                // The effect is keyed on state, so recomposing with an equal state does not show
                // the toast again. Only a different Finished value starts the effect again, and
                // onDismiss is then called right after the toast is shown.
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                onDismiss()
            }
        }

        // Idle and Working have no sheet; Working only disables the rows above.
        BackupUiState.Idle -> Unit
        BackupUiState.Working -> Unit
    }
}

/** Summary of a backup before it is imported, with confirm and dismiss actions. */
@Composable
private fun BackupPreviewSheet(
    preview: BackupPreview,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // This uses plain remember rather than rememberSaveable, so the details sheet closes if the
    // activity is recreated, while the preview sheet stays as long as the caller keeps the Preview
    // state.
    var showDetails by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val backup = preview.backup
    AppBottomSheet(
        onDismiss = onDismiss,
        title = { Text(stringResource(R.string.backup_preview_title)) },
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The source line appears only when the creation time is known. appVersion decides
                // between two formats: with a version it shows date and version, and without one
                // it shows the date alone.
                backup.createdMillis?.let { created ->
                    val date = DateFormat.getMediumDateFormat(context).format(created)
                    val source =
                        backup.appVersion?.let { stringResource(R.string.backup_preview_source, date, it) }
                            ?: stringResource(R.string.backup_preview_source_date, date)
                    Text(source)
                }
                // Template merge counts come from the preview, so they reflect the merge the
                // import would perform rather than the raw size of the backup.
                preview.templates?.let { merge ->
                    Text(stringResource(R.string.backup_preview_templates, merge.added, merge.unchanged))
                    if (merge.builtInUpdated) {
                        Text(stringResource(R.string.backup_preview_new_app_defaults))
                    }
                }
                // Only whether settings are present is shown, not their contents.
                if (backup.settings != null) Text(stringResource(R.string.backup_preview_settings))
                // The line appears if either count is present, and a missing count shows as 0. For
                // example, 3 apps with no point count reads as 3 and 0.
                if (preview.monitorAppCount != null || preview.monitorPointCount != null) {
                    Text(
                        stringResource(
                            R.string.backup_preview_monitor,
                            preview.monitorAppCount ?: 0,
                            preview.monitorPointCount ?: 0,
                        ),
                    )
                }
                // The rule count is the size of the backup's own rule list; the skipped count is
                // shown only when it is positive.
                preview.guard?.let { plan ->
                    Text(stringResource(R.string.backup_preview_guard, plan.backup.rules.size))
                    plan.backup.mode?.let { mode ->
                        Text(stringResource(R.string.backup_preview_guard_mode, stringResource(modeTitle(mode))))
                    }
                    if (plan.skipped > 0) {
                        Text(stringResource(R.string.backup_preview_guard_skipped, plan.skipped))
                    }
                }
                // Gives one generic notice and does not name the skipped sections.
                if (backup.skippedSections.isNotEmpty()) {
                    Text(stringResource(R.string.backup_preview_skipped))
                }
            }
        },
        confirmButton = {
            Button(onClick = onConfirm) { Text(stringResource(R.string.backup_import_action)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) }
        },
        neutralButton = {
            TextButton(onClick = { showDetails = true }) { Text(stringResource(R.string.backup_details)) }
        },
    )

    // Composed after the preview sheet, so it appears on top of it; closing it leaves the preview
    // sheet open, since onConfirm and onDismiss are untouched.
    if (showDetails) {
        AppBottomSheet(
            onDismiss = { showDetails = false },
            title = { Text(stringResource(R.string.backup_details_title)) },
            content = { Text(stringResource(R.string.backup_preview_details_body)) },
            confirmButton = {
                Button(onClick = { showDetails = false }) { Text(stringResource(R.string.action_got_it)) }
            },
        )
    }
}

/**
 * A null problem maps to the unreadable message. The null branch, together with the four enum
 * constants, makes this when exhaustive without an else.
 */
private fun rejectionMessage(problem: BackupProblem?): Int =
    when (problem) {
        BackupProblem.FOREIGN -> R.string.backup_rejected_foreign
        BackupProblem.NEWER_FORMAT -> R.string.backup_rejected_newer
        BackupProblem.CORRUPT -> R.string.backup_rejected_corrupt
        BackupProblem.NOTHING_TO_IMPORT -> R.string.backup_rejected_empty
        null -> R.string.backup_rejected_unreadable
    }
