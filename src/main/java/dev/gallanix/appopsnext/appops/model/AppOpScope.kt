package dev.gallanix.appopsnext.appops.model

/** Where a mode is stored: for the whole uid or for one package. Persisted by name. */
enum class AppOpScope {
    UID,
    PACKAGE,
}
