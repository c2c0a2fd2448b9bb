// Helper for tests and the README start (test class path only): lays a device stand-in input
// into the state file the stand-in shell commands read (APPOPS_DEVICE_STATE) and reads it back.
package dev.gallanix.appopsnext.stubs

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import java.io.File
import java.time.ZoneId
import org.robolectric.Shadows.shadowOf

object DeviceStandIn {
    val stateFile: File
        get() = File(System.getenv("APPOPS_DEVICE_STATE") ?: error("APPOPS_DEVICE_STATE is not set"))

    /** Replaces the device state with [input] (the sample input when null). */
    fun load(input: File? = null) {
        val source = input ?: File(System.getProperty("user.dir"), "stubs/device/sample-state.txt")
        stateFile.parentFile?.mkdirs()
        stateFile.writeText(source.readText())
    }

    fun state(): DeviceState = DeviceState.parse(stateFile.readText())

    /** The host's part: installs user 0's packages of the state in Robolectric's PackageManager. */
    fun installPackages(context: Context) {
        val packageManager = shadowOf(context.packageManager)
        val packages = state().packages.filter { 0 in it.users }
        packages.forEach { pkg ->
            packageManager.installPackage(
                PackageInfo().apply {
                    packageName = pkg.name
                    firstInstallTime = pkg.firstInstall.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                    lastUpdateTime = pkg.lastUpdate.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                    applicationInfo = ApplicationInfo().apply {
                        packageName = pkg.name
                        uid = pkg.uid(0)
                        if (pkg.system) flags = ApplicationInfo.FLAG_SYSTEM
                    }
                },
            )
        }
        packages.groupBy { it.uid(0) }.forEach { (uid, pkgs) ->
            packageManager.setPackagesForUid(uid, *pkgs.map { it.name }.toTypedArray())
        }
    }
}
