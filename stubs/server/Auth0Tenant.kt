// Stand-in for the Auth0 tenant (a sign-in service): authorize, PKCE token exchange, JWKS, user info.
package stubs.server

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.net.URLEncoder
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object Auth0Tenant {
    private val keys = KeyPairGenerator.getInstance("RSA").genKeyPair()
    private val codes = ConcurrentHashMap<String, Map<String, String>>()  // code: authorize parameters + email
    private val tokens = ConcurrentHashMap<String, String>()  // access token: email
    private val b64 = Base64.getUrlEncoder().withoutPadding()

    fun emailFor(accessToken: String): String? = tokens[accessToken]

    fun register(server: HttpServer) {
        server.createContext("/authorize") { ex ->
            val q = ApiServer.params(ex.requestURI.rawQuery)
            val email = ApiServer.data.getAsJsonArray("users").map { it.asJsonObject }.filter { it["auth0"]?.asBoolean == true }
                .map { it["user_data"].asJsonObject["email"].asString }.find { it.equals(q["login_hint"], true) }
            // no sign-in page: the hinted user signs in at once, if an Auth0 user of this client
            if (email == null || q["client_id"] != clientId()) return@createContext ApiServer.send(ex, 403, error("access_denied"))
            val code = UUID.randomUUID().toString().also { codes[it] = q + ("email" to email) }
            ex.responseHeaders.add("Location", "${q["redirect_uri"]}?code=$code&state=${URLEncoder.encode(q["state"], "UTF-8")}")
            ex.sendResponseHeaders(302, -1)
            ex.close()
        }
        server.createContext("/oauth/token") { ex ->
            val body = JsonParser.parseString(ex.requestBody.reader().readText()).asJsonObject
            fun p(name: String) = body[name]?.asString.orEmpty()
            val grant = codes.remove(p("code"))
            val challenge = b64.encodeToString(MessageDigest.getInstance("SHA-256").digest(p("code_verifier").toByteArray()))
            // grant_type is not checked, while Auth0 requires authorization_code for this
            // exchange.
            if (grant == null || p("client_id") != clientId() || challenge != grant["code_challenge"] || p("redirect_uri") != grant["redirect_uri"])
                return@createContext ApiServer.send(ex, 403, error("invalid_grant"))
            val email = grant.getValue("email")
            val now = System.currentTimeMillis() / 1000
            val idToken = jwt(mapOf("iss" to "https://${ex.requestHeaders.getFirst("Host")}/", "sub" to "auth0|$email", "aud" to clientId(),
                "iat" to now, "exp" to now + 3600, "nonce" to grant["nonce"], "email" to email))
            val accessToken = UUID.randomUUID().toString().also { tokens[it] = email }
            ApiServer.send(ex, 200, ApiServer.json("access_token" to accessToken, "id_token" to idToken, "token_type" to "Bearer", "expires_in" to 86400))
        }
        server.createContext("/.well-known/jwks.json") { ex ->
            val key = keys.public as RSAPublicKey
            val (n, e) = listOf(key.modulus, key.publicExponent).map { b64.encodeToString(it.toByteArray()) }
            ApiServer.send(ex, 200, ApiServer.json("keys" to listOf(mapOf("kty" to "RSA", "use" to "sig", "alg" to "RS256", "kid" to "k1", "n" to n, "e" to e))))
        }
        server.createContext("/userinfo") { ex ->
            val email = tokens[ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")]
            // Answers only email, where Auth0's user info also carries sub and other profile
            // claims.
            if (email == null) ApiServer.send(ex, 401, error("invalid_token")) else ApiServer.send(ex, 200, ApiServer.json("email" to email))
        }
    }

    private fun clientId() = ApiServer.data["auth0_client_id"].asString

    private fun error(code: String) = ApiServer.json("error" to code, "error_description" to "Auth0: $code")

    private fun jwt(claims: Map<String, Any?>): String {
        val body = listOf(mapOf("alg" to "RS256", "kid" to "k1"), claims).joinToString(".") { b64.encodeToString(Gson().toJson(it).toByteArray()) }
        return body + "." + b64.encodeToString(Signature.getInstance("SHA256withRSA").apply { initSign(keys.private); update(body.toByteArray()) }.sign())
    }
}
