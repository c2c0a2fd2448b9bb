package dev.gallanix.appopsnext.presentation.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.appops.model.AppOpNames

/**
 * Leading icon of an app-op row, chosen by what the op guards; ops with no icon of their own get a
 * shield.
 */
@Composable
fun PermissionEntryIcon(operationName: String) {
    Icon(
        painter = painterResource(permissionIcon(AppOpNames.shellName(operationName))),
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@DrawableRes
private fun permissionIcon(shellName: String): Int = when (shellName) {
    "CAMERA" -> R.drawable.ic_permission_camera
    "RECORD_AUDIO" -> R.drawable.ic_permission_microphone
    "FINE_LOCATION", "COARSE_LOCATION", "MONITOR_LOCATION", "MONITOR_HIGH_POWER_LOCATION",
    "MOCK_LOCATION" -> R.drawable.ic_permission_location
    "ACCESS_MEDIA_LOCATION" -> R.drawable.ic_ph_map_pin_area
    "READ_CLIPBOARD", "WRITE_CLIPBOARD" -> R.drawable.ic_permission_clipboard
    "READ_CONTACTS", "WRITE_CONTACTS" -> R.drawable.ic_ph_address_book
    "GET_ACCOUNTS" -> R.drawable.ic_ph_user_circle
    "READ_CALENDAR", "WRITE_CALENDAR" -> R.drawable.ic_ph_calendar_blank
    "READ_CALL_LOG", "WRITE_CALL_LOG" -> R.drawable.ic_ph_phone_list
    "CALL_PHONE", "PROCESS_OUTGOING_CALLS" -> R.drawable.ic_ph_phone_outgoing
    "ANSWER_PHONE_CALLS" -> R.drawable.ic_ph_phone_incoming
    "READ_PHONE_STATE", "READ_PHONE_NUMBERS", "USE_SIP", "ADD_VOICEMAIL" -> R.drawable.ic_ph_phone
    "READ_SMS", "WRITE_SMS", "SEND_SMS", "RECEIVE_SMS", "RECEIVE_MMS", "RECEIVE_WAP_PUSH",
    "READ_CELL_BROADCASTS" -> R.drawable.ic_ph_chat_text
    "POST_NOTIFICATION", "ACCESS_NOTIFICATIONS" -> R.drawable.ic_ph_bell
    "BODY_SENSORS" -> R.drawable.ic_ph_heartbeat
    "ACTIVITY_RECOGNITION" -> R.drawable.ic_ph_person_simple_walk
    "READ_MEDIA_AUDIO", "PLAY_AUDIO", "TAKE_AUDIO_FOCUS" -> R.drawable.ic_ph_music_notes
    "READ_MEDIA_VIDEO" -> R.drawable.ic_ph_film_strip
    "READ_MEDIA_IMAGES", "READ_MEDIA_VISUAL_USER_SELECTED" -> R.drawable.ic_ph_images
    "READ_EXTERNAL_STORAGE", "WRITE_EXTERNAL_STORAGE", "MANAGE_EXTERNAL_STORAGE",
    "LEGACY_STORAGE" -> R.drawable.ic_ph_folder_simple
    "BLUETOOTH_SCAN", "BLUETOOTH_ADVERTISE" -> R.drawable.ic_ph_bluetooth
    "BLUETOOTH_CONNECT" -> R.drawable.ic_ph_bluetooth_connected
    "NEARBY_WIFI_DEVICES", "WIFI_SCAN", "CHANGE_WIFI_STATE" -> R.drawable.ic_ph_wifi_high
    "SYSTEM_ALERT_WINDOW", "TOAST_WINDOW" -> R.drawable.ic_ph_app_window
    "PICTURE_IN_PICTURE" -> R.drawable.ic_ph_picture_in_picture
    "SCHEDULE_EXACT_ALARM" -> R.drawable.ic_ph_alarm
    "VIBRATE" -> R.drawable.ic_ph_vibrate
    "GET_USAGE_STATS" -> R.drawable.ic_ph_chart_bar
    "RUN_IN_BACKGROUND", "RUN_ANY_IN_BACKGROUND", "START_FOREGROUND",
    "WAKE_LOCK" -> R.drawable.ic_ph_cpu
    "REQUEST_INSTALL_PACKAGES", "REQUEST_DELETE_PACKAGES" -> R.drawable.ic_ph_package
    "PROJECT_MEDIA" -> R.drawable.ic_ph_broadcast
    "ACTIVATE_VPN", "ACTIVATE_PLATFORM_VPN" -> R.drawable.ic_ph_network
    "WRITE_SETTINGS" -> R.drawable.ic_ph_gear
    "USE_BIOMETRIC", "USE_FINGERPRINT" -> R.drawable.ic_ph_lock_key
    else -> R.drawable.ic_ph_shield
}
