package dev.gallanix.appopsnext.presentation.app_detail

import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.AppOpModeChangePhase
import dev.gallanix.appopsnext.appops.model.AppOpModeChangeResult
import dev.gallanix.appopsnext.appops.model.AppOpNames

/** Whether a failed change has an alternative worth offering. */
object ModeChangeAlternativePolicy {
    /** Ops whose platform permission knows a "while in use" grant, so FOREGROUND can hold. */
    private val FOREGROUND_CAPABLE = setOf("CAMERA", "RECORD_AUDIO", "FINE_LOCATION", "COARSE_LOCATION")

    /**
     * True when the system did not keep ALLOW (the change failed on verification) for an op that
     * can be allowed in the foreground instead.
     */
    fun canTryForeground(request: AppOpModeChangeRequest, result: AppOpModeChangeResult.Failure): Boolean =
        request.requestedMode == AppOpMode.ALLOW &&
            result.phase == AppOpModeChangePhase.VERIFY_REQUESTED &&
            AppOpNames.shellName(request.operationName) in FOREGROUND_CAPABLE
}
