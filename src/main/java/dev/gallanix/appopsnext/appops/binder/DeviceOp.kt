package dev.gallanix.appopsnext.appops.binder

/** An op known to the device: its code, shell name and public name. */
data class DeviceOp(val code: Int, val shellName: String, val publicName: String)
