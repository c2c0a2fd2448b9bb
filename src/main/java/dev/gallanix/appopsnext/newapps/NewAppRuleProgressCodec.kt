/*
 * Turns one new-app rule progress record into a single string and back. The record becomes 13
 * fields in a fixed order, each Base64-encoded and joined with '|'. The Base64 alphabet contains
 * no '|', so free text such as app labels cannot break the split. encode and decode rely on the
 * same field positions. decode returns null for anything it cannot parse.
 */
package dev.gallanix.appopsnext.newapps

import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.AppOpModeChangePhase
import dev.gallanix.appopsnext.appops.model.AppOpModeChangeResult
import dev.gallanix.appopsnext.appops.model.AppOpScope
import dev.gallanix.appopsnext.appops.model.AppOpsRestorationStatus
import dev.gallanix.appopsnext.batch.model.BatchOperationItemResult
import dev.gallanix.appopsnext.batch.model.BatchOperationTarget
import dev.gallanix.appopsnext.newapps.model.InstalledPackageFingerprint
import java.util.Base64

/**
 * Serializes [NewAppRuleProgress] as a `|`-separated list of Base64-encoded fields.
 */
object NewAppRuleProgressCodec {

    /**
     * Written as field 0 and checked by decode, so a string in any other format decodes to null
     * instead of being misread.
     */
    private const val SCHEMA_VERSION = "1"

    fun encode(record: NewAppRuleProgress): String {
        val target = record.item.target
        val result = record.item.result
        // When result is a Success or a Failure, exactly one of these two casts is non-null.
        val success = result as? AppOpModeChangeResult.Success
        val failure = result as? AppOpModeChangeResult.Failure
        // Slots 9 and 10 are shared: a success stores its original and applied modes, and a
        // failure stores its original and observed modes, which may be empty strings.
        return listOf(
            SCHEMA_VERSION,
            record.installation.firstInstallTimeMillis.toString(),
            target.packageName,
            target.appLabel,
            target.uid.toString(),
            target.stableOperationName,
            target.preferredScope.name,
            target.requestedMode.name,
            if (success != null) "success" else "failure",
            success?.originalMode?.name ?: failure?.originalMode?.name.orEmpty(),
            success?.appliedMode?.name ?: failure?.observedMode?.name.orEmpty(),
            failure?.phase?.name.orEmpty(),
            failure?.restorationStatus?.name.orEmpty(),
        ).joinToString("|") { Base64.getEncoder().encodeToString(it.toByteArray(Charsets.UTF_8)) }
    }

    /**
     * runCatching turns bad Base64, a wrong field count, an unparsable number and an unknown enum
     * name into a null result.
     */
    fun decode(value: String): NewAppRuleProgress? = runCatching {
        val parts = value.split('|').map { encoded ->
            String(Base64.getDecoder().decode(encoded), Charsets.UTF_8)
        }
        // A string split on '|' that does not yield exactly 13 parts is rejected, even if each
        // part decodes.
        require(parts.size == 13 && parts[0] == SCHEMA_VERSION)
        // The package name is stored only once, at index 2, and is used for both the fingerprint
        // and the target.
        val installation = InstalledPackageFingerprint(
            packageName = parts[2],
            firstInstallTimeMillis = parts[1].toLong(),
        )
        val target = BatchOperationTarget(
            packageName = parts[2],
            appLabel = parts[3],
            uid = parts[4].toInt(),
            stableOperationName = parts[5],
            preferredScope = AppOpScope.valueOf(parts[6]),
            requestedMode = AppOpMode.valueOf(parts[7]),
        )
        // Empty mode slots become null only for a failure. The failure phase and restoration
        // status must not be empty, because valueOf("") throws and the whole decode yields null.
        val outcome = when (parts[8]) {
            "success" -> AppOpModeChangeResult.Success(
                originalMode = AppOpMode.valueOf(parts[9]),
                appliedMode = AppOpMode.valueOf(parts[10]),
            )
            "failure" -> AppOpModeChangeResult.Failure(
                phase = AppOpModeChangePhase.valueOf(parts[11]),
                originalMode = parts[9].ifEmpty { null }?.let(AppOpMode::valueOf),
                observedMode = parts[10].ifEmpty { null }?.let(AppOpMode::valueOf),
                restorationStatus = AppOpsRestorationStatus.valueOf(parts[12]),
            )
            else -> error("Unknown outcome")
        }
        NewAppRuleProgress(installation, BatchOperationItemResult(target, outcome))
    }.getOrNull()
}
