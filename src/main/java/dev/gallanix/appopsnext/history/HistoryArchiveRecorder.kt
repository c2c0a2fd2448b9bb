package dev.gallanix.appopsnext.history

import dev.gallanix.appopsnext.settings.UserSettings

/**
 * Saves each fetched snapshot of an operation into the archive while saving is on and the user
 * chose that operation.
 */
internal class HistoryArchiveRecorder(private val store: HistoryArchiveStore) {
    fun record(settings: UserSettings, operationName: String, snapshot: HistorySnapshot) {
        if (!settings.saveIndividualHistory) return
        if (operationName !in SAVEABLE_OPERATIONS || operationName !in settings.savedHistoryOperations) return
        store.record(operationName, snapshot.events, snapshot.fetchedAtMillis)
    }

    companion object {
        /** The operations the system keeps individual records of, in the order Settings lists them. */
        val SAVEABLE_OPERATIONS = listOf(
            "CAMERA",
            "RECORD_AUDIO",
            "FINE_LOCATION",
            "COARSE_LOCATION",
            "PHONE_CALL_CAMERA",
            "PHONE_CALL_MICROPHONE",
            "RECEIVE_AMBIENT_TRIGGER_AUDIO",
        )
    }
}
