package dev.gallanix.appopsnext.presentation.history

import dev.gallanix.appopsnext.apps.model.InstalledApp
import dev.gallanix.appopsnext.history.model.AppOpHistoryEvent

/** A history event together with the installed app it belongs to. */
data class ResolvedHistoryEvent(
    val event: AppOpHistoryEvent,
    val app: InstalledApp,
)
