package dev.gallanix.appopsnext.settings

import dev.gallanix.appopsnext.apps.AppSortOrder

/**
 * The user's settings as stored; a value never written reads as the default here.
 */
data class UserSettings(
    val hideSystemApps: Boolean = false,
    val appSortOrder: AppSortOrder = AppSortOrder.NAME,
    val appTheme: AppTheme = AppTheme.SYSTEM,
    val suppressDenyFallbackNotice: Boolean = false,
    val suppressPermissionFlagNotice: Boolean = false,
    val autoApplyNewAppTemplate: Boolean = false,
    val instantNewAppRules: Boolean = true,
    val backgroundMonitor: Boolean = false,
    val monitorHeadsUp: Boolean = false,
    val suppressBatteryNotice: Boolean = false,
    val showAllMonitorOperations: Boolean = false,
    val suppressAllOperationsWarning: Boolean = false,
    val saveIndividualHistory: Boolean = false,
    val savedHistoryOperations: Set<String> = emptySet(),
)
