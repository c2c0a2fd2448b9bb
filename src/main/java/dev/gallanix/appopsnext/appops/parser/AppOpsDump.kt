package dev.gallanix.appopsnext.appops.parser

object AppOpsDump {
    fun isHeader(line: String): Boolean {
        // Trimming first lets indented lines match, and dropping "Current " accepts both "Current
        // AppOps Service state:" and the bare form.
        val trimmed = line.trim().removePrefix("Current ")
        return trimmed == "AppOps Service state:"
    }
}
