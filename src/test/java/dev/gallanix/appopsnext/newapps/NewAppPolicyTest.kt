/*
 * Checks that the new-app policy template reaches a package the application learns of only after
 * the policy is on. The test writes a device input with one extra package and installs the other
 * user-0 packages into Robolectric's PackageManager. It then sets the template rules and runs one
 * periodic check, which records the installed packages as a baseline. Installing NEW and sending
 * ACTION_PACKAGE_ADDED should lead to the template's modes in the device state, polled for by
 * await, while a baseline package gets none. restoreSettings puts back the two settings the test
 * changed.
 */
package dev.gallanix.appopsnext.newapps

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import dev.gallanix.appopsnext.AppOpsNextApplication
import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.AppOpScope
import dev.gallanix.appopsnext.stubs.DeviceStandIn
import dev.gallanix.appopsnext.stubs.DeviceState
import dev.gallanix.appopsnext.stubs.ShizukuServerStandIn
import dev.gallanix.appopsnext.templates.NewAppPolicyTemplate
import dev.gallanix.appopsnext.templates.model.PermissionTemplateRule
import java.io.File
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The new-app policy over the device and Shizuku stand-ins: the sample input plus one package
 * the host's PackageManager learns of only after the policy is on.
 */
@RunWith(RobolectricTestRunner::class)
class NewAppPolicyTest {
    private val app: AppOpsNextApplication = ApplicationProvider.getApplicationContext()

    @Test
    fun aPackageInstalledAfterEnablingGetsThePolicyRules() {
        // The extra line gives NEW uid 10300 and INSTALLED for its time fields.
        val input = File.createTempFile("device", ".txt").apply {
            writeText(File("stubs/device/sample-state.txt").readText() + "package $NEW 10300 0 $INSTALLED $INSTALLED\n")
        }
        DeviceStandIn.load(input)
        // NEW is excluded here, so the host knows every other user-0 package before the baseline
        // and NEW only later.
        DeviceStandIn.state().packages.filter { it.name != NEW && 0 in it.users }.forEach(::install)
        ShizukuServerStandIn(app).install()
        runBlocking {
            // The template holds one rule for CAMERA (IGNORE) and one for RECORD_AUDIO (DENY),
            // both at package scope, which the await below checks for.
            app.permissionTemplateRepository.updateRules(NewAppPolicyTemplate.ID) {
                listOf(
                    PermissionTemplateRule("CAMERA", AppOpMode.IGNORE, AppOpScope.PACKAGE),
                    PermissionTemplateRule("RECORD_AUDIO", AppOpMode.DENY, AppOpScope.PACKAGE),
                )
            }
            // This is set back to true after the test.
            app.userSettingsRepository.setInstantNewAppRules(false)
            // DataStores outlive a test in this process: start from no baseline.
            NewAppPolicyStateRepository(app).reset()
            app.userSettingsRepository.setAutoApplyNewAppTemplate(true)
            // The first pass only records the installed packages as the baseline.
            app.newAppPolicyCoordinator.runPeriodicCheck()
        }

        // NEW enters the PackageManager before the broadcast, so it is already present when the
        // broadcast is handled.
        install(DeviceStandIn.state().packageByName(NEW)!!)
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$NEW")))

        await("rules applied") {
            val modes = DeviceStandIn.state().packageModes[10300 to NEW]
            modes?.get("CAMERA") == "ignore" && modes["RECORD_AUDIO"] == "deny"
        }
        // Packages of the baseline keep their modes.
        assertEquals(null, DeviceStandIn.state().packageModes[10124 to "com.example.notes"])
    }

    @After
    fun restoreSettings() = runBlocking {
        // These settings persist across tests in this process, so @After resets both even when the
        // test fails.
        app.userSettingsRepository.setAutoApplyNewAppTemplate(false)
        app.userSettingsRepository.setInstantNewAppRules(true)
    }

    /**
     * Registers pkg with its first-install time converted from local time to epoch millis, used as
     * both install and update time, and the uid it has for user 0.
     */
    private fun install(pkg: DeviceState.Package) {
        val millis = pkg.firstInstall.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        shadowOf(app.packageManager).installPackage(
            PackageInfo().apply {
                packageName = pkg.name
                firstInstallTime = millis
                lastUpdateTime = millis
                applicationInfo = ApplicationInfo().apply {
                    packageName = pkg.name
                    uid = pkg.uid(0)
                }
            },
        )
    }

    /** Runs the main looper (Shizuku's callbacks arrive there) until [condition] holds. */
    private fun await(what: String, condition: () -> Boolean) {
        // Gives up after 30 s with an IllegalStateException that names what was awaited.
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private companion object {
        const val NEW = "com.example.fresh"
        /**
         * An ISO local date-time, written into the input file for NEW's times.
         */
        const val INSTALLED = "2025-03-01T10:00:00"
    }
}
