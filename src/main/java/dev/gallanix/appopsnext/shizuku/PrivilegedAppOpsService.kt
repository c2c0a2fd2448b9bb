package dev.gallanix.appopsnext.shizuku

import android.content.Context
import android.os.Build
import android.os.Process
import dev.gallanix.appopsnext.appops.model.ShellCommandResult
import java.io.InputStream
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess

/**
 * The privileged side: Shizuku runs this class in its own process as shell or root. Every call
 * except the identity getters runs one command with a time limit and returns its exit code and
 * output. Commands are found through PATH, like in a shell.
 */
class PrivilegedAppOpsService() : IPrivilegedAppOpsService.Stub() {
    /** Newer Shizuku servers pass a Context; nothing here needs it. */
    @Suppress("UNUSED_PARAMETER")
    constructor(context: Context) : this()

    override fun getUid(): Int = Process.myUid()

    override fun getPid(): Int = Process.myPid()

    override fun getApiLevel(): Int = Build.VERSION.SDK_INT

    override fun getPackageOps(packageName: String): ShellCommandResult =
        run("cmd", "appops", "get", packageName)

    override fun getPackageOp(packageName: String, op: String): ShellCommandResult =
        run("cmd", "appops", "get", packageName, op)

    override fun setPackageOpMode(packageName: String, op: String, mode: String): ShellCommandResult =
        run("cmd", "appops", "set", packageName, op, mode)

    override fun setUidOpMode(uid: String, op: String, mode: String): ShellCommandResult =
        run("cmd", "appops", "set", "--uid", uid, op, mode)

    override fun getUidOps(uid: Int): ShellCommandResult = run("cmd", "appops", "get", uid.toString())

    /** [args] are `dumpsys appops` options separated by spaces, e.g. "--history --op CAMERA". */
    override fun getHistory(args: String): ShellCommandResult =
        run(*(listOf("dumpsys", "appops") + words(args)).toTypedArray())

    override fun getUidStates(packageName: String): ShellCommandResult = run("dumpsys", "appops", "--package", packageName)

    override fun getWatchers(): ShellCommandResult = run("dumpsys", "appops", "--watchers")

    override fun getPackagePermissions(packageName: String): ShellCommandResult =
        run("dumpsys", "package", packageName)

    override fun setRevokedCompat(uid: Int, packageName: String, perm: String, revoke: Boolean): ShellCommandResult =
        run(
            "pm",
            if (revoke) "set-permission-flags" else "clear-permission-flags",
            "--user",
            (uid / PER_USER_RANGE).toString(),
            packageName,
            perm,
            "revoked-compat",
        )

    /** [ops] holds one op name, or several separated by spaces or commas; one dump per op. */
    override fun getOpStates(ops: String): ShellCommandResult {
        val names = ops.split(' ', ',').filter(String::isNotBlank)
        if (names.size <= 1) return run("dumpsys", "appops", "--op", ops.trim())
        val results = names.map { run("dumpsys", "appops", "--op", it) }
        return results.firstOrNull { it.timedOut || it.exitCode != 0 } ?: ShellCommandResult(
            exitCode = 0,
            stdout = results.joinToString("") { it.stdout },
            stderr = results.joinToString("") { it.stderr },
            timedOut = false,
        )
    }

    override fun listUsers(): ShellCommandResult = run("pm", "list", "users")

    override fun listPackagesForUser(userId: Int): ShellCommandResult =
        run("pm", "list", "packages", "-U", "--user", userId.toString())

    override fun getPackageOpsForUser(userId: Int, packageName: String): ShellCommandResult =
        run("cmd", "appops", "get", "--user", userId.toString(), packageName)

    override fun getPackageOpForUser(userId: Int, packageName: String, op: String): ShellCommandResult =
        run("cmd", "appops", "get", "--user", userId.toString(), packageName, op)

    override fun setPackageOpModeForUser(userId: Int, packageName: String, op: String, mode: String): ShellCommandResult =
        run("cmd", "appops", "set", "--user", userId.toString(), packageName, op, mode)

    override fun setUidOpModeForUser(userId: Int, uid: String, op: String, mode: String): ShellCommandResult =
        run("cmd", "appops", "set", "--user", userId.toString(), "--uid", uid, op, mode)

    override fun getPackageTimes(): ShellCommandResult = run("dumpsys", "package", "packages")

    override fun destroy() {
        exitProcess(0)
    }

    private fun words(text: String): List<String> = text.split(' ').filter(String::isNotEmpty)

    /**
     * Runs [command] through `sh`, which looks the program up in PATH; the arguments are passed
     * as positional parameters, so none of them is parsed by the shell.
     */
    private fun run(vararg command: String): ShellCommandResult {
        val process = try {
            ProcessBuilder(listOf("sh", "-c", "exec \"\$0\" \"\$@\"") + command).start()
        } catch (e: Exception) {
            return ShellCommandResult(-1, "", e.toString(), timedOut = false)
        }
        process.outputStream.close()
        val stdout = StringBuilder()
        val stderr = StringBuilder()
        // Both streams are drained while the command runs, so a full pipe cannot stall it.
        val readers = listOf(drain(process.inputStream, stdout), drain(process.errorStream, stderr))
        val finished = process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        if (!finished) process.destroyForcibly()
        readers.forEach { it.join(STREAM_JOIN_MILLIS) }
        return ShellCommandResult(
            exitCode = if (finished) process.exitValue() else -1,
            stdout = synchronized(stdout) { stdout.toString() },
            stderr = synchronized(stderr) { stderr.toString() },
            timedOut = !finished,
        )
    }

    private fun drain(stream: InputStream, into: StringBuilder): Thread = thread(isDaemon = true) {
        stream.bufferedReader().use { reader ->
            val buffer = CharArray(8192)
            while (true) {
                val count = reader.read(buffer)
                if (count < 0) break
                synchronized(into) { into.appendRange(buffer, 0, count) }
            }
        }
    }

    private companion object {
        const val TIMEOUT_SECONDS = 30L
        const val STREAM_JOIN_MILLIS = 2_000L
        const val PER_USER_RANGE = 100_000
    }
}
