/*
 * Keeps two state flows, one for Shizuku's own readiness and one for the privileged backend
 * connection. Every PrivilegedAppOpsGateway call goes through call, which connects on demand.
 * Shizuku listeners registered in init either trigger retry or drop the connection.
 * ensureConnected first refreshes the Shizuku state, then, under a mutex, reuses a live connection
 * or runs connect, which tries the native daemon before binding the user service. The user-service
 * binder arrives asynchronously through a ServiceConnection and is handed to the waiting connect
 * through a CompletableDeferred.
 */
package dev.gallanix.appopsnext.shizuku

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.IBinder
import dev.gallanix.appopsnext.appops.PrivilegedAppOpsGateway
import dev.gallanix.appopsnext.appops.PrivilegedBackendUnavailableException
import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.ShellCommandResult
import dev.gallanix.appopsnext.nativebackend.NativeDaemonGateway
import dev.gallanix.appopsnext.shizuku.model.PrivilegedBackendType
import dev.gallanix.appopsnext.shizuku.model.PrivilegedServiceInfo
import dev.gallanix.appopsnext.shizuku.model.PrivilegedServiceState
import dev.gallanix.appopsnext.shizuku.model.ShizukuState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import rikka.shizuku.Shizuku

/**
 * Connects to the privileged side once Shizuku is running and granted: the native daemon when it
 * answers, else the Shizuku user service [PrivilegedAppOpsService]. Runs the privileged commands
 * on whichever is connected.
 */
class PrivilegedServiceClient(
    private val context: Context,
    private val scope: CoroutineScope,
    private val daemon: NativeDaemonGateway = NativeDaemonGateway(),
) : PrivilegedAppOpsGateway {
    /**
     * Moves Disconnected → Connecting(daemon) → Connected, or on to Connecting(user service) and
     * then Connected or Failure; dropConnection returns a Connected state to Disconnected.
     */
    private val mutableState = MutableStateFlow<PrivilegedServiceState>(PrivilegedServiceState.Disconnected)
    val state: StateFlow<PrivilegedServiceState> = mutableState.asStateFlow()

    private val mutableShizukuState = MutableStateFlow<ShizukuState>(ShizukuState.Checking)
    val shizukuState: StateFlow<ShizukuState> = mutableShizukuState.asStateFlow()

    /**
     * Serialises connect so concurrent callers, such as listener retries and command calls, do not
     * bind twice; a waiter that gets the lock after a connect sees Connected and returns.
     */
    private val connectMutex = Mutex()

    /**
     * Assigned only once the user service has answered its identity calls, and cleared by
     * dropConnection. It is volatile because binder callbacks and coroutines on other threads read
     * and clear it.
     */
    @Volatile
    private var service: IPrivilegedAppOpsService? = null

    /**
     * Names PrivilegedAppOpsService as the component that Shizuku starts, in a process with the
     * PROCESS_SUFFIX name suffix.
     */
    private val args = Shizuku.UserServiceArgs(
        ComponentName(context.packageName, PrivilegedAppOpsService::class.java.name),
    )
        .processNameSuffix(PROCESS_SUFFIX)
        .debuggable(false)
        .version(SERVICE_VERSION)

    /**
     * The deferred of the bind in progress. A callback when none is pending is dropped by the safe
     * call, and a second complete on an already completed deferred has no effect.
     */
    @Volatile
    private var pendingBinder: CompletableDeferred<IBinder?>? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder?) {
            // A null binder completes the deferred with null, which bindUserService reports as
            // EMPTY_BINDER instead of a timeout.
            pendingBinder?.complete(binder)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            dropConnection()
        }
    }

    /**
     * Registered as sticky, so it also fires for a binder that Shizuku received before this client
     * existed.
     */
    private val binderReceived = Shizuku.OnBinderReceivedListener { retry() }
    private val binderDead = Shizuku.OnBinderDeadListener {
        dropConnection()
        mutableShizukuState.value = ShizukuState.NotRunning
    }
    /**
     * Any answer to this client's request code triggers retry, which reads grant or denial again
     * through refreshShizukuState instead of from the result argument.
     */
    private val permissionResult = Shizuku.OnRequestPermissionResultListener { requestCode, _ ->
        if (requestCode == PERMISSION_REQUEST_CODE) retry()
    }

    init {
        Shizuku.addBinderReceivedListenerSticky(binderReceived)
        Shizuku.addBinderDeadListener(binderDead)
        Shizuku.addRequestPermissionResultListener(permissionResult)
        // The sticky listener fires at once only when a binder is already there.
        if (!runCatching { Shizuku.pingBinder() }.getOrDefault(false)) refreshShizukuState()
    }

    /** Checks Shizuku again and, when it is ready, connects. */
    fun retry() {
        // Runs on the caller's scope without waiting; the outcome shows only in the two state
        // flows.
        scope.launch { ensureConnected() }
    }

    /** Asks Shizuku for its permission; the answer arrives through the result listener. */
    fun requestPermission() {
        // A failed request sets the Shizuku state to Failure with PERMISSION_REQUEST_FAILED; a
        // sent request changes nothing until the listener fires.
        runCatching { Shizuku.requestPermission(PERMISSION_REQUEST_CODE) }
            .onFailure { mutableShizukuState.value = ShizukuState.Failure(ShizukuState.Failure.Reason.PERMISSION_REQUEST_FAILED, it.message) }
    }

    /** True when a backend is connected, connecting first when needed. */
    suspend fun ensureConnected(): Boolean {
        // Any Shizuku state other than Ready drops a held connection, so losing the permission
        // also ends a Connected daemon backend.
        if (refreshShizukuState() != ShizukuState.Ready) {
            dropConnection()
            return false
        }
        connectMutex.withLock {
            val current = mutableState.value
            // Returning from inside withLock releases the mutex, so a live connection is reused
            // without running connect.
            if (current is PrivilegedServiceState.Connected && isAlive(current)) return true
            connect()
        }
        // Read after the lock is released, so a Failure left by connect gives false.
        return mutableState.value is PrivilegedServiceState.Connected
    }

    /**
     * The checks run in order: a server that is not running is reported as NotRunning or
     * NotInstalled before its version or permission is asked. Any exception becomes Failure with
     * READ_FAILED, and the result is also published to shizukuState.
     */
    private fun refreshShizukuState(): ShizukuState {
        val next = try {
            when {
                !Shizuku.pingBinder() -> if (isShizukuInstalled()) ShizukuState.NotRunning else ShizukuState.NotInstalled
                Shizuku.isPreV11() -> ShizukuState.Unsupported
                Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED -> ShizukuState.Ready
                // Without a grant, the rationale flag separates PermissionDenied from
                // PermissionRequired.
                Shizuku.shouldShowRequestPermissionRationale() -> ShizukuState.PermissionDenied
                else -> ShizukuState.PermissionRequired
            }
        } catch (e: Exception) {
            ShizukuState.Failure(ShizukuState.Failure.Reason.READ_FAILED, e.message)
        }
        mutableShizukuState.value = next
        return next
    }

    /**
     * Installed means the package manager can return Shizuku's package info; any exception reads
     * as not installed.
     */
    private fun isShizukuInstalled(): Boolean = runCatching {
        context.packageManager.getPackageInfo(SHIZUKU_PACKAGE, 0)
    }.isSuccess

    private fun isAlive(connected: PrivilegedServiceState.Connected): Boolean =
        when (connected.info.backendType) {
            // A user-service connection is alive only if its binder answers a ping; a daemon
            // connection is taken as alive without a check.
            PrivilegedBackendType.USER_SERVICE -> service?.asBinder()?.pingBinder() == true
            PrivilegedBackendType.NATIVE_DAEMON -> true
        }

    private suspend fun connect() {
        mutableState.value = PrivilegedServiceState.Connecting(PrivilegedBackendType.NATIVE_DAEMON)
        // An identity call that throws counts as an unreachable daemon, so the user service is
        // tried next.
        val daemonIdentity = if (daemon.isReachable()) runCatching { daemon.identity() }.getOrNull() else null
        if (daemonIdentity != null) {
            val (uid, pid, apiLevel) = daemonIdentity
            mutableState.value = PrivilegedServiceState.Connected(
                PrivilegedServiceInfo(PrivilegedBackendType.NATIVE_DAEMON, uid, pid, apiLevel),
            )
            return
        }
        mutableState.value = PrivilegedServiceState.Connecting(PrivilegedBackendType.USER_SERVICE)
        // The state becomes whatever bindUserService returns, Connected or a Failure, so a
        // finished connect never stays in Connecting.
        mutableState.value = bindUserService()
    }

    private suspend fun bindUserService(): PrivilegedServiceState {
        val deferred = CompletableDeferred<IBinder?>()
        // Published before bindUserService is called, so a callback that arrives during that call
        // finds the deferred.
        pendingBinder = deferred
        try {
            Shizuku.bindUserService(args, connection)
        } catch (e: Exception) {
            return PrivilegedServiceState.Failure(PrivilegedServiceState.Failure.Reason.BIND_FAILED, e.message)
        }
        // A null result has two causes: a deferred completed with a null binder gives
        // EMPTY_BINDER, and one still pending after 10 seconds gives BIND_TIMEOUT.
        val binder = withTimeoutOrNull(BIND_TIMEOUT_MILLIS) { deferred.await() }
            ?: return if (deferred.isCompleted) {
                PrivilegedServiceState.Failure(PrivilegedServiceState.Failure.Reason.EMPTY_BINDER)
            } else {
                PrivilegedServiceState.Failure(PrivilegedServiceState.Failure.Reason.BIND_TIMEOUT)
            }
        val bound = IPrivilegedAppOpsService.Stub.asInterface(binder)
        return try {
            // The identity getters are binder calls, so they run on the IO dispatcher. An API
            // level of 0 or below makes check throw, which ends as INITIALIZATION_FAILED.
            val info = withContext(Dispatchers.IO) {
                PrivilegedServiceInfo(PrivilegedBackendType.USER_SERVICE, bound.uid, bound.pid, bound.apiLevel)
            }
            check(info.apiLevel > 0) { "API level ${info.apiLevel}" }
            service = bound
            PrivilegedServiceState.Connected(info)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            PrivilegedServiceState.Failure(PrivilegedServiceState.Failure.Reason.INITIALIZATION_FAILED, e.message)
        }
    }

    /**
     * service is always cleared, but only a Connected state is reset; a Failure or Connecting
     * state is left as it is.
     */
    private fun dropConnection() {
        service = null
        if (mutableState.value is PrivilegedServiceState.Connected) {
            mutableState.value = PrivilegedServiceState.Disconnected
        }
    }

    /**
     * Runs one command on the connected backend: [onDaemon] on the native daemon, [onService] on
     * the user service. A service that died drops the connection and rethrows.
     */
    private suspend fun call(
        onDaemon: suspend NativeDaemonGateway.() -> ShellCommandResult,
        onService: IPrivilegedAppOpsService.() -> ShellCommandResult?,
    ): ShellCommandResult {
        if (!ensureConnected()) throw PrivilegedBackendUnavailableException("No privileged backend is connected")
        // ensureConnected may have connected first; the state is read again because it can change
        // between that call and this line.
        val connected = mutableState.value as? PrivilegedServiceState.Connected
            ?: throw PrivilegedBackendUnavailableException("No privileged backend is connected")
        // The daemon call runs in the caller's context; only the user-service binder call is moved
        // to IO.
        if (connected.info.backendType == PrivilegedBackendType.NATIVE_DAEMON) return daemon.onDaemon()
        val bound = service ?: throw PrivilegedBackendUnavailableException("The user service is not bound")
        return withContext(Dispatchers.IO) {
            try {
                // A null result from the service becomes an IllegalStateException. Only a
                // RemoteException drops the connection before being rethrown.
                bound.onService() ?: error("The user service returned no result")
            } catch (e: android.os.RemoteException) {
                dropConnection()
                throw e
            }
        }
    }

    /**
     * Each override passes two lambdas: the first runs with NativeDaemonGateway as receiver, the
     * second with the service interface.
     */
    override suspend fun listUsers(): ShellCommandResult = call({ runListUsers() }) { listUsers() }

    override suspend fun listPackagesForUser(userId: Int): ShellCommandResult =
        call({ runListPackagesForUser(userId) }) { listPackagesForUser(userId) }

    /**
     * packageTimes is the property form of the interface's getPackageTimes().
     */
    override suspend fun getPackageTimes(): ShellCommandResult = call({ runPackageTimes() }) { packageTimes }

    override suspend fun getPackageOps(packageName: String, userId: Int?): ShellCommandResult =
        call({ if (userId == null) getPackageOps(packageName) else runPackageOpsForUser(userId, packageName) }) {
            if (userId == null) getPackageOps(packageName) else getPackageOpsForUser(userId, packageName)
        }

    override suspend fun getPackageOp(packageName: String, operationName: String, userId: Int?): ShellCommandResult =
        call({ getPackageOp(packageName, operationName, userId) }) {
            if (userId == null) getPackageOp(packageName, operationName)
            else getPackageOpForUser(userId, packageName, operationName)
        }

    override suspend fun getUidOps(uid: Int): ShellCommandResult = call({ runUidOps(uid) }) { getUidOps(uid) }

    override suspend fun setPackageOpMode(
        packageName: String,
        operationName: String,
        mode: AppOpMode,
        userId: Int?,
    ): ShellCommandResult = call({
        if (userId == null) runSetPackageOpMode(packageName, operationName, mode)
        else setPackageOpMode(packageName, operationName, mode, userId)
    }) {
        // The service takes modes as strings, so AppOpMode is converted through shellValue; the
        // daemon lambda passes the enum itself.
        if (userId == null) setPackageOpMode(packageName, operationName, mode.shellValue)
        else setPackageOpModeForUser(userId, packageName, operationName, mode.shellValue)
    }

    override suspend fun setUidOpMode(uid: String, operationName: String, mode: AppOpMode, userId: Int?): ShellCommandResult =
        call({ setUidOpMode(uid, operationName, mode, userId) }) {
            if (userId == null) setUidOpMode(uid, operationName, mode.shellValue)
            else setUidOpModeForUser(userId, uid, operationName, mode.shellValue)
        }

    override suspend fun getOpStates(operations: String): ShellCommandResult =
        call({ getOpStates(operations) }) { getOpStates(operations) }

    override suspend fun getWatchers(): ShellCommandResult = call({ runWatchers() }) { watchers }

    override suspend fun getHistory(args: String): ShellCommandResult = call({ getHistory(args) }) { getHistory(args) }

    override suspend fun getUidStates(packageName: String): ShellCommandResult =
        call({ runUidStates(packageName) }) { getUidStates(packageName) }

    override suspend fun getPackagePermissions(packageName: String): ShellCommandResult =
        call({ runPackagePermissions(packageName) }) { getPackagePermissions(packageName) }

    override suspend fun setRevokedCompat(uid: Int, packageName: String, permission: String, revoke: Boolean): ShellCommandResult =
        call({ setRevokedCompat(uid, packageName, permission, revoke) }) {
            setRevokedCompat(uid, packageName, permission, revoke)
        }

    /**
     * BIND_TIMEOUT_MILLIS bounds the wait in bindUserService, and PERMISSION_REQUEST_CODE ties
     * permission results to this client's own requests.
     */
    private companion object {
        const val PROCESS_SUFFIX = "privileged"
        const val SERVICE_VERSION = 1
        const val PERMISSION_REQUEST_CODE = 7301
        const val BIND_TIMEOUT_MILLIS = 10_000L
        const val SHIZUKU_PACKAGE = "moe.shizuku.privileged.api"
    }
}
