/*
 * Shows a tappable diagnostic log row with a count of recorded events, and opens a bottom sheet
 * with the full report text from that row. The row holds a local flag that decides whether the
 * sheet is composed; dismissing the sheet resets the flag. The sheet can copy the report to the
 * system clipboard, or pass clearing up to the caller through onClear, which leaves the sheet
 * open.
 */
package dev.gallanix.appopsnext.presentation.diagnostics

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.presentation.components.AppBottomSheet

/**
 * Renders the row from uiState and owns only the open or closed state of the report sheet; event
 * data and clearing stay with the caller.
 */
@Composable
fun DiagnosticLogModule(
    uiState: DiagnosticsUiState,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    // A plain remember keeps the flag only while this composition lives, so the sheet starts
    // closed again after the activity is recreated.
    var showReport by remember { mutableStateOf(false) }

    ListItem(
        headlineContent = { Text(text = stringResource(R.string.diagnostic_log_title)) },
        supportingContent = {
            val summary = if (compact) {
                // The count is passed twice: once to pick the plural form and once as the format
                // argument, so a count of 3 picks the English other form and fills in 3.
                pluralStringResource(
                    R.plurals.diagnostic_log_compact_summary,
                    uiState.diagnosticEventCount,
                    uiState.diagnosticEventCount,
                )
            } else {
                // The non-compact summary uses a single string with the count as its format
                // argument, with no plural selection.
                stringResource(R.string.diagnostic_log_summary, uiState.diagnosticEventCount)
            }
            Text(text = summary)
        },
        leadingContent = {
            Icon(
                imageVector = Icons.Outlined.BugReport,
                contentDescription = null,
            )
        },
        trailingContent = {
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                contentDescription = null,
            )
        },
        modifier = modifier.clickable { showReport = true },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )

    // The sheet reads uiState.diagnosticReport on each recomposition, so if clearing updates the
    // state, the open sheet shows the new report text.
    if (showReport) {
        DiagnosticReportDialog(
            report = uiState.diagnosticReport,
            onClear = onClear,
            onDismiss = { showReport = false },
        )
    }
}

@Composable
private fun DiagnosticReportDialog(
    report: String,
    onClear: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Captured here because the copy helper is a plain function that needs a Context, and
    // composition locals cannot be read inside the click lambda.
    val context = LocalContext.current

    AppBottomSheet(
        onDismiss = onDismiss,
        title = { Text(text = stringResource(R.string.diagnostic_report_title)) },
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    text = stringResource(R.string.diagnostic_report_privacy_warning),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The height cap of 460 dp, combined with the inner vertical scroll, makes a long
                // report scroll inside this box instead of stretching the sheet.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 460.dp),
                    shape = MaterialTheme.shapes.small,
                    color = MaterialTheme.colorScheme.surfaceContainerLow,
                ) {
                    // Scroll comes before padding, so the 12 dp padding lies inside the scrolled
                    // content and moves with the text.
                    Text(
                        text = report,
                        modifier = Modifier
                            .verticalScroll(rememberScrollState())
                            .padding(12.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        neutralButton = {
            OutlinedButton(
                onClick = onDismiss,
                contentPadding = PaddingValues(horizontal = 12.dp),
            ) {
                Text(text = stringResource(R.string.action_cancel))
            }
        },
        dismissButton = {
            OutlinedButton(
                onClick = onClear,
                contentPadding = PaddingValues(horizontal = 12.dp),
            ) {
                // This button only forwards to onClear and does not close the sheet.
                Text(text = stringResource(R.string.diagnostic_log_clear))
            }
        },
        confirmButton = {
            FilledIconButton(
                onClick = { copyDiagnosticReport(context, report = report) },
                enabled = report.isNotBlank(),
                modifier = Modifier.size(40.dp),
            ) {
                // The copy button's content description sits on this icon, because the button has
                // no text; the button is disabled when the report is blank.
                Icon(
                    imageVector = Icons.Outlined.ContentCopy,
                    contentDescription = stringResource(R.string.diagnostic_report_copy),
                )
            }
        },
    )
}

/**
 * Places the whole report on the system clipboard as plain text and confirms the copy with a short
 * toast.
 */
private fun copyDiagnosticReport(context: Context, report: String) {
    val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The clip label is read from resources; the report string goes in unchanged as the clip text.
    val clipData = ClipData.newPlainText(
        context.getString(R.string.diagnostic_report_clip_label),
        report,
    )
    clipboardManager.setPrimaryClip(clipData)
    // The toast text is passed as a resource id, and the toast is built from the same context used
    // for the clipboard.
    Toast.makeText(context, R.string.diagnostic_report_copied, Toast.LENGTH_SHORT).show()
}
