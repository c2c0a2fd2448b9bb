package dev.gallanix.appopsnext.guard

/** How Guard monitors protected rules: not at all, periodically, or in realtime via `startWatchingMode`. */
enum class GuardMode { OFF, PERIODIC, REALTIME }
