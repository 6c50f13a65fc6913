// Stand-in for the app's API server: a small working replacement for the endpoints the app calls,
// serving the users of users.json on loopback, on the port of the setting api.port (0: any free port).
package stubs.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object ApiServer {
    lateinit var data: JsonObject
    private var server: HttpServer? = null
    private val sessions = ConcurrentHashMap<String, JsonObject>()

    /** Starts the server once and answers its base URL. */
    @Synchronized
    fun start(): String {
        val running = server ?: HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("api.port", 0)), 0).also {
            data = JsonParser.parseString(File(System.getProperty("api.data", "stubs/server/users.json")).readText()).asJsonObject
            it.createContext("/api/v1/") { exchange -> handle(exchange) }
            Auth0Tenant.register(it)
            it.start()
            server = it
        }
        return "http://${running.address.address.hostAddress}:${running.address.port}/"
    }

    fun send(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    fun json(vararg fields: Pair<String, Any?>): String = Gson().toJson(mapOf(*fields))

    fun params(encoded: String) = encoded.split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun handle(exchange: HttpExchange) {
        val form = params(exchange.requestBody.reader().readText())
        val user = data.getAsJsonArray("users").map { it.asJsonObject }
            .firstOrNull { it["user_data"].asJsonObject["email"].asString.equals(form["email"], true) }
        val session = sessions[exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")]
        when (exchange.requestURI.path.removePrefix("/api/v1/")) {
            "auth0/check" -> {
                val auth0 = user?.get("auth0")?.asBoolean == true
                send(exchange, 200, json("auth0_data" to mapOf("is_auth0_enabled" to auth0,
                    "config_data" to if (auth0) mapOf("client_id" to data["auth0_client_id"].asString) else null)))
            }
            "login" -> login(exchange, form, user)
            "home-check" -> if (session == null) send(exchange, 401, json("msg" to "Session expired"))
                else send(exchange, 200, json("user_id" to session["user_data"].asJsonObject["id"].asString))
            "base-info" -> if (session == null) send(exchange, 401, json("msg" to "Session expired"))
                else send(exchange, 200, session["property_data"].toString())
            else -> send(exchange, 404, json("msg" to "Not found"))
        }
    }

    private fun login(exchange: HttpExchange, form: Map<String, String>, user: JsonObject?) {
        if ((form["app_version"]?.toIntOrNull() ?: 0) < data["min_version"].asInt) {
            return send(exchange, 426, json("msg" to data["upgrade_message"].asString, "code" to "app_update_require", "play_store_url" to data["store_url"].asString))
        }
        if (user == null) return send(exchange, 422, json("email" to "No account uses this email."))
        val token = form["token"].orEmpty()
        if (token.isNotEmpty()) {
            if (!Auth0Tenant.emailFor(token).equals(form["email"], true)) return send(exchange, 401, json("msg" to "The Auth0 session is not valid."))
        } else {
            val hash = MessageDigest.getInstance("SHA-256").digest(form["password"].orEmpty().toByteArray()).joinToString("") { "%02x".format(it) }
            if (hash != user["password_sha256"]?.asString) return send(exchange, 422, json("password" to "The password is incorrect."))
        }
        val authToken = UUID.randomUUID().toString()
        sessions[authToken] = user
        val userData = user["user_data"].deepCopy().asJsonObject.apply {
            addProperty("auth_token", authToken)
            addProperty("refresh_token", UUID.randomUUID().toString())
            addProperty("auth_token_expires_at", Instant.now().plusSeconds(86400).toString())
        }
        send(exchange, 200, JsonObject().apply {
            add("user_data", userData)
            add("property_data", user["property_data"])
            add("device_data", JsonParser.parseString(json("app_type" to "android", "endpoint_id" to UUID.randomUUID().toString())))
            addProperty("uuid", UUID.randomUUID().toString())
        }.toString())
    }
}
