/*
 * Builds and posts Guard's notifications and keeps two user switches for event alerts.
 * notifyEvents turns a batch of GuardEvent values into one summary alert whose lines come from
 * describe, which resolves app labels, operation labels and mode labels. watchingNotification
 * builds the ongoing status notification with a rule count and leaves posting to the caller. Both
 * create the two channels before building and share one content intent that opens MainActivity
 * with EXTRA_OPEN_GUARD set. The switches are stored in SharedPreferences and mirrored in Compose
 * state.
 */
package dev.gallanix.appopsnext.guard

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.runtime.mutableStateOf
import dev.gallanix.appopsnext.MainActivity
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.AppOpNames
import dev.gallanix.appopsnext.monitor.MonitorStatusIcon
import dev.gallanix.appopsnext.presentation.app_detail.AppOpDisplayCatalog

/**
 * Notifications for Guard: an alert summarizing events and the ongoing watching status.
 */
class GuardNotifier(private val context: Context) {
    /**
     * The non-null assertion makes construction throw if the NotificationManager service is
     * unavailable.
     */
    private val notificationManager = context.getSystemService(NotificationManager::class.java)!!
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    // Snapshot state, so a screen showing the switches recomposes when they change.
    private val notifications = mutableStateOf(preferences.getBoolean(KEY_NOTIFICATIONS, true))
    /**
     * Icon numbers are off by default, while alerts default to on.
     */
    private val iconNotifications = mutableStateOf(preferences.getBoolean(KEY_ICON_NOTIFICATIONS, false))

    /** Whether event alerts are posted at all. */
    val notificationsEnabled: Boolean get() = notifications.value

    /** Whether an alert's small icon carries the number of events it reports. */
    val iconNotificationsEnabled: Boolean get() = iconNotifications.value

    /**
     * Saves the preference with apply, which writes asynchronously, then updates the state so
     * observers see the new value at once.
     */
    fun setNotificationsEnabled(enabled: Boolean) {
        preferences.edit().putBoolean(KEY_NOTIFICATIONS, enabled).apply()
        notifications.value = enabled
    }

    fun setIconNotificationsEnabled(enabled: Boolean) {
        preferences.edit().putBoolean(KEY_ICON_NOTIFICATIONS, enabled).apply()
        iconNotifications.value = enabled
    }

    fun notifyEvents(events: List<GuardEvent>) {
        // With no events, alerts switched off or no POST_NOTIFICATIONS grant, nothing is built or
        // posted.
        if (events.isEmpty() || !notificationsEnabled || !canPost()) return
        // Channels are created on every post; creating a channel that already exists updates its
        // name instead of failing.
        createChannels()
        val lines = events.map(::describe)
        // The title is a plural keyed on the event count, with the count as its argument; three
        // events pick the plural form and show 3.
        val title = context.resources.getQuantityString(
            R.plurals.guard_notification_title,
            events.size,
            events.size,
        )
        val builder = Notification.Builder(context, CHANNEL_EVENTS)
        // With icon numbers on, MonitorStatusIcon draws the small icon from the event count, for
        // example 4 for four events.
        if (iconNotificationsEnabled) {
            builder.setSmallIcon(MonitorStatusIcon.create(context, events.size))
        } else {
            builder.setSmallIcon(R.drawable.ic_notification_monitor)
        }
        // The collapsed text shows only the first event, and the inbox style lists at most
        // MAX_LINES, so of 9 events only the first 6 appear while the title still counts 9.
        val notification = builder
            .setContentTitle(title)
            .setContentText(lines.first())
            .setStyle(Notification.InboxStyle().also { style -> lines.take(MAX_LINES).forEach(style::addLine) })
            .setContentIntent(openGuardScreen())
            .setCategory(Notification.CATEGORY_STATUS)
            .setAutoCancel(true)
            .build()
        // A fixed id means each new batch replaces the previous alert instead of adding another.
        notificationManager.notify(NOTIFICATION_EVENTS, notification)
    }

    /**
     * Unlike notifyEvents, this checks neither the permission nor the switch; it only returns the
     * notification.
     */
    fun watchingNotification(ruleCount: Int): Notification {
        createChannels()
        return Notification.Builder(context, CHANNEL_STATUS)
            .setSmallIcon(R.drawable.ic_notification_monitor)
            .setContentTitle(context.getString(R.string.guard_service_title))
            .setContentText(
                context.resources.getQuantityString(
                    R.plurals.guard_service_text,
                    ruleCount,
                    ruleCount,
                ),
            )
            .setContentIntent(openGuardScreen())
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()
    }

    /**
     * Fills the template for the event's kind with the app label, operation label, observed mode
     * label and expected mode label as format arguments one to four.
     */
    fun describe(event: GuardEvent): String {
        val application = appLabel(event.packageName)
        val operation = operationLabel(event.stableOperationName)
        val template = when (event.kind) {
            GuardEventKind.DRIFT -> R.string.guard_event_drift
            GuardEventKind.RESTORED -> R.string.guard_event_restored
            GuardEventKind.RESTORE_FAILED -> R.string.guard_event_restore_failed
            GuardEventKind.RESTORE_LIMIT -> R.string.guard_event_restore_limit
        }
        return context.getString(
            template,
            application,
            operation,
            context.getString(modeLabelRes(event.observedMode)),
            context.getString(modeLabelRes(event.expectedMode)),
        )
    }

    fun appLabel(packageName: String): String {
        // Falls back to the package name when the package is not installed or the lookup throws.
        return runCatching {
            val app = context.packageManager.getApplicationInfo(
                packageName,
                PackageManager.ApplicationInfoFlags.of(0L),
            )
            context.packageManager.getApplicationLabel(app).toString()
        }.getOrDefault(packageName)
    }

    /**
     * Maps the stable name to its shell name, then uses the catalog's string resource if there is
     * one, and otherwise the shell name itself.
     */
    fun operationLabel(stableOperationName: String): String {
        val shellName = AppOpNames.shellName(stableOperationName)
        return AppOpDisplayCatalog.labelResOf(shellName)?.let(context::getString) ?: shellName
    }

    private fun canPost(): Boolean =
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    private fun openGuardScreen(): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
            .putExtra(EXTRA_OPEN_GUARD, true)
            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Both notifications use request code NOTIFICATION_EVENTS and so share one PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes its extras, and FLAG_IMMUTABLE stops the receiver from
        // filling in the intent.
        return PendingIntent.getActivity(
            context,
            NOTIFICATION_EVENTS,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun createChannels() {
        val events = NotificationChannel(
            CHANNEL_EVENTS,
            context.getString(R.string.guard_channel_events),
            NotificationManager.IMPORTANCE_DEFAULT,
        )
        // Minimum importance keeps the ongoing status notification silent and out of the status
        // bar.
        val status = NotificationChannel(
            CHANNEL_STATUS,
            context.getString(R.string.guard_channel_status),
            NotificationManager.IMPORTANCE_MIN,
        )
        notificationManager.createNotificationChannels(listOf(events, status))
    }

    companion object {
        private const val CHANNEL_EVENTS = "guard_events"
        private const val CHANNEL_STATUS = "guard_status"
        private const val NOTIFICATION_EVENTS = 4_020
        const val NOTIFICATION_STATUS = 4_021
        const val EXTRA_OPEN_GUARD = "open_guard"
        private const val PREFERENCES = "guard_notifier"
        private const val KEY_NOTIFICATIONS = "notifications"
        private const val KEY_ICON_NOTIFICATIONS = "icon_notifications"
        private const val MAX_LINES = 6

        /**
         * The when covers every mode without an else, so adding an AppOpMode value fails to
         * compile until it is mapped here.
         */
        fun modeLabelRes(mode: AppOpMode): Int = when (mode) {
            AppOpMode.ALLOW -> R.string.app_op_mode_allow
            AppOpMode.IGNORE -> R.string.app_op_mode_ignore
            AppOpMode.DENY -> R.string.app_op_mode_deny
            AppOpMode.DEFAULT -> R.string.app_op_mode_default
            AppOpMode.FOREGROUND -> R.string.app_op_mode_foreground
        }
    }
}
