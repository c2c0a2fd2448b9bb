/*
 * Looks up which Android runtime permission backs a given app-op name, using a fixed table. The
 * caller's name is passed through AppOpNames.shellName, and the result is used as the key into
 * that table. Operations that are not listed return null, so callers must treat null as "no
 * runtime permission known".
 */
package dev.gallanix.appopsnext.appops

import dev.gallanix.appopsnext.appops.model.AppOpNames

object AppOpRuntimePermissionCatalog {
    /**
     * The key must match a table entry exactly, case included. For example, a key of "CAMERA"
     * yields "android.permission.CAMERA", while any key not in the table yields null.
     */
    fun requiredPermission(operationName: String): String? =
        permissionsByOperation[AppOpNames.shellName(operationName)]

    /**
     * Values cannot be built by prefixing keys. For example, "FINE_LOCATION" gains an ACCESS_
     * prefix and "POST_NOTIFICATION" becomes plural, so each new pair must be written out in full.
     * With mapOf, a repeated key keeps only its last value.
     */
    private val permissionsByOperation = mapOf(
        "CAMERA" to "android.permission.CAMERA",
        "RECORD_AUDIO" to "android.permission.RECORD_AUDIO",
        "FINE_LOCATION" to "android.permission.ACCESS_FINE_LOCATION",
        "COARSE_LOCATION" to "android.permission.ACCESS_COARSE_LOCATION",
        "POST_NOTIFICATION" to "android.permission.POST_NOTIFICATIONS",
        "READ_CONTACTS" to "android.permission.READ_CONTACTS",
        "WRITE_CONTACTS" to "android.permission.WRITE_CONTACTS",
        "READ_CALENDAR" to "android.permission.READ_CALENDAR",
        "WRITE_CALENDAR" to "android.permission.WRITE_CALENDAR",
        "READ_CALL_LOG" to "android.permission.READ_CALL_LOG",
        "WRITE_CALL_LOG" to "android.permission.WRITE_CALL_LOG",
        "CALL_PHONE" to "android.permission.CALL_PHONE",
        "READ_PHONE_STATE" to "android.permission.READ_PHONE_STATE",
        "READ_PHONE_NUMBERS" to "android.permission.READ_PHONE_NUMBERS",
        "ANSWER_PHONE_CALLS" to "android.permission.ANSWER_PHONE_CALLS",
        "READ_SMS" to "android.permission.READ_SMS",
        "SEND_SMS" to "android.permission.SEND_SMS",
        "RECEIVE_SMS" to "android.permission.RECEIVE_SMS",
        "RECEIVE_MMS" to "android.permission.RECEIVE_MMS",
        "BODY_SENSORS" to "android.permission.BODY_SENSORS",
        "ACTIVITY_RECOGNITION" to "android.permission.ACTIVITY_RECOGNITION",
        "READ_MEDIA_AUDIO" to "android.permission.READ_MEDIA_AUDIO",
        "READ_MEDIA_VIDEO" to "android.permission.READ_MEDIA_VIDEO",
        "READ_MEDIA_IMAGES" to "android.permission.READ_MEDIA_IMAGES",
        "BLUETOOTH_SCAN" to "android.permission.BLUETOOTH_SCAN",
        "BLUETOOTH_CONNECT" to "android.permission.BLUETOOTH_CONNECT",
        "BLUETOOTH_ADVERTISE" to "android.permission.BLUETOOTH_ADVERTISE",
        "NEARBY_WIFI_DEVICES" to "android.permission.NEARBY_WIFI_DEVICES",
    )
}
