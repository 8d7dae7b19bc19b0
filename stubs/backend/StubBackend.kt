// Stand-in for the service's auth and graph servers, which can't be reached from here: one small HTTPS
// server on 127.0.0.1:443 that answers the app's endpoints from the users in users.json. The test JVM
// resolves the service's host names to this machine (hosts, beside this file) and trusts the certificate
// that build/resources.sh makes; the server serves with that same keystore. Mail is not sent: a magic
// link is printed and kept in `mailbox`.
package stubs.backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StubBackend {
    private val users: List<JsonObject> = JsonParser.parseString(File("stubs/backend/users.json").readText())
        .asJsonArray.map { it.asJsonObject }
    private val tokens = ConcurrentHashMap<String, String>()
    private val codes = ConcurrentHashMap<String, String>()

    /** The last magic link "mailed" to each address. */
    val mailbox = ConcurrentHashMap<String, String>()
    /** Each request as "METHOD host path", in the order they came. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    private var server: HttpsServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keyStore, password)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(keyManagers.keyManagers, null, null)
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { exchange -> try { answer(exchange) } finally { exchange.close() } }
            start()
        }
    }

    /** A token for the user of this email, as a sign-in would give. */
    fun signIn(email: String): String = UUID.randomUUID().toString().also { tokens[it] = email }

    fun isSignedIn(token: String) = tokens.containsKey(token)

    private fun answer(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").substringBefore(':')
        val path = exchange.requestURI.path
        requests.add("${exchange.requestMethod} $host $path")
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val params = if (body.isBlank()) JsonObject() else JsonParser.parseString(body).asJsonObject
        val token = exchange.requestHeaders.getFirst("Authorization")
        val reply = when ("${exchange.requestMethod} $path") {
            "POST /auth/sign_in" -> signIn(host, params)
            "POST /auth/magic_link" -> magicLink(host, params)
            "POST /auth/tokens" -> exchangeCode(exchange.requestURI.query?.substringAfter("auth_code=") ?: "")
            "DELETE /auth/sign_out" -> JsonObject().apply { addProperty("revoked", token != null && tokens.remove(token) != null) }
            "POST /graph/query" -> graph(tokens[token ?: ""], params)
            else -> error("Not found")
        }
        val bytes = Gson().toJson(reply).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(if (reply.has("error")) 400 else 200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun user(email: String?) = users.firstOrNull { it["email"].asString.equals(email, ignoreCase = true) }

    // The web host beside an auth host: auth.acme.example gives app.acme.example, a dev "-aditus" its "-web".
    private fun webHost(authHost: String) =
        if (authHost.startsWith("auth.")) authHost.replaceFirst("auth.", "app.") else authHost.replace("-aditus.", "-web.")

    private fun signIn(host: String, params: JsonObject): JsonObject {
        val user = user(params["email"]?.asString) ?: return error("No account for this email")
        val password = params["password"]?.asString
        return JsonObject().apply {
            if (password == null) {
                addProperty("method", user["method"].asString)
                if (user["method"].asString != "password") addProperty("sso_url", "https://${webHost(host)}/sso/${user["id"]}")
            } else if (user["password"]?.asString == password) {
                addProperty("token", signIn(user["email"].asString))
            } else {
                return error("Wrong email or password")
            }
        }
    }

    private fun magicLink(host: String, params: JsonObject): JsonObject {
        val user = user(params["email"]?.asString) ?: return error("No account for this email")
        val code = UUID.randomUUID().toString().replace("-", "")
        codes[code] = user["email"].asString
        val link = "https://${webHost(host)}/accounts/magic_link/$code"
        mailbox[user["email"].asString] = link
        println("Stand-in mail to ${user["email"].asString}: $link")
        return JsonObject().apply { addProperty("message", "sent") }
    }

    private fun exchangeCode(code: String): JsonObject {
        val email = codes.remove(code) ?: return error("The link expired")
        return JsonObject().apply { addProperty("token", signIn(email)) }
    }

    private fun graph(email: String?, params: JsonObject): JsonObject {
        val user = user(email) ?: return error("Not signed in")
        val me = JsonObject()
        if (params["query"]?.asString.orEmpty().contains("notifications")) {
            me.add("notifications", JsonObject().apply { addProperty("totalCount", user["unread"].asInt) })
        } else {
            for (field in listOf("id", "name", "email")) me.add(field, user[field])
            me.add("avatar", user["avatar"]?.let { url ->
                JsonObject().apply { listOf("medium", "small", "original").forEach { add(it, url) } }
            })
            me.add("organization", JsonObject().apply { add("title", user["organization"]) })
            val edges = JsonArray()
            user["teams"].asJsonArray.forEach { team ->
                edges.add(JsonObject().apply { add("node", JsonObject().apply { add("title", team) }) })
            }
            me.add("teams", JsonObject().apply { add("edges", edges) })
        }
        return JsonObject().apply { add("data", JsonObject().apply { add("me", me) }) }
    }

    private fun error(message: String) = JsonObject().apply { addProperty("error", message) }
}
