/*
 * Backend stand-in (stubs/, not part of the app): a small in-memory HTTP server on 127.0.0.1 that
 * answers the paths of the app's TransactionApi under /api/mobile/ the way the real backend would,
 * computing every answer from what it stores. It starts from stubs/seed.json. A request's user is
 * the one of its Bearer token (an unknown token gets 401), else of X-User-Id, else of user_id.
 */
package stubs

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

typealias Row = MutableMap<String, Any?>

class FinanceStubServer(seed: File = File("stubs/seed.json")) {
    private val gson: Gson = GsonBuilder().serializeNulls().create()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val tokens = mutableMapOf<String, String>()
    private var nextId = 1000

    /** Tables by name, each a list of rows; seeded from the file, changed by the requests. */
    val tables: MutableMap<String, MutableList<Row>> =
        gson.fromJson(seed.readText(), object : TypeToken<MutableMap<String, MutableList<Row>>>() {}.type)

    class Request(val params: Map<String, String>, val files: Map<String, Pair<String, ByteArray>>, val userId: String?)

    private val routes: Map<String, (Request) -> Any> = mapOf(
        "login.php" to ::login,
        "manage_categories.php" to ::manageCategories,
    )

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/api/mobile/"

    init {
        server.createContext("/api/mobile/") { ex -> synchronized(this) { handle(ex) } }
    }

    fun start(): FinanceStubServer = apply { server.start() }

    fun stop() = server.stop(0)

    fun table(name: String): MutableList<Row> = tables.getOrPut(name) { mutableListOf() }

    fun rows(name: String, userId: String?): List<Row> = table(name).filter { it["user_id"] == userId }

    fun insert(name: String, row: Row): Row {
        row["id"] = (nextId++).toString()
        table(name).add(row)
        return row
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.removePrefix("/api/mobile/")
            val route = routes[path] ?: return send(ex, 404, mapOf("success" to false, "message" to "Not found: $path"))
            val params = mutableMapOf<String, String>()
            ex.requestURI.rawQuery?.let { params += decodeForm(it) }
            val files = mutableMapOf<String, Pair<String, ByteArray>>()
            val body = ex.requestBody.readBytes()
            val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
            when {
                type.startsWith("application/x-www-form-urlencoded") -> params += decodeForm(String(body))
                type.startsWith("application/json") -> JsonParser.parseString(String(body)).asJsonObject.entrySet()
                    .filter { !it.value.isJsonNull }.forEach { params[it.key] = it.value.asString }
                type.startsWith("multipart/form-data") -> parseMultipart(body, type.substringAfter("boundary="), params, files)
            }
            val auth = ex.requestHeaders.getFirst("Authorization")
            val userId = if (auth != null) {
                tokens[auth.removePrefix("Bearer ").trim()]
                    ?: return send(ex, 401, mapOf("success" to false, "message" to "Token inválido"))
            } else {
                ex.requestHeaders.getFirst("X-User-Id") ?: params["user_id"]
            }
            if (path != "login.php" && table("users").none { it["id"] == userId }) {
                return send(ex, 401, mapOf("success" to false, "message" to "Não autenticado"))
            }
            send(ex, 200, route(Request(params, files, userId)))
        } catch (e: Exception) {
            send(ex, 500, mapOf("success" to false, "message" to (e.message ?: e.toString())))
        }
    }

    private fun send(ex: HttpExchange, code: Int, body: Any) {
        val bytes = (if (body is ByteArray) body else gson.toJson(body).toByteArray())
        ex.responseHeaders.add("Content-Type", if (body is ByteArray) "application/octet-stream" else "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun decodeForm(s: String): Map<String, String> = s.split("&").filter { "=" in it }.associate {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
    }

    private fun parseMultipart(
        body: ByteArray, boundary: String,
        params: MutableMap<String, String>, files: MutableMap<String, Pair<String, ByteArray>>
    ) {
        // ISO-8859-1 maps each byte to one char, so file bytes survive the split
        val text = String(body, Charsets.ISO_8859_1)
        for (part in text.split("--$boundary").drop(1)) {
            if (part.startsWith("--")) break
            val head = part.substringBefore("\r\n\r\n")
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            val fileName = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            if (fileName != null) files[name] = fileName to content.toByteArray(Charsets.ISO_8859_1)
            else params[name] = String(content.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
        }
    }

    private fun login(r: Request): Any {
        val user = table("users").firstOrNull {
            (it["email"] as String).equals(r.params["email"]?.trim(), ignoreCase = true)
        }
        if (user == null || user["password"] != r.params["password"]) {
            return mapOf("success" to false, "message" to "E-mail ou senha incorretos.")
        }
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = user["id"] as String
        return mapOf(
            "success" to true, "token" to token,
            "user" to mapOf("id" to user["id"], "name" to user["name"], "email" to user["email"])
        )
    }

    private fun manageCategories(r: Request): Any = mapOf(
        "success" to true,
        "categories" to rows("categories", r.userId),
        "subcategories" to rows("subcategories", r.userId),
    )
}
