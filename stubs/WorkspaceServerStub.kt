// STAND-IN for the workspace server, which can't be had here. A small HTTP server on 127.0.0.1
// that does the work of the four mobile sign-in calls ApiService makes: email/password sign-in,
// staff PIN sign-in, handover-token exchange and session validation. It keeps its users, staff
// PINs and the tokens it issues in memory, checks them for real and answers a rejection with its
// reason as {"error": "..."}. Point the app at it with the system property "melrera.apiBaseUrl".
package site.melrera.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class WorkspaceServerStub(private val offlineGrantMillis: Long = 12 * 60 * 60 * 1000L) : AutoCloseable {
    data class User(
        val email: String, val password: String, val name: String, val role: String,
        val companyId: String, val companySlug: String, val storeId: String?, val staffPin: String? = null,
        val id: String = UUID.randomUUID().toString()
    )

    private class Issued(val user: User, val deviceId: String, val staffPinSignIn: Boolean)

    private val users = ConcurrentHashMap<String, User>()
    private val sessions = ConcurrentHashMap<String, Issued>()
    private val handoverTokens = ConcurrentHashMap<String, User>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        route("/api/mobile/auth/login") { body ->
            val user = users[body.optString("email").lowercase()]?.takeIf { it.password == body.optString("password") }
                ?: return@route 401 to error("Invalid email or password.")
            200 to issue(user, body.optString("deviceId"), staffPinSignIn = false)
        }
        route("/api/mobile/auth/staff-pin") { body ->
            val pin = body.optString("pin")
            val user = users.values.firstOrNull { pin.isNotEmpty() && it.staffPin == pin }
                ?: return@route 401 to error("Invalid staff PIN.")
            200 to issue(user, body.optString("deviceId"), staffPinSignIn = true)
        }
        route("/api/mobile/auth/handover/exchange") { body ->
            // A sign-in link's token works once.
            val user = handoverTokens.remove(body.optString("token"))
                ?: return@route 401 to error("This sign-in link is invalid or has expired.")
            200 to issue(user, "", staffPinSignIn = false)
        }
        route("/api/mobile/auth/session/validate") { body ->
            val issued = sessions[body.optString("token")]
                ?: return@route 401 to error("Your session was revoked. Please sign in again.")
            if (issued.user.companyId != body.optString("companyId")) {
                return@route 401 to error("This session belongs to another company.")
            }
            200 to sessionJson(body.optString("token"), issued)
        }
    }

    fun addUser(user: User): User = user.also { users[it.email.lowercase()] = it }

    /** What the web workspace does when it sends a user to the app's callback link. */
    fun issueHandoverToken(email: String): String =
        UUID.randomUUID().toString().also { handoverTokens[it] = users.getValue(email.lowercase()) }

    fun revokeSession(token: String) {
        sessions.remove(token)
    }

    fun start(): WorkspaceServerStub = apply { server.start() }

    override fun close() = server.stop(0)

    private fun issue(user: User, deviceId: String, staffPinSignIn: Boolean): JSONObject {
        val token = UUID.randomUUID().toString()
        val issued = Issued(user, deviceId, staffPinSignIn)
        sessions[token] = issued
        return sessionJson(token, issued)
    }

    private fun sessionJson(token: String, issued: Issued): JSONObject {
        val user = issued.user
        val grant = JSONObject().put("expiresAt", System.currentTimeMillis() + offlineGrantMillis)
        if (issued.staffPinSignIn) grant.put("staffPinHash", sha256("${user.id}:${user.staffPin}"))
        return JSONObject()
            .put("token", token)
            .put("handoverToken", UUID.randomUUID().toString().also { handoverTokens[it] = user })
            .put("activeStoreId", user.storeId ?: JSONObject.NULL)
            .put("company", JSONObject().put("id", user.companyId).put("slug", user.companySlug))
            .put("device", JSONObject().put("deviceId", issued.deviceId))
            .put("user", JSONObject().put("id", user.id).put("name", user.name).put("role", user.role))
            .put("offlineGrant", grant)
    }

    private fun error(reason: String) = JSONObject().put("error", reason)

    private fun route(path: String, handle: (JSONObject) -> Pair<Int, JSONObject>) {
        server.createContext(path) { exchange: HttpExchange ->
            val (code, reply) = try {
                if (exchange.requestMethod != "POST") 405 to error("Method not allowed.")
                else handle(JSONObject(exchange.requestBody.bufferedReader().readText()))
            } catch (e: Exception) {
                400 to error("Bad request: ${e.message}")
            }
            val bytes = reply.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
