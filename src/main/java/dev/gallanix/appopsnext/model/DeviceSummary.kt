/*
 * Holds the device maker, model, Android release and API level as plain values.
 */
package dev.gallanix.appopsnext.model

data class DeviceSummary(
    val manufacturer: String,
    val model: String,
    val androidVersion: String,
    val apiLevel: Int,
)
