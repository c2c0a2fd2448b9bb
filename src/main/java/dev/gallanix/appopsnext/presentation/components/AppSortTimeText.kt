package dev.gallanix.appopsnext.presentation.components

import android.text.format.DateFormat
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.apps.AppSortOrder
import dev.gallanix.appopsnext.apps.model.InstalledApp
import java.util.Date

/**
 * The time the list is sorted by, as a line for the app's row: null when sorting by name or when
 * the app's time is unknown.
 */
@Composable
fun appSortTimeText(app: InstalledApp, sortOrder: AppSortOrder): String? {
    val (textRes, millis) = when (sortOrder) {
        AppSortOrder.NAME -> return null
        AppSortOrder.INSTALL_TIME -> R.string.app_list_installed_at to app.firstInstallTimeMillis
        AppSortOrder.UPDATE_TIME -> R.string.app_list_updated_at to app.lastUpdateTimeMillis
    }
    if (millis == null) return null
    val context = LocalContext.current
    val date = DateFormat.getMediumDateFormat(context).format(Date(millis)) + " " +
        DateFormat.getTimeFormat(context).format(Date(millis))
    return stringResource(textRes, date)
}
