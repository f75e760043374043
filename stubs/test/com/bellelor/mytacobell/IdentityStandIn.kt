/*
 * Stand-in for the hosted OAuth2 identity service, for the tests only: an HTTPS server on
 * 127.0.0.1:443 that the tests' hosts file names for the service's host. It answers the token and
 * user info endpoints for the users its caller hands it; issueCode plays the hosted sign-in page.
 */
package com.bellelor.mytacobell

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class IdentityStandIn(private val clientId: String, private val redirectUri: String) {
    private val codes = ConcurrentHashMap<String, Map<String, String>>()
    val refreshTokens: MutableMap<String, Map<String, String>> = ConcurrentHashMap()
    val accessTokens: MutableMap<String, Map<String, String>> = ConcurrentHashMap()
    val idTokens: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Issues a one-time authorization code for a user, given by the claims that user info returns.
     */
    fun issueCode(user: Map<String, String>) = fresh().also { codes[it] = user }

    fun start(keyStore: File, password: String) {
        val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, password.toCharArray()) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, password.toCharArray()) }.keyManagers
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        server.createContext("/oauth2/token") { it.answer(token(it)) }
        server.createContext("/oauth2/userInfo") { exchange ->
            val user = accessTokens[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
            exchange.answer(if (user == null) 401 to mapOf("error" to "invalid_token") else 200 to user)
        }
        server.start()
    }

    private fun token(exchange: HttpExchange): Pair<Int, Map<String, Any>> {
        val form = exchange.requestBody.readBytes().decodeToString().split("&").associate {
            val (name, value) = it.split("=", limit = 2).map { part -> URLDecoder.decode(part, "UTF-8") }
            name to value
        }
        // This stub requires client_id and redirect_uri on every grant, while OAuth2 asks for
        // redirect_uri only with an authorization code and not on a refresh.
        if (exchange.requestMethod != "POST" || form["client_id"] != clientId || form["redirect_uri"] != redirectUri) {
            return 400 to mapOf("error" to "invalid_client")
        }
        val user = when (form["grant_type"]) {
            "authorization_code" -> form["code"]?.let { codes.remove(it) }
            "refresh_token" -> refreshTokens[form["refresh_token"]]
            else -> null
        } ?: return 400 to mapOf("error" to "invalid_grant")
        // expires_in announces 3600 seconds, yet in this stub an access token stays valid for as
        // long as the server runs, unlike an OAuth2 service, which rejects it once it expires.
        val tokens = mutableMapOf<String, Any>(
            "id_token" to fresh().also { idTokens += it }, "access_token" to fresh(), "expires_in" to 3600, "token_type" to "Bearer",
        )
        accessTokens[tokens.getValue("access_token") as String] = user
        if (form["grant_type"] == "authorization_code") {
            tokens["refresh_token"] = fresh().also { refreshTokens[it] = user }
        }
        return 200 to tokens
    }

    private fun fresh() = UUID.randomUUID().toString()

    private fun HttpExchange.answer(answer: Pair<Int, Map<String, Any>>) {
        val json = JsonObject(answer.second.mapValues { (_, value) -> if (value is Int) JsonPrimitive(value) else JsonPrimitive(value.toString()) })
        val body = json.toString().toByteArray()
        responseHeaders.set("Content-Type", "application/json")
        sendResponseHeaders(answer.first, body.size.toLong())
        responseBody.use { it.write(body) }
    }
}
