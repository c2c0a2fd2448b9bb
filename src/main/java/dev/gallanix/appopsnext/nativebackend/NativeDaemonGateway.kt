package dev.gallanix.appopsnext.nativebackend

import android.net.LocalSocket
import android.net.LocalSocketAddress
import dev.gallanix.appopsnext.appops.PrivilegedAppOpsGateway
import dev.gallanix.appopsnext.appops.command.AppOpMode
import dev.gallanix.appopsnext.appops.model.ShellCommandResult
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Client of the native daemon, a privileged process that listens on the abstract local socket
 * [SOCKET_NAME] and runs one command per connection.
 *
 * Wire format, both ways big-endian: the request is the argument count and each argument as
 * modified UTF-8; the reply is the exit code, a timed-out flag, then stdout and stderr, each as
 * a byte count and UTF-8 bytes.
 */
class NativeDaemonGateway(private val socketName: String = SOCKET_NAME) : PrivilegedAppOpsGateway {

    /** True when the daemon answers a trivial command. */
    suspend fun isReachable(): Boolean = try {
        exec("id", "-u").exitCode == 0
    } catch (_: IOException) {
        false
    } catch (_: LinkageError) {
        // A host without Android's socket layer has no daemon either.
        false
    }

    /** uid, pid and API level of the daemon process, read with `id -u`, `echo $PPID` and getprop. */
    suspend fun identity(): Triple<Int, Int, Int>? {
        val uid = exec("id", "-u").stdout.trim().toIntOrNull() ?: return null
        val pid = exec("sh", "-c", "echo \$PPID").stdout.trim().toIntOrNull() ?: return null
        val api = exec("getprop", "ro.build.version.sdk").stdout.trim().toIntOrNull() ?: return null
        return Triple(uid, pid, api)
    }

    override suspend fun listUsers(): ShellCommandResult = exec("pm", "list", "users")

    override suspend fun listPackagesForUser(userId: Int): ShellCommandResult =
        exec("pm", "list", "packages", "-U", "--user", userId.toString())

    override suspend fun getPackageTimes(): ShellCommandResult = exec("dumpsys", "package", "packages")

    suspend fun getPackageOpsForUser(userId: Int, packageName: String): ShellCommandResult =
        getPackageOps(packageName, userId)

    override suspend fun getPackageOps(packageName: String, userId: Int?): ShellCommandResult =
        exec(*appops("get", userId, packageName))

    override suspend fun getPackageOp(packageName: String, operationName: String, userId: Int?): ShellCommandResult =
        exec(*appops("get", userId, packageName, operationName))

    override suspend fun getUidOps(uid: Int): ShellCommandResult = exec("cmd", "appops", "get", uid.toString())

    override suspend fun setPackageOpMode(
        packageName: String,
        operationName: String,
        mode: AppOpMode,
        userId: Int?,
    ): ShellCommandResult = exec(*appops("set", userId, packageName, operationName, mode.shellValue))

    override suspend fun setUidOpMode(uid: String, operationName: String, mode: AppOpMode, userId: Int?): ShellCommandResult =
        exec(*appops("set", userId, "--uid", uid, operationName, mode.shellValue))

    override suspend fun getOpStates(operations: String): ShellCommandResult =
        exec("dumpsys", "appops", "--op", operations.trim())

    override suspend fun getWatchers(): ShellCommandResult = exec("dumpsys", "appops", "--watchers")

    override suspend fun getHistory(args: String): ShellCommandResult =
        exec(*(listOf("dumpsys", "appops") + args.split(' ').filter(String::isNotEmpty)).toTypedArray())

    override suspend fun getUidStates(packageName: String): ShellCommandResult =
        exec("dumpsys", "appops", "--package", packageName)

    override suspend fun getPackagePermissions(packageName: String): ShellCommandResult =
        exec("dumpsys", "package", packageName)

    override suspend fun setRevokedCompat(uid: Int, packageName: String, permission: String, revoke: Boolean): ShellCommandResult =
        exec(
            "pm",
            if (revoke) "set-permission-flags" else "clear-permission-flags",
            "--user",
            (uid / PER_USER_RANGE).toString(),
            packageName,
            permission,
            "revoked-compat",
        )

    private fun appops(verb: String, userId: Int?, vararg rest: String): Array<String> =
        (listOf("cmd", "appops", verb) + (userId?.let { listOf("--user", it.toString()) } ?: emptyList()) + rest)
            .toTypedArray()

    private suspend fun exec(vararg args: String): ShellCommandResult = withContext(Dispatchers.IO) {
        LocalSocket().use { socket ->
            socket.connect(LocalSocketAddress(socketName, LocalSocketAddress.Namespace.ABSTRACT))
            socket.soTimeout = TIMEOUT_MILLIS
            val output = DataOutputStream(socket.outputStream)
            output.writeInt(args.size)
            args.forEach(output::writeUTF)
            output.flush()
            val input = DataInputStream(socket.inputStream)
            val exitCode = input.readInt()
            val timedOut = input.readBoolean()
            ShellCommandResult(exitCode, input.readText(), input.readText(), timedOut)
        }
    }

    private fun DataInputStream.readText(): String {
        val bytes = ByteArray(readInt())
        readFully(bytes)
        return String(bytes, Charsets.UTF_8)
    }

    companion object {
        const val SOCKET_NAME = "dev.gallanix.appopsnext.daemon"
        private const val TIMEOUT_MILLIS = 35_000
        private const val PER_USER_RANGE = 100_000
    }
}
