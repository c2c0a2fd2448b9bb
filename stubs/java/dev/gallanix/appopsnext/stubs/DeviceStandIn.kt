// Helper for tests and the README start (test class path only): lays a device stand-in input
// into the state file the stand-in shell commands read (APPOPS_DEVICE_STATE) and reads it back.
package dev.gallanix.appopsnext.stubs

import java.io.File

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
}
