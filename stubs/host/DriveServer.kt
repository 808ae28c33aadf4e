/*
 * Stand-in for Google Drive's server (not reachable here): a small HTTPS server on this machine's loopback, port 443,
 * that keeps files and folders on disk (target/drive-stub unless -Ddrive.stub.dir names another) and answers what the
 * real google-api-services-drive v3 client sends: files.list with q (mimeType/name equality, trashed, '<id>' in
 * parents), fields, pageSize and pageToken paging; files.create of metadata and the resumable media upload;
 * files.get of metadata and of media (alt=media). Requests must carry a bearer token.
 * Settings, not code, send the client here: the hosts file stubs/host/hosts (-Djdk.net.hosts.file) resolves
 * www.googleapis.com to this machine, and the build's certificate (-Djavax.net.ssl.trustStore) is trusted.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.zip.GZIPInputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object DriveServer {
    var root = File(System.getProperty("drive.stub.dir", "target/drive-stub"))

    /** Files per page when the request names no pageSize (Drive's default is 100). */
    var pageSize = 100

    private var server: HttpsServer? = null
    private val uploads get() = File(root, "uploads")

    private class DriveError(val code: Int, val reason: String, message: String) : Exception(message)

    @Synchronized
    fun start() {
        if (server != null) return
        val password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray()
        val keyStore = KeyStore.getInstance("JKS")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange ->
                try { answer(exchange) } finally { exchange.close() }
            }
            start()
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Every file and folder held, newest last. */
    fun files(): List<JSONObject> = (root.listFiles { f -> f.name.endsWith(".json") } ?: emptyArray())
        .map { JSONObject(it.readText()) }.sortedWith(compareBy({ it.getString("createdTime") }, { it.getString("id") }))

    fun content(id: String): File = File(root, "$id.bin")

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val params = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }
            .associate { it.substringBefore("=").decoded() to it.substringAfter("=", "").decoded() }
        var body = exchange.requestBody.readBytes()
        if (exchange.requestHeaders.getFirst("Content-Encoding") == "gzip") body = GZIPInputStream(body.inputStream()).readBytes()
        try {
            // Only the header's form is checked, so any Bearer token passes; Drive answers 401 to
            // a token it did not issue or one that has expired.
            if (exchange.requestHeaders.getFirst("Authorization")?.startsWith("Bearer ") != true) {
                throw DriveError(401, "authError", "Request is missing a valid bearer token.")
            }
            val method = exchange.requestMethod
            when {
                // Only list, create, get and resumable upload are answered here. Update, delete,
                // copy and the simple and multipart upload types, which Drive serves, fall to the
                // 404 below.
                path == "/drive/v3/files" && method == "GET" -> list(exchange, params)
                path == "/drive/v3/files" && method == "POST" ->
                    sendJson(exchange, 200, select(create(JSONObject(String(body)), null, ByteArray(0)), params["fields"] ?: DEFAULT_FILE_FIELDS))
                path.startsWith("/drive/v3/files/") && method == "GET" -> get(exchange, path.removePrefix("/drive/v3/files/"), params)
                path == "/upload/drive/v3/files" && params["uploadType"] == "resumable" && method == "POST" -> startUpload(exchange, params, body)
                path == "/upload/drive/v3/files" && params["uploadType"] == "resumable" && method == "PUT" -> continueUpload(exchange, params, body)
                else -> throw DriveError(404, "notFound", "Not found: $method $path")
            }
        } catch (e: DriveError) {
            val error = JSONObject().put("code", e.code).put("message", e.message)
                .put("errors", JSONArray().put(JSONObject().put("domain", "global").put("reason", e.reason).put("message", e.message)))
            sendJson(exchange, e.code, JSONObject().put("error", error))
        } catch (e: Exception) {
            e.printStackTrace()
            sendJson(exchange, 500, JSONObject().put("error", JSONObject().put("code", 500).put("message", e.toString())))
        }
    }

    private fun list(exchange: HttpExchange, params: Map<String, String>) {
        // Only terms joined by " and " are understood. Or, not, parentheses, contains and Drive's
        // other query operators end in a 400 here.
        val filters = (params["q"] ?: "").split(" and ").filter { it.isNotBlank() }.map { term(it.trim()) }
        val matching = files().filter { file -> filters.all { it(file) } }
        // The page token is a plain offset into the matches, where Drive's tokens are opaque.
        // orderBy is ignored, so results always come in createdTime order. pageSize has no upper
        // bound here, while Drive caps it at 1000.
        val start = params["pageToken"]?.toIntOrNull() ?: 0
        val size = params["pageSize"]?.toIntOrNull() ?: pageSize
        val page = matching.drop(start).take(size)
        val result = JSONObject().put("kind", "drive#fileList").put("incompleteSearch", false).put("files", JSONArray(page))
        if (start + size < matching.size) result.put("nextPageToken", (start + size).toString())
        sendJson(exchange, 200, select(result, params["fields"] ?: "kind,incompleteSearch,nextPageToken,files($DEFAULT_FILE_FIELDS)"))
    }

    /** One term of a q expression, as a test on a file's metadata. */
    private fun term(term: String): (JSONObject) -> Boolean {
        Regex("""^(mimeType|name)\s*=\s*'((?:[^'\\]|\\.)*)'$""").find(term)?.let { m ->
            val value = m.groupValues[2].replace("\\'", "'").replace("\\\\", "\\")
            return { it.getString(m.groupValues[1]) == value }
        }
        Regex("""^trashed\s*=\s*(true|false)$""").find(term)?.let { m ->
            return { it.getBoolean("trashed") == m.groupValues[1].toBoolean() }
        }
        Regex("""^'([^']*)'\s+in\s+parents$""").find(term)?.let { m ->
            return { file -> (0 until file.getJSONArray("parents").length()).any { file.getJSONArray("parents").getString(it) == m.groupValues[1] } }
        }
        throw DriveError(400, "invalid", "Invalid Value: q term '$term'")
    }

    private fun get(exchange: HttpExchange, id: String, params: Map<String, String>) {
        val metadata = File(root, "$id.json").takeIf { it.isFile }?.let { JSONObject(it.readText()) }
            ?: throw DriveError(404, "notFound", "File not found: $id.")
        if (params["alt"] == "media") {
            val bytes = content(id).readBytes()
            exchange.responseHeaders.add("Content-Type", metadata.getString("mimeType"))
            exchange.sendResponseHeaders(200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.write(bytes)
        } else {
            sendJson(exchange, 200, select(metadata, params["fields"] ?: DEFAULT_FILE_FIELDS))
        }
    }

    /**
     * When no parents are given, the literal "root" is stored, where Drive stores the root
     * folder's real id. Fields that Drive sets, such as modifiedTime and size, are never kept, so
     * asking for them returns nothing.
     */
    private fun create(metadata: JSONObject, mimeType: String?, bytes: ByteArray): JSONObject {
        val id = UUID.randomUUID().toString().replace("-", "")
        val file = JSONObject().put("kind", "drive#file").put("id", id)
            .put("name", metadata.optString("name", "Untitled"))
            .put("mimeType", metadata.optString("mimeType", mimeType ?: "application/octet-stream"))
            .put("parents", metadata.optJSONArray("parents") ?: JSONArray().put("root"))
            .put("createdTime", now()).put("trashed", false)
        root.mkdirs()
        content(id).writeBytes(bytes)
        File(root, "$id.json").writeText(file.toString())
        return file
    }

    private fun startUpload(exchange: HttpExchange, params: Map<String, String>, body: ByteArray) {
        val uploadId = UUID.randomUUID().toString().replace("-", "")
        uploads.mkdirs()
        val session = JSONObject().put("metadata", if (body.isEmpty()) JSONObject() else JSONObject(String(body)))
            .put("mimeType", exchange.requestHeaders.getFirst("X-Upload-Content-Type") ?: "application/octet-stream")
            .put("fields", params["fields"] ?: DEFAULT_FILE_FIELDS)
        File(uploads, "$uploadId.json").writeText(session.toString())
        File(uploads, "$uploadId.part").writeBytes(ByteArray(0))
        val host = exchange.requestHeaders.getFirst("Host") ?: "www.googleapis.com"
        exchange.responseHeaders.add("Location", "https://$host/upload/drive/v3/files?uploadType=resumable&upload_id=$uploadId")
        exchange.sendResponseHeaders(200, -1)
    }

    /** A chunk sent with Content-Range "bytes first-last/total" (or "bytes *&#47;total" for none). */
    private fun continueUpload(exchange: HttpExchange, params: Map<String, String>, body: ByteArray) {
        val uploadId = params["upload_id"] ?: ""
        val sessionFile = File(uploads, "$uploadId.json").takeIf { it.isFile } ?: throw DriveError(404, "notFound", "No upload $uploadId")
        val part = File(uploads, "$uploadId.part")
        val range = Regex("""bytes (\*|(\d+)-(\d+))/(\d+|\*)""").find(exchange.requestHeaders.getFirst("Content-Range") ?: "")
            ?: throw DriveError(400, "badContent", "Missing Content-Range")
        if (range.groupValues[1] != "*") {
            if (range.groupValues[2].toLong() != part.length()) throw DriveError(400, "badContent", "Chunk does not follow the received bytes")
            part.appendBytes(body)
        }
        val total = range.groupValues[4].toLongOrNull()
        if (total == null || part.length() < total) {
            if (part.length() > 0) exchange.responseHeaders.add("Range", "bytes=0-${part.length() - 1}")
            exchange.sendResponseHeaders(308, -1)
            return
        }
        val session = JSONObject(sessionFile.readText())
        val file = create(session.getJSONObject("metadata"), session.getString("mimeType"), part.readBytes())
        sessionFile.delete()
        part.delete()
        sendJson(exchange, 200, select(file, session.getString("fields")))
    }

    private fun sendJson(exchange: HttpExchange, status: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** The partial response a fields selector such as "nextPageToken, files(id, name)" asks for. */
    private fun select(json: JSONObject, fields: String): JSONObject {
        if (fields.trim() == "*") return json
        val out = JSONObject()
        for ((key, sub) in fieldList(fields)) {
            // Field names that are not held are skipped silently, where Drive answers an invalid
            // field selection with 400.
            val value = json.opt(key) ?: continue
            out.put(key, when {
                sub == null -> value
                value is JSONArray -> JSONArray((0 until value.length()).map { select(value.getJSONObject(it), sub) })
                value is JSONObject -> select(value, sub)
                else -> value
            })
        }
        return out
    }

    private fun fieldList(fields: String): List<Pair<String, String?>> {
        val parts = mutableListOf<String>()
        var depth = 0
        var start = 0
        fields.forEachIndexed { i, c ->
            when (c) {
                '(' -> depth++
                ')' -> depth--
                ',' -> if (depth == 0) { parts += fields.substring(start, i); start = i + 1 }
            }
        }
        parts += fields.substring(start)
        return parts.map { it.trim() }.filter { it.isNotEmpty() }.map { part ->
            val open = part.indexOf('(')
            if (open < 0) part to null else part.substring(0, open).trim() to part.substring(open + 1, part.lastIndexOf(')'))
        }
    }

    private fun now(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

    private fun String.decoded(): String = URLDecoder.decode(this, "UTF-8")

    private const val DEFAULT_FILE_FIELDS = "kind,id,name,mimeType"
}
