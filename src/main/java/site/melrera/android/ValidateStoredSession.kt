/*
 * Rechecks a saved session with the server when no deep link is pending, then keeps, refreshes or
 * clears it. A valid answer replaces the stored session and an unauthorized one clears it. An
 * unreachable server falls back to the session's local offline grant. Changes are written to both
 * SessionManager and the Compose state, and the checking flag is lowered once a status has been
 * handled.
 */
package site.melrera.android

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import site.melrera.android.data.api.ApiService
import site.melrera.android.data.api.SessionValidationStatus
import site.melrera.android.data.models.AppSession
import site.melrera.android.data.preferences.SessionManager

suspend fun MainActivity.validateStoredSession(
    apiService: ApiService,
    sessionManager: SessionManager,
    context: Context,
    currentSession: MutableState<AppSession?>,
    isCheckingSession: MutableState<Boolean>
) {
    // If deep link exists, handleDeepLinkSignIn handles it
    if (deepLinkUri != null) return

    val session = currentSession.value ?: return

    when (
        val status = apiService.validateSessionStatus(
            session.token,
            session.company.id,
            session.activeStoreId,
            session.device.deviceId,
        )
    ) {
        is SessionValidationStatus.Valid -> {
            // The server's copy wins, except that a locally kept destination survives when the
            // server returns none; for example, local "x" with server null keeps "x".
            val sessionWithDestination = if (session.destination != null && status.session.destination == null) {
                status.session.copy(destination = session.destination)
            } else {
                status.session
            }
            sessionManager.saveSession(sessionWithDestination)
            currentSession.value = sessionWithDestination
        }
        is SessionValidationStatus.Unauthorized -> {
            sessionManager.clearSession()
            currentSession.value = null
            Toast.makeText(
                context,
                status.reason,
                Toast.LENGTH_LONG,
            ).show()
        }
        is SessionValidationStatus.OfflineUnreachable -> {
            // When offline, the stored session is reused unchanged and not re-saved, but only
            // while its offline grant is still valid.
            if (session.isOfflineGrantValid()) {
                currentSession.value = session
                Toast.makeText(
                    context,
                    "Offline mode active — Workspace opened from local store.",
                    Toast.LENGTH_SHORT,
                ).show()
            } else {
                sessionManager.clearSession()
                currentSession.value = null
                Toast.makeText(
                    context,
                    "Offline authorization grant expired. Please connect to the internet to renew.",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }
    isCheckingSession.value = false
}
