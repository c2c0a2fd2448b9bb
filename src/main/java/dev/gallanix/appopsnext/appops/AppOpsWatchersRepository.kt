package dev.gallanix.appopsnext.appops

import dev.gallanix.appopsnext.appops.parser.AppOpsWatchersParser

/** Captures the AppOps service's registered watchers from its dump. */
class AppOpsWatchersRepository(private val gateway: PrivilegedAppOpsGateway) {
    /** Throws when the dump cannot be taken. */
    suspend fun read(): AppOpsWatchersParser.Result {
        val result = gateway.getWatchers()
        check(!result.timedOut) { "The watcher dump timed out" }
        check(result.exitCode == 0) { "The watcher dump failed: ${result.stderr.trim()}" }
        return AppOpsWatchersParser.parse(result.stdout)
    }
}
