package site.melrera.android.data.preferences

import android.content.Context
import com.google.gson.Gson
import java.security.MessageDigest
import site.melrera.android.data.models.AppSession

/**
 * Keeps the signed-in session, the last staff PIN offline grant and the default printer.
 */
class SessionManager(context: Context) {
    private val prefs = context.getSharedPreferences("melrera_session", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun getSession(): AppSession? = read(KEY_SESSION)

    fun saveSession(session: AppSession) {
        val editor = prefs.edit().putString(KEY_SESSION, gson.toJson(session))
        // A staff PIN sign-in leaves its grant behind, so the PIN can be checked offline later.
        if (session.offlineGrant?.staffPinHash != null) {
            editor.putString(KEY_STAFF_GRANT, gson.toJson(session))
        }
        editor.apply()
    }

    fun clearSession() {
        prefs.edit().remove(KEY_SESSION).apply()
    }

    /** The session of the last staff PIN sign-in when [pin] matches it and its grant holds. */
    fun verifyOfflineStaffPin(pin: String): AppSession? {
        val grant = read(KEY_STAFF_GRANT) ?: return null
        if (!grant.isOfflineGrantValid()) return null
        return grant.takeIf { it.offlineGrant?.staffPinHash == staffPinHash(it.user.id, pin) }
    }

    fun getPrinterMac(): String = prefs.getString(KEY_PRINTER_ADDRESS, "") ?: ""

    fun getPrinterConnectionType(): String = prefs.getString(KEY_PRINTER_TYPE, "") ?: ""

    fun saveDefaultPrinter(address: String, connectionType: String) {
        prefs.edit()
            .putString(KEY_PRINTER_ADDRESS, address)
            .putString(KEY_PRINTER_TYPE, connectionType.uppercase())
            .apply()
    }

    private fun read(key: String): AppSession? =
        prefs.getString(key, null)?.let { runCatching { gson.fromJson(it, AppSession::class.java) }.getOrNull() }

    companion object {
        private const val KEY_SESSION = "session"
        private const val KEY_STAFF_GRANT = "offline_staff_grant"
        private const val KEY_PRINTER_ADDRESS = "printer_address"
        private const val KEY_PRINTER_TYPE = "printer_connection_type"

        /** SHA-256 hex of "userId:pin", the form the server puts in a staff PIN grant. */
        fun staffPinHash(userId: String, pin: String): String =
            MessageDigest.getInstance("SHA-256").digest("$userId:$pin".toByteArray())
                .joinToString("") { "%02x".format(it) }
    }
}
