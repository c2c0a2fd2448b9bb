// Stand-in for the project's release server (the update check's feed): a loopback HTTP server that
// answers `<project>/releases/latest` with the JSON of the latest release read from a file.
package dev.gallanix.appopsnext.stubs

import com.sun.net.httpserver.HttpServer
import dev.gallanix.appopsnext.update.UpdateChecker
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Serves [releaseFile] (e.g. `{"tag_name": "v1.3.0"}`) as the latest release of the project at
 * [projectUrl]; the file is read on every request, and a missing file answers 404.
 * [pointAppHere] makes the app's update check use this server.
 */
class ReleaseServerStandIn(private val releaseFile: File) : Closeable {
    private val loopback = InetAddress.getLoopbackAddress()
    private val server = HttpServer.create(InetSocketAddress(loopback, 0), 0)

    val projectUrl: String = "http://${loopback.hostAddress}:${server.address.port}$PROJECT_PATH"

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                val body = if (it.requestURI.path == "$PROJECT_PATH/releases/latest" && releaseFile.isFile) {
                    releaseFile.readBytes()
                } else {
                    null
                }
                if (body == null) {
                    it.sendResponseHeaders(404, -1)
                } else {
                    it.responseHeaders.add("Content-Type", "application/json")
                    it.sendResponseHeaders(200, body.size.toLong())
                    it.responseBody.write(body)
                }
            }
        }
        server.start()
    }

    fun pointAppHere() {
        System.setProperty(UpdateChecker.PROJECT_URL_PROPERTY, projectUrl)
    }

    override fun close() {
        System.clearProperty(UpdateChecker.PROJECT_URL_PROPERTY)
        server.stop(0)
    }

    private companion object {
        const val PROJECT_PATH = "/example/appopsnext"
    }
}
