/*
 * Runs the adaptive scope executor for one batch target and operation. It passes the target's
 * package, uid, preferred scope and requested mode, plus callbacks that read, revoked-compat write
 * or apply the mode for whatever scope the executor chooses.
 */
package dev.gallanix.appopsnext.newapps

import dev.gallanix.appopsnext.appops.AppOpsRepository
import dev.gallanix.appopsnext.appops.RevokedCompatRetry
import dev.gallanix.appopsnext.appops.model.AppOpIdentifier
import dev.gallanix.appopsnext.batch.model.BatchOperationTarget

internal suspend fun NewAppPolicyCoordinator.runAdaptiveScopeExecutor(
    target: BatchOperationTarget,
    operation: AppOpIdentifier,
    writeTransaction: AppOpsRepository.WriteTransaction
) = target.run {
    adaptiveScopeExecutor.execute(
        packageName = packageName,
        uid = uid,
        preferredScope = preferredScope,
        requestedMode = requestedMode,
        readMode = { scope -> appOpsRepository.readMode(packageName, operation, scope) },
        applyRevokedCompat = RevokedCompatRetry(stableOperationName) { writeScope ->
            writeTransaction.applyRevokedCompat(
                packageName,
                uid,
                operation,
                writeScope,
                requestedMode
            )
        },
        applyMode = { writeScope ->
            writeTransaction.applyMode(packageName, operation, writeScope, requestedMode)
        }
    )
}
