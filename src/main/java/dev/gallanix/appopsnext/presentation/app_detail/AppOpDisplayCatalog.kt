/*
 * Maps op shell names to label string resources and builds the filtered row list for one package.
 * build combines the package's own entries with implicit DEFAULT rows for the ops it lacks. Those
 * ops come from the given op table or, when that table is empty, from the labelled ops. The rows
 * are then sorted and filtered by query. labelResOf is the single lookup both row kinds use, so an
 * op absent from the map shows its shell name instead of a label.
 */
package dev.gallanix.appopsnext.presentation.app_detail

import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.AppOpEntry
import dev.gallanix.appopsnext.appops.model.AppOpScope

/**
 * Labels of the ops the app knows, keyed by shell name, and the op list built from a package's
 * entries.
 */
object AppOpDisplayCatalog {
    /**
     * A linked map keeps the listed alphabetical order, which knownOperations returns as is.
     */
    private val labels: Map<String, Int> = linkedMapOf(
        "ACCESS_MEDIA_LOCATION" to R.string.app_op_label_media_location,
        "ACCESS_RESTRICTED_SETTINGS" to R.string.app_op_label_restricted_settings,
        "ACTIVATE_VPN" to R.string.app_op_label_activate_vpn,
        "ACTIVITY_RECOGNITION" to R.string.app_op_label_activity_recognition,
        "ANSWER_PHONE_CALLS" to R.string.app_op_label_answer_phone_calls,
        "BLUETOOTH_ADVERTISE" to R.string.app_op_label_bluetooth_advertise,
        "BLUETOOTH_CONNECT" to R.string.app_op_label_bluetooth_connect,
        "BLUETOOTH_SCAN" to R.string.app_op_label_bluetooth_scan,
        "BODY_SENSORS" to R.string.app_op_label_body_sensors,
        "CALL_PHONE" to R.string.app_op_label_call_phone,
        "CAMERA" to R.string.app_op_label_camera,
        "COARSE_LOCATION" to R.string.app_op_label_coarse_location,
        "ESTABLISH_VPN_SERVICE" to R.string.app_op_label_establish_vpn,
        "FINE_LOCATION" to R.string.app_op_label_fine_location,
        "GET_ACCOUNTS" to R.string.app_op_label_get_accounts,
        "GET_USAGE_STATS" to R.string.app_op_label_usage_stats,
        "NEARBY_WIFI_DEVICES" to R.string.app_op_label_nearby_wifi,
        "PICTURE_IN_PICTURE" to R.string.app_op_label_picture_in_picture,
        "POST_NOTIFICATION" to R.string.app_op_label_post_notification,
        "READ_CALENDAR" to R.string.app_op_label_read_calendar,
        "READ_CALL_LOG" to R.string.app_op_label_read_call_log,
        "READ_CLIPBOARD" to R.string.app_op_label_read_clipboard,
        "READ_CONTACTS" to R.string.app_op_label_read_contacts,
        "READ_DEVICE_IDENTIFIERS" to R.string.app_op_label_device_identifiers,
        "READ_EXTERNAL_STORAGE" to R.string.app_op_label_read_external_storage,
        "READ_MEDIA_AUDIO" to R.string.app_op_label_read_media_audio,
        "READ_MEDIA_IMAGES" to R.string.app_op_label_read_media_images,
        "READ_MEDIA_VIDEO" to R.string.app_op_label_read_media_video,
        "READ_MEDIA_VISUAL_USER_SELECTED" to R.string.app_op_label_selected_media,
        "READ_PHONE_NUMBERS" to R.string.app_op_label_read_phone_numbers,
        "READ_PHONE_STATE" to R.string.app_op_label_read_phone_state,
        "READ_SMS" to R.string.app_op_label_read_sms,
        "RECEIVE_MMS" to R.string.app_op_label_receive_mms,
        "RECEIVE_SMS" to R.string.app_op_label_receive_sms,
        "RECORD_AUDIO" to R.string.app_op_label_record_audio,
        "REQUEST_INSTALL_PACKAGES" to R.string.app_op_label_install_packages,
        "RUN_ANY_IN_BACKGROUND" to R.string.app_op_label_run_any_in_background,
        "RUN_IN_BACKGROUND" to R.string.app_op_label_run_in_background,
        "SCHEDULE_EXACT_ALARM" to R.string.app_op_label_exact_alarm,
        "SEND_SMS" to R.string.app_op_label_send_sms,
        "START_FOREGROUND" to R.string.app_op_label_start_foreground,
        "SYSTEM_ALERT_WINDOW" to R.string.app_op_label_overlay,
        "UWB_RANGING" to R.string.app_op_label_uwb_ranging,
        "VIBRATE" to R.string.app_op_label_vibrate,
        "WAKE_LOCK" to R.string.app_op_label_wake_lock,
        "WRITE_CALENDAR" to R.string.app_op_label_write_calendar,
        "WRITE_CALL_LOG" to R.string.app_op_label_write_call_log,
        "WRITE_CLIPBOARD" to R.string.app_op_label_write_clipboard,
        "WRITE_CONTACTS" to R.string.app_op_label_write_contacts,
        "WRITE_EXTERNAL_STORAGE" to R.string.app_op_label_write_external_storage,
    )

    /**
     * Null for any name not listed; the lookup is exact and case-sensitive.
     */
    fun labelResOf(shellName: String): Int? = labels[shellName]

    /**
     * One KnownAppOp per map entry, in map order.
     */
    fun knownOperations(): List<KnownAppOp> = labels.map { (shellName, labelRes) -> KnownAppOp(shellName, labelRes) }

    /**
     * The package's entries first, then one implicit-default row for every op of [appOpTable] (or
     * of the known ops when the table is empty) the package has no entry for. Rows are kept when
     * the query is blank or found, ignoring case, in the localized label, the second-language
     * label or the shell name.
     */
    fun build(
        entries: List<AppOpEntry>,
        localizedString: (Int) -> String,
        secondLanguageString: (Int) -> String,
        appOpTable: List<String>,
        query: String,
    ): List<AppOpDisplayItem> {
        // Names only: an entry at any scope suppresses the implicit row for that op.
        val present = entries.mapTo(mutableSetOf()) { it.name }
        // Explicit rows keep the entry's own scope, mode text and usage details, and have no label
        // when the name is not in the map.
        val explicit = entries.map { entry ->
            AppOpDisplayItem(
                operationName = entry.name,
                scope = entry.scope,
                mode = entry.mode,
                labelRes = labelResOf(entry.name),
                isImplicitDefault = false,
                details = entry.details,
            )
        }
        // Example: a table of CAMERA, CAMERA, VIBRATE with an entry for CAMERA yields a single
        // implicit VIBRATE row, at PACKAGE scope, with the DEFAULT shell value and no details.
        val implicit = appOpTable.ifEmpty { labels.keys.toList() }
            .distinct()
            .filterNot { it in present }
            .map { name ->
                AppOpDisplayItem(
                    operationName = name,
                    scope = AppOpScope.PACKAGE,
                    mode = AppOpMode.DEFAULT.shellValue,
                    labelRes = labelResOf(name),
                    isImplicitDefault = true,
                    details = null,
                )
            }
        // Trimming means a query of only spaces keeps every row.
        val needle = query.trim()
        // Sort key: the localized label, or the shell name for unlabelled ops.
        val label = { item: AppOpDisplayItem -> item.labelRes?.let(localizedString) ?: item.operationName }
        // Each group is sorted on its own, case-insensitively, and explicit rows always come
        // first, so an explicit Vibrate row precedes an implicit Camera row. Unlabelled rows match
        // only by shell name, and the second-language label is checked only for rows that have a
        // label.
        return (explicit.sortedBy { label(it).lowercase() } + implicit.sortedBy { label(it).lowercase() })
            .filter { item ->
                needle.isEmpty() ||
                    item.operationName.contains(needle, ignoreCase = true) ||
                    item.labelRes?.let { res ->
                        localizedString(res).contains(needle, ignoreCase = true) ||
                            secondLanguageString(res).contains(needle, ignoreCase = true)
                    } == true
            }
    }
}
