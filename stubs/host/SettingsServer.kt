/*
 * Stand-in for the app maker's settings/ad-config server (not reachable here): a small HTTP server on this machine
 * answering POST <base>api/v1/get-app-settings/<package> with {"data":{"app_details":{...}}}, the package's entry of
 * a data file (stubs/host/app-settings.json unless -Dsettings.data names another). The base URL is the build
 * setting settings.base.url, the same one the JNI library hands the app.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URI

object SettingsServer {
    private var server: HttpServer? = null

    /** The data file read on every request, so a test may point it at another one. */
    var dataFile = File(System.getProperty("settings.data", "stubs/host/app-settings.json"))

    @Synchronized
    fun start() {
        if (server != null) return
        val base = URI(System.getProperty("settings.url", "http://localhost:18089/"))
        val prefix = base.path.trimEnd('/') + "/api/v1/get-app-settings/"
        server = HttpServer.create(InetSocketAddress(base.host, base.port), 0).apply {
            createContext("/") { exchange ->
                try { answer(exchange, prefix) } finally { exchange.close() }
            }
            start()
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun answer(exchange: HttpExchange, prefix: String) {
        val path = exchange.requestURI.path
        exchange.requestBody.readBytes()
        if (exchange.requestMethod != "POST") return send(exchange, 405, """{"error":"method not allowed"}""")
        if (!path.startsWith(prefix)) return send(exchange, 404, """{"error":"no such path"}""")
        val settings = JSONObject(dataFile.readText()).optJSONObject(path.removePrefix(prefix))
            ?: return send(exchange, 404, """{"error":"unknown package"}""")
        send(exchange, 200, JSONObject().put("data", JSONObject().put("app_details", settings)).toString())
    }

    private fun send(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
