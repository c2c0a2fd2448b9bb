package dev.gallanix.appopsnext.monitor

import dev.gallanix.appopsnext.appops.binder.DeviceOp

/**
 * Op codes and names. A built-in table of AppOpsManager's ops, replaced by the device's own table
 * once the read probe vouched for it ([useDeviceTable]).
 */
object AppOpCodes {
    private val BUILT_IN_OPS = listOf(
        DeviceOp(0, "COARSE_LOCATION", "android:coarse_location"),
        DeviceOp(1, "FINE_LOCATION", "android:fine_location"),
        DeviceOp(2, "GPS", "android:gps"),
        DeviceOp(3, "VIBRATE", "android:vibrate"),
        DeviceOp(4, "READ_CONTACTS", "android:read_contacts"),
        DeviceOp(5, "WRITE_CONTACTS", "android:write_contacts"),
        DeviceOp(6, "READ_CALL_LOG", "android:read_call_log"),
        DeviceOp(7, "WRITE_CALL_LOG", "android:write_call_log"),
        DeviceOp(8, "READ_CALENDAR", "android:read_calendar"),
        DeviceOp(9, "WRITE_CALENDAR", "android:write_calendar"),
        DeviceOp(10, "WIFI_SCAN", "android:wifi_scan"),
        DeviceOp(11, "POST_NOTIFICATION", "android:post_notification"),
        DeviceOp(12, "NEIGHBORING_CELLS", "android:neighboring_cells"),
        DeviceOp(13, "CALL_PHONE", "android:call_phone"),
        DeviceOp(14, "READ_SMS", "android:read_sms"),
        DeviceOp(15, "WRITE_SMS", "android:write_sms"),
        DeviceOp(16, "RECEIVE_SMS", "android:receive_sms"),
        DeviceOp(17, "RECEIVE_EMERGECY_SMS", "android:receive_emergency_broadcast"),
        DeviceOp(18, "RECEIVE_MMS", "android:receive_mms"),
        DeviceOp(19, "RECEIVE_WAP_PUSH", "android:receive_wap_push"),
        DeviceOp(20, "SEND_SMS", "android:send_sms"),
        DeviceOp(21, "READ_ICC_SMS", "android:read_icc_sms"),
        DeviceOp(22, "WRITE_ICC_SMS", "android:write_icc_sms"),
        DeviceOp(23, "WRITE_SETTINGS", "android:write_settings"),
        DeviceOp(24, "SYSTEM_ALERT_WINDOW", "android:system_alert_window"),
        DeviceOp(25, "ACCESS_NOTIFICATIONS", "android:access_notifications"),
        DeviceOp(26, "CAMERA", "android:camera"),
        DeviceOp(27, "RECORD_AUDIO", "android:record_audio"),
        DeviceOp(28, "PLAY_AUDIO", "android:play_audio"),
        DeviceOp(29, "READ_CLIPBOARD", "android:read_clipboard"),
        DeviceOp(30, "WRITE_CLIPBOARD", "android:write_clipboard"),
        DeviceOp(31, "TAKE_MEDIA_BUTTONS", "android:take_media_buttons"),
        DeviceOp(32, "TAKE_AUDIO_FOCUS", "android:take_audio_focus"),
        DeviceOp(33, "AUDIO_MASTER_VOLUME", "android:audio_master_volume"),
        DeviceOp(34, "AUDIO_VOICE_VOLUME", "android:audio_voice_volume"),
        DeviceOp(35, "AUDIO_RING_VOLUME", "android:audio_ring_volume"),
        DeviceOp(36, "AUDIO_MEDIA_VOLUME", "android:audio_media_volume"),
        DeviceOp(37, "AUDIO_ALARM_VOLUME", "android:audio_alarm_volume"),
        DeviceOp(38, "AUDIO_NOTIFICATION_VOLUME", "android:audio_notification_volume"),
        DeviceOp(39, "AUDIO_BLUETOOTH_VOLUME", "android:audio_bluetooth_volume"),
        DeviceOp(40, "WAKE_LOCK", "android:wake_lock"),
        DeviceOp(41, "MONITOR_LOCATION", "android:monitor_location"),
        DeviceOp(42, "MONITOR_HIGH_POWER_LOCATION", "android:monitor_location_high_power"),
        DeviceOp(43, "GET_USAGE_STATS", "android:get_usage_stats"),
        DeviceOp(44, "MUTE_MICROPHONE", "android:mute_microphone"),
        DeviceOp(45, "TOAST_WINDOW", "android:toast_window"),
        DeviceOp(46, "PROJECT_MEDIA", "android:project_media"),
        DeviceOp(47, "ACTIVATE_VPN", "android:activate_vpn"),
        DeviceOp(48, "WRITE_WALLPAPER", "android:write_wallpaper"),
        DeviceOp(49, "ASSIST_STRUCTURE", "android:assist_structure"),
        DeviceOp(50, "ASSIST_SCREENSHOT", "android:assist_screenshot"),
        DeviceOp(51, "READ_PHONE_STATE", "android:read_phone_state"),
        DeviceOp(52, "ADD_VOICEMAIL", "android:add_voicemail"),
        DeviceOp(53, "USE_SIP", "android:use_sip"),
        DeviceOp(54, "PROCESS_OUTGOING_CALLS", "android:process_outgoing_calls"),
        DeviceOp(55, "USE_FINGERPRINT", "android:use_fingerprint"),
        DeviceOp(56, "BODY_SENSORS", "android:body_sensors"),
        DeviceOp(57, "READ_CELL_BROADCASTS", "android:read_cell_broadcasts"),
        DeviceOp(58, "MOCK_LOCATION", "android:mock_location"),
        DeviceOp(59, "READ_EXTERNAL_STORAGE", "android:read_external_storage"),
        DeviceOp(60, "WRITE_EXTERNAL_STORAGE", "android:write_external_storage"),
        DeviceOp(61, "TURN_SCREEN_ON", "android:turn_screen_on"),
        DeviceOp(62, "GET_ACCOUNTS", "android:get_accounts"),
        DeviceOp(63, "RUN_IN_BACKGROUND", "android:run_in_background"),
        DeviceOp(64, "AUDIO_ACCESSIBILITY_VOLUME", "android:audio_accessibility_volume"),
        DeviceOp(65, "READ_PHONE_NUMBERS", "android:read_phone_numbers"),
        DeviceOp(66, "REQUEST_INSTALL_PACKAGES", "android:request_install_packages"),
        DeviceOp(67, "PICTURE_IN_PICTURE", "android:picture_in_picture"),
        DeviceOp(68, "INSTANT_APP_START_FOREGROUND", "android:instant_app_start_foreground"),
        DeviceOp(69, "ANSWER_PHONE_CALLS", "android:answer_phone_calls"),
        DeviceOp(70, "RUN_ANY_IN_BACKGROUND", "android:run_any_in_background"),
        DeviceOp(71, "CHANGE_WIFI_STATE", "android:change_wifi_state"),
        DeviceOp(72, "REQUEST_DELETE_PACKAGES", "android:request_delete_packages"),
        DeviceOp(73, "BIND_ACCESSIBILITY_SERVICE", "android:bind_accessibility_service"),
        DeviceOp(74, "ACCEPT_HANDOVER", "android:accept_handover"),
        DeviceOp(75, "MANAGE_IPSEC_TUNNELS", "android:manage_ipsec_tunnels"),
        DeviceOp(76, "START_FOREGROUND", "android:start_foreground"),
        DeviceOp(77, "BLUETOOTH_SCAN", "android:bluetooth_scan"),
        DeviceOp(78, "USE_BIOMETRIC", "android:use_biometric"),
        DeviceOp(79, "ACTIVITY_RECOGNITION", "android:activity_recognition"),
        DeviceOp(80, "SMS_FINANCIAL_TRANSACTIONS", "android:sms_financial_transactions"),
        DeviceOp(81, "READ_MEDIA_AUDIO", "android:read_media_audio"),
        DeviceOp(82, "WRITE_MEDIA_AUDIO", "android:write_media_audio"),
        DeviceOp(83, "READ_MEDIA_VIDEO", "android:read_media_video"),
        DeviceOp(84, "WRITE_MEDIA_VIDEO", "android:write_media_video"),
        DeviceOp(85, "READ_MEDIA_IMAGES", "android:read_media_images"),
        DeviceOp(86, "WRITE_MEDIA_IMAGES", "android:write_media_images"),
        DeviceOp(87, "LEGACY_STORAGE", "android:legacy_storage"),
        DeviceOp(88, "ACCESS_ACCESSIBILITY", "android:access_accessibility"),
        DeviceOp(89, "READ_DEVICE_IDENTIFIERS", "android:read_device_identifiers"),
        DeviceOp(90, "ACCESS_MEDIA_LOCATION", "android:access_media_location"),
        DeviceOp(91, "QUERY_ALL_PACKAGES", "android:query_all_packages"),
        DeviceOp(92, "MANAGE_EXTERNAL_STORAGE", "android:manage_external_storage"),
        DeviceOp(93, "INTERACT_ACROSS_PROFILES", "android:interact_across_profiles"),
        DeviceOp(94, "ACTIVATE_PLATFORM_VPN", "android:activate_platform_vpn"),
        DeviceOp(95, "LOADER_USAGE_STATS", "android:loader_usage_stats"),
        DeviceOp(97, "AUTO_REVOKE_PERMISSIONS_IF_UNUSED", "android:auto_revoke_permissions_if_unused"),
        DeviceOp(98, "AUTO_REVOKE_MANAGED_BY_INSTALLER", "android:auto_revoke_managed_by_installer"),
        DeviceOp(99, "NO_ISOLATED_STORAGE", "android:no_isolated_storage"),
        DeviceOp(100, "PHONE_CALL_MICROPHONE", "android:phone_call_microphone"),
        DeviceOp(101, "PHONE_CALL_CAMERA", "android:phone_call_camera"),
        DeviceOp(102, "RECORD_AUDIO_HOTWORD", "android:record_audio_hotword"),
        DeviceOp(103, "MANAGE_ONGOING_CALLS", "android:manage_ongoing_calls"),
        DeviceOp(104, "MANAGE_CREDENTIALS", "android:manage_credentials"),
        DeviceOp(105, "USE_ICC_AUTH_WITH_DEVICE_IDENTIFIER", "android:use_icc_auth_with_device_identifier"),
        DeviceOp(106, "RECORD_AUDIO_OUTPUT", "android:record_audio_output"),
        DeviceOp(107, "SCHEDULE_EXACT_ALARM", "android:schedule_exact_alarm"),
        DeviceOp(108, "FINE_LOCATION_SOURCE", "android:fine_location_source"),
        DeviceOp(109, "COARSE_LOCATION_SOURCE", "android:coarse_location_source"),
        DeviceOp(110, "MANAGE_MEDIA", "android:manage_media"),
        DeviceOp(111, "BLUETOOTH_CONNECT", "android:bluetooth_connect"),
        DeviceOp(112, "UWB_RANGING", "android:uwb_ranging"),
        DeviceOp(113, "ACTIVITY_RECOGNITION_SOURCE", "android:activity_recognition_source"),
        DeviceOp(114, "BLUETOOTH_ADVERTISE", "android:bluetooth_advertise"),
        DeviceOp(115, "RECORD_INCOMING_PHONE_AUDIO", "android:record_incoming_phone_audio"),
        DeviceOp(116, "NEARBY_WIFI_DEVICES", "android:nearby_wifi_devices"),
        DeviceOp(117, "ESTABLISH_VPN_SERVICE", "android:establish_vpn_service"),
        DeviceOp(118, "ESTABLISH_VPN_MANAGER", "android:establish_vpn_manager"),
        DeviceOp(119, "ACCESS_RESTRICTED_SETTINGS", "android:access_restricted_settings"),
        DeviceOp(120, "RECEIVE_AMBIENT_TRIGGER_AUDIO", "android:receive_ambient_trigger_audio"),
        DeviceOp(121, "RECEIVE_EXPLICIT_USER_INTERACTION_AUDIO", "android:receive_explicit_user_interaction_audio"),
        DeviceOp(122, "RUN_USER_INITIATED_JOBS", "android:run_user_initiated_jobs"),
        DeviceOp(123, "READ_MEDIA_VISUAL_USER_SELECTED", "android:read_media_visual_user_selected"),
        DeviceOp(124, "SYSTEM_EXEMPT_FROM_SUSPENSION", "android:system_exempt_from_suspension"),
        DeviceOp(125, "SYSTEM_EXEMPT_FROM_DISMISSIBLE_NOTIFICATIONS", "android:system_exempt_from_dismissible_notifications"),
        DeviceOp(126, "READ_WRITE_HEALTH_DATA", "android:read_write_health_data"),
        DeviceOp(127, "FOREGROUND_SERVICE_SPECIAL_USE", "android:foreground_service_special_use"),
        DeviceOp(128, "SYSTEM_EXEMPT_FROM_POWER_RESTRICTIONS", "android:system_exempt_from_power_restrictions"),
        DeviceOp(129, "SYSTEM_EXEMPT_FROM_HIBERNATION", "android:system_exempt_from_hibernation"),
        DeviceOp(130, "SYSTEM_EXEMPT_FROM_ACTIVITY_BG_START_RESTRICTION", "android:system_exempt_from_activity_bg_start_restriction"),
        DeviceOp(131, "CAPTURE_CONSENTLESS_BUGREPORT_ON_USERDEBUG_BUILD", "android:capture_consentless_bugreport_on_userdebug_build"),
        DeviceOp(132, "BODY_SENSORS_WRIST_TEMPERATURE", "android:body_sensors_wrist_temperature"),
        DeviceOp(133, "USE_FULL_SCREEN_INTENT", "android:use_full_screen_intent"),
        DeviceOp(134, "CAMERA_SANDBOXED", "android:camera_sandboxed"),
        DeviceOp(135, "RECORD_AUDIO_SANDBOXED", "android:record_audio_sandboxed"),
        DeviceOp(136, "RECEIVE_SANDBOX_TRIGGER_AUDIO", "android:receive_sandbox_trigger_audio"),
    )

    /** Op code to public name ("android:camera"). */
    val builtIn: Map<Int, String> = BUILT_IN_OPS.associate { it.code to it.publicName }

    @Volatile
    private var deviceOps: List<DeviceOp>? = null

    /** Installs the device's op table; null goes back to the built-in one. */
    fun useDeviceTable(ops: List<DeviceOp>?) {
        deviceOps = ops
    }

    /** The code of a shell name ("CAMERA"), null when unknown. */
    fun code(shellName: String): Int? = (deviceOps ?: BUILT_IN_OPS).firstOrNull { it.shellName == shellName }?.code

    /** The shell name of an op code, null when unknown. */
    fun shellName(code: Int): String? = (deviceOps ?: BUILT_IN_OPS).firstOrNull { it.code == code }?.shellName

    /** The shell name ("CAMERA") of a public name ("android:camera"), null when unknown. */
    fun shellNameOfPublic(publicName: String): String? =
        (deviceOps ?: BUILT_IN_OPS).firstOrNull { it.publicName == publicName }?.shellName
}
