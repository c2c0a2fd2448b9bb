package dev.gallanix.appopsnext.presentation.experimental

import dev.gallanix.appopsnext.appops.parser.ModeWatcher
import dev.gallanix.appopsnext.apps.model.InstalledApp

/** One registration owner and every installed package that shares this real UID. */
data class WatcherOwner(
    val uid: Int,
    val pid: Int,
    val apps: List<InstalledApp>,
    val registrations: List<ModeWatcher>,
)
