package dev.gallanix.appopsnext.history.model

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import dev.gallanix.appopsnext.presentation.app_detail.AppOpDisplayCatalog

/**
 * An operation whose history is shown. The shell operation name is its identity.
 */
data class HistoryPermission(
    val shellOperationName: String,
)

/** The catalogue label, or the shell name for operations the catalogue does not know. */
@Composable
fun HistoryPermission.displayName(): String =
    AppOpDisplayCatalog.labelResOf(shellOperationName)?.let { stringResource(it) } ?: shellOperationName
