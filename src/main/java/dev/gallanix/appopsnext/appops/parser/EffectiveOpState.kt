package dev.gallanix.appopsnext.appops.parser

import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.AppOpScope

/** The mode that applies to one app and where it comes from; [mode] is null for an unknown word. */
data class EffectiveOpState(
    val mode: AppOpMode?,
    val scope: AppOpScope,
    val rawMode: String,
)
