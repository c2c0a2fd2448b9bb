package dev.gallanix.appopsnext.update

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Reads the latest release of the project at [projectUrl] (its `releases/latest` page, asked for
 * JSON) and compares its tag with [installedVersion].
 */
class UpdateChecker(
    private val projectUrl: String,
    private val installedVersion: String,
) {
    /** Any failure, including no network or an unreadable tag, gives [UpdateState.Failed]. */
    suspend fun check(): UpdateState = withContext(Dispatchers.IO) {
        runCatching { fetchLatest() }.getOrElse { UpdateState.Failed }
    }

    private fun fetchLatest(): UpdateState {
        val base = projectUrl.trimEnd('/')
        val connection = URL("$base/releases/latest").openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            connection.setRequestProperty("Accept", "application/json")
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${connection.responseCode}")
            }
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            val tag = JSONObject(body).getString("tag_name")
            return if (compareVersions(tag, installedVersion) > 0) {
                UpdateState.Available(tag.removePrefix("v"), "$base/releases/tag/$tag")
            } else {
                UpdateState.UpToDate
            }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        /** System property naming another project page to check (runs and tests point it at a stand-in). */
        const val PROJECT_URL_PROPERTY = "dev.gallanix.appopsnext.projectUrl"

        private const val TIMEOUT_MILLIS = 15_000

        /** Compares dotted numeric versions ("v1.10.2-beta" reads as 1.10.2); throws on other text. */
        private fun compareVersions(a: String, b: String): Int {
            val left = parts(a)
            val right = parts(b)
            for (i in 0 until maxOf(left.size, right.size)) {
                val diff = left.getOrElse(i) { 0 } - right.getOrElse(i) { 0 }
                if (diff != 0) return diff
            }
            return 0
        }

        private fun parts(version: String): List<Int> =
            version.trim().removePrefix("v").substringBefore('-').split('.').map { it.toInt() }
    }
}
