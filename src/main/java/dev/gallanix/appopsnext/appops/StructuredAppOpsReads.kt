package dev.gallanix.appopsnext.appops

import android.content.pm.PackageManager
import dev.gallanix.appopsnext.appops.AppOpsReadCapability.OP_LIST
import dev.gallanix.appopsnext.appops.AppOpsReadCapability.OP_STATES
import dev.gallanix.appopsnext.appops.AppOpsReadCapability.PACKAGE_OPS
import dev.gallanix.appopsnext.appops.binder.BinderAppOpsReader
import dev.gallanix.appopsnext.appops.binder.DeviceOp
import dev.gallanix.appopsnext.appops.binder.PlatformOpNames
import dev.gallanix.appopsnext.appops.binder.StructuredOpsMapper
import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.AppOpNames
import dev.gallanix.appopsnext.appops.model.AppOpScope
import dev.gallanix.appopsnext.appops.model.PackageOpsSnapshot
import dev.gallanix.appopsnext.appops.parser.OpStates
import dev.gallanix.appopsnext.monitor.AppOpCodes
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Reads app ops through the structured binder reader, naming ops from the
 * device's own op table.
 *
 * Every read honours its capability flag except `force`d reads, which run
 * regardless and never change the flags. A reply the reader cannot map fails
 * like any other read.
 */
class StructuredAppOpsReads internal constructor(
    private val uidOf: (String) -> Int?,
    private val reader: BinderAppOpsReader,
    private val loadOpTable: () -> List<DeviceOp>?,
    private val onFailure: (AppOpsReadCapability, Throwable) -> Unit,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    constructor(
        packageManager: PackageManager,
        onFailure: (AppOpsReadCapability, Throwable) -> Unit,
    ) : this(
        uidOf = { packageName ->
            kotlin.runCatching {
                // getPackageUid throws for an unknown package; runCatching turns that into null,
                // so reads fail with "Unknown package".
                packageManager.getPackageUid(packageName, PackageManager.PackageInfoFlags.of(0))
            }.getOrNull()
        },
        reader = BinderAppOpsReader(),
        loadOpTable = PlatformOpNames::read,
        onFailure = onFailure,
    )

    private val mutableEnabled = MutableStateFlow<Set<AppOpsReadCapability>>(emptySet())
    val enabled: StateFlow<Set<AppOpsReadCapability>> = mutableEnabled.asStateFlow()

    // The device's op table, loaded on first use; both name maps derive from it.
    private val opTable: List<DeviceOp>? by lazy(loadOpTable)
    /**
     * associate keeps the last entry when a code or name repeats in the table.
     */
    private val nameByCode: Map<Int, String>? by lazy { opTable?.associate { it.code to it.shellName } }
    private val codeByName: Map<String, Int>? by lazy { opTable?.associate { it.shellName to it.code } }
    // The part of the table usable against the built-in op codes.
    private val listedOps: List<DeviceOp>? by lazy {
        opTable?.let { AppOpsReadComparison.usableOpTable(it, AppOpCodes.builtIn) }?.ops
    }

    /**
     * The given set replaces the previous one rather than adding to it.
     */
    fun enable(capabilities: Set<AppOpsReadCapability>) {
        mutableEnabled.value = capabilities
        // The device table is installed only while OP_LIST is enabled;
        // otherwise it is cleared.
        AppOpCodes.useDeviceTable(listedOps.takeIf { OP_LIST in capabilities })
    }

    /** The usable device table; null while OP_LIST is not enabled. */
    fun deviceOps(): List<DeviceOp>? = listedOps.takeIf { OP_LIST in mutableEnabled.value }

    /** The raw op table for probing, independent of the enabled capabilities. */
    internal fun opTableForProbe(): List<DeviceOp>? = opTable

    suspend fun packageOps(
        packageName: String,
        uid: Int?,
        userId: Int? = null,
        force: Boolean = false,
    ): PackageOpsSnapshot? = attempt(PACKAGE_OPS, force) {
        // An explicit uid is used as given, and userId then has no effect; userId only applies
        // when the uid has to be resolved.
        val owner = uid ?: uidFor(packageName, userId) ?: error("Unknown package $packageName")
        val names = nameByCode ?: error("Operation names are unavailable")
        val read = reader.session {
            val uidEntries = uidOps(owner)
            val packageEntries = opsForPackage(owner, packageName)
            StructuredOpsMapper.packageSnapshot(
                packageName = packageName,
                uidOps = uidEntries,
                packageOps = packageEntries,
                nameOf = names::get,
                nowMillis = clock(),
            )
        }
        read ?: error("Unnamed operation or mode in $packageName")
    }

    suspend fun mode(
        packageName: String,
        operationName: String,
        scope: AppOpScope,
        userId: Int? = null,
        force: Boolean = false,
    ): AppOpMode? = attempt(PACKAGE_OPS, force) {
        val uid = uidFor(packageName, userId) ?: error("Unknown package $packageName")
        val code = codeOf(operationName)
        val entries = reader.session {
            when (scope) {
                AppOpScope.UID -> uidOps(uid, intArrayOf(code))
                AppOpScope.PACKAGE -> opsForPackage(uid, packageName, intArrayOf(code))
            }
        }
        StructuredOpsMapper.mode(entries, code) ?: error("Unknown mode for $operationName")
    }

    suspend fun opStates(
        operationName: String,
        userId: Int,
        uids: Collection<Int>,
        force: Boolean = false,
    ): OpStates? = attempt(OP_STATES, force) {
        val code = codeOf(operationName)
        val read = reader.session {
            val packageEntries = packagesForOps(intArrayOf(code))
            // Each uid is queried only once, so repeated uids add no duplicate entries.
            val uidEntries = uids.distinct().flatMap { uid ->
                uidOps(uid, intArrayOf(code))
            }
            StructuredOpsMapper.opStates(
                code = code,
                userId = userId,
                packages = packageEntries,
                uidRecords = uidEntries,
            )
        }
        read ?: error("Unknown mode for $operationName")
    }

    /**
     * The uid of [packageName], moved into [userId]'s range when one is
     * given; a null userId keeps the resolved uid as it is.
     */
    private fun uidFor(packageName: String, userId: Int?): Int? =
        uidOf(packageName)?.let { base -> userId?.let { UserUids.forUser(it, base) } ?: base }

    /**
     * This throws inside attempt, so an unknown operation name on an unforced read disables the
     * capability just like a failed binder call.
     */
    private fun codeOf(operationName: String): Int = codeByName?.get(AppOpNames.shellName(operationName))
        ?: error("Unknown operation $operationName")

    /**
     * Runs [block] on the IO dispatcher when [capability] is enabled or the
     * read is forced. A failed unforced read disables [capability] and is
     * reported to [onFailure]; it then yields null.
     */
    private suspend fun <T> attempt(
        capability: AppOpsReadCapability,
        force: Boolean,
        block: () -> T,
    ): T? {
        // A disabled, unforced read runs nothing and returns null without reporting a failure.
        if (!force && capability !in enabled.value) return null
        // The block runs on the IO dispatcher, so the caller's thread does not block on binder
        // calls.
        return withContext(Dispatchers.IO) {
            try {
                block()
            } catch (failure: CancellationException) {
                // Cancellation is rethrown before the general catch, so a cancelled read neither
                // disables the capability nor reaches onFailure.
                throw failure
            } catch (failure: Throwable) {
                // Forced reads rethrow and leave the capability flags untouched.
                if (force || failure is VirtualMachineError) throw failure
                // The atomic update drops only this capability and keeps any set written
                // concurrently by enable.
                mutableEnabled.update { it - capability }
                onFailure(capability, failure)
                null
            }
        }
    }
}
