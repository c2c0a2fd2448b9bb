/*
 * Writes user settings through the application's repository and reads them back from its settings
 * flow. One test sets every field and toggles saved-history operations. The other applies a
 * partial backup and checks that a field the backup lacks keeps its value.
 */
package dev.gallanix.appopsnext.settings

import dev.gallanix.appopsnext.AppOpsNextApplication
import dev.gallanix.appopsnext.apps.AppSortOrder
import dev.gallanix.appopsnext.backup.UserSettingsBackup
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UserSettingsRepositoryTest {
    private val repository =
        (RuntimeEnvironment.getApplication() as AppOpsNextApplication).userSettingsRepository

    @Test
    fun writtenSettingsReadBack() = runBlocking {
        repository.setHideSystemApps(true)
        repository.setAppSortOrder(AppSortOrder.UPDATE_TIME)
        repository.setAppTheme(AppTheme.DARK)
        repository.setInstantNewAppRules(false)
        repository.setBackgroundMonitor(true)
        repository.setHistoryOperationSaved("CAMERA", true)
        repository.setHistoryOperationSaved("FINE_LOCATION", true)
        // CAMERA is added and then removed, so FINE_LOCATION is the only saved operation left.
        repository.setHistoryOperationSaved("CAMERA", false)

        assertEquals(
            UserSettings(
                hideSystemApps = true,
                appSortOrder = AppSortOrder.UPDATE_TIME,
                appTheme = AppTheme.DARK,
                instantNewAppRules = false,
                backgroundMonitor = true,
                savedHistoryOperations = setOf("FINE_LOCATION"),
            ),
            repository.settings.first(),
        )
    }

    @Test
    fun backupWritesOnlyTheFieldsItHolds() = runBlocking {
        repository.setHideSystemApps(true)
        repository.setInstantNewAppRules(false)

        // The backup carries only the hide-system-apps flag and the sort order.
        repository.applyBackup(UserSettingsBackup(hideSystemApps = false, appSortOrder = AppSortOrder.INSTALL_TIME))

        val settings = repository.settings.first()
        assertEquals(false, settings.hideSystemApps)
        assertEquals(AppSortOrder.INSTALL_TIME, settings.appSortOrder)
        // Not in the backup, so it keeps the false written before the backup was applied.
        assertEquals(false, settings.instantNewAppRules)
    }
}
