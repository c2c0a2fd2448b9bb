/*
 * A no-argument callback that forwards each invocation to the held MainActivity's
 * openBatterySettings.
 */
package dev.gallanix.appopsnext

internal class OpenBatterySettingsReference(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() = activity.openBatterySettings()
}
