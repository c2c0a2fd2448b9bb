/*
 * Groups eleven nullable boolean flags, a nullable set of strings and a nullable AppSortOrder into
 * one immutable value object.
 */
package dev.gallanix.appopsnext.backup

import dev.gallanix.appopsnext.apps.AppSortOrder

/**
 * Every property defaults to null, so an instance can be built with any subset of values. Being a
 * data class, it gets value-based equals, hashCode and copy.
 */
data class UserSettingsBackup(
    val hideSystemApps: Boolean? = null,
    val suppressDenyFallbackNotice: Boolean? = null,
    val suppressPermissionFlagNotice: Boolean? = null,
    val autoApplyNewAppTemplate: Boolean? = null,
    val instantNewAppRules: Boolean? = null,
    val monitorHeadsUp: Boolean? = null,
    val suppressBatteryNotice: Boolean? = null,
    val showAllMonitorOperations: Boolean? = null,
    val suppressAllOperationsWarning: Boolean? = null,
    val saveIndividualHistory: Boolean? = null,
    val savedHistoryOperations: Set<String>? = null,
    val appSortOrder: AppSortOrder? = null,
)
