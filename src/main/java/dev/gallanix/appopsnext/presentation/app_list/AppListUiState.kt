package dev.gallanix.appopsnext.presentation.app_list

import dev.gallanix.appopsnext.apps.AppSortOrder
import dev.gallanix.appopsnext.apps.model.AndroidUser
import dev.gallanix.appopsnext.apps.model.InstalledApp

/**
 * sourceApps is the sorted list with hidden system apps already dropped; filteredApps is that list
 * narrowed by the search query. isLoading starts true so the first frame shows loading.
 */
data class AppListUiState(
    val searchQuery: String = "",
    val totalAppCount: Int = 0,
    val sourceApps: List<InstalledApp> = emptyList(),
    val filteredApps: List<InstalledApp> = emptyList(),
    val isLoading: Boolean = true,
    val loadFailed: Boolean = false,
    val users: List<AndroidUser> = emptyList(),
    val selectedUserId: Int? = null,
    val currentUserId: Int = 0,
    val sortOrder: AppSortOrder = AppSortOrder.NAME,
) {
    val visibleApps: List<InstalledApp> get() = filteredApps
    val allApps: List<InstalledApp> get() = sourceApps
}
