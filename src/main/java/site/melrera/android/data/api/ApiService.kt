/*
 * Posts JSON sign-in requests to the workspace server and turns the replies into AppSession
 * results or session validation states. The three public login calls go through signIn, which,
 * like validateSessionStatus, sends its request with post on the IO dispatcher. post builds one
 * JSON object from name/value pairs and returns the status code with the body text. An IOException
 * from post becomes the UNREACHABLE text. A non-2xx reply shows the server's "error" field when it
 * has one, else a fallback message.
 */
package site.melrera.android.data.api

import com.google.gson.Gson
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import site.melrera.android.data.models.AppSession

/**
 * The workspace server's mobile sign-in API. The base URL is the system property
 * "melrera.apiBaseUrl" when set, else the production server.
 */
class ApiService(
    private val baseUrl: String = System.getProperty("melrera.apiBaseUrl") ?: "https://pos-workspace.example"
) {
    /**
     * Parses 2xx reply bodies into AppSession.
     */
    private val gson = Gson()

    /**
     * Status code and body text; the body is "" when the connection gave no stream.
     */
    private class Reply(val code: Int, val body: String)

    suspend fun loginWithCredentials(email: String, password: String, deviceId: String, deviceName: String): Result<AppSession> =
        signIn("/api/mobile/auth/login", "email" to email, "password" to password, "deviceId" to deviceId, "deviceName" to deviceName)

    suspend fun loginWithStaffPin(pin: String, deviceId: String, deviceName: String): Result<AppSession> =
        signIn("/api/mobile/auth/staff-pin", "pin" to pin, "deviceId" to deviceId, "deviceName" to deviceName)

    suspend fun exchangeHandoverToken(token: String): Result<AppSession> =
        signIn("/api/mobile/auth/handover/exchange", "token" to token)

    /**
     * 2xx gives Valid with the parsed session, and 401 or 403 gives Unauthorized. Any other code,
     * such as 404 or 500, gives OfflineUnreachable("Server error 500"). A null storeId is sent as
     * JSON null.
     */
    suspend fun validateSessionStatus(token: String, companyId: String, storeId: String?, deviceId: String): SessionValidationStatus {
        val reply = try {
            post("/api/mobile/auth/session/validate", "token" to token, "companyId" to companyId, "storeId" to storeId, "deviceId" to deviceId)
        } catch (e: IOException) {
            // A connection, timeout or read failure is reported as offline with the UNREACHABLE
            // text rather than thrown.
            return SessionValidationStatus.OfflineUnreachable(UNREACHABLE)
        }
        return when (reply.code) {
            in 200..299 -> SessionValidationStatus.Valid(gson.fromJson(reply.body, AppSession::class.java))
            401, 403 -> SessionValidationStatus.Unauthorized(reason(reply, "Session expired. Please sign in again."))
            else -> SessionValidationStatus.OfflineUnreachable("Server error ${reply.code}")
        }
    }

    /**
     * Shared by the three login calls; only the path and the fields differ between them.
     */
    private suspend fun signIn(path: String, vararg fields: Pair<String, String?>): Result<AppSession> {
        val reply = try {
            post(path, *fields)
        } catch (e: IOException) {
            // Keeps the UNREACHABLE text as the message and the original exception as the cause.
            return Result.failure(IOException(UNREACHABLE, e))
        }
        return if (reply.code in 200..299) {
            // A body that doesn't parse into AppSession becomes a failed Result instead of an
            // exception.
            runCatching { gson.fromJson(reply.body, AppSession::class.java) }
        } else {
            Result.failure(Exception(reason(reply, "Authentication failed.")))
        }
    }

    /**
     * {"error":"Invalid PIN"} gives "Invalid PIN". An empty or non-JSON body makes JSONObject
     * throw, so runCatching yields null and the fallback is used. A missing or empty "error" gives
     * "" and also falls back.
     */
    private fun reason(reply: Reply, fallback: String): String =
        runCatching { JSONObject(reply.body).optString("error") }.getOrNull()?.takeIf { it.isNotEmpty() } ?: fallback

    private suspend fun post(path: String, vararg fields: Pair<String, String?>): Reply = withContext(Dispatchers.IO) {
        // A null value is stored as JSONObject.NULL, because put with null would drop the key. For
        // example, ("storeId" to null) becomes {"storeId":null}.
        val body = JSONObject().apply { fields.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }.toString()
        val conn = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            // Connect and read limits of 10 s and 15 s. A timeout throws SocketTimeoutException,
            // an IOException, which the callers map to UNREACHABLE.
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toByteArray()) }
            val code = conn.responseCode
            // For codes of 400 and up, HttpURLConnection's inputStream throws, so errorStream is
            // read to get the error JSON; it may be null, which gives "".
            val stream = if (code < 400) conn.inputStream else conn.errorStream
            Reply(code, stream?.bufferedReader()?.use { it.readText() } ?: "")
        } finally {
            // Runs on success and on exceptions, so the connection is released either way.
            conn.disconnect()
        }
    }

    companion object {
        /** PerformLogin looks for this text to fall back to the offline staff PIN check. */
        const val UNREACHABLE = "Unable to connect to the server."
    }
}
