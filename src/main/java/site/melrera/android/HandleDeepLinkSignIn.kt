package site.melrera.android

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import site.melrera.android.data.api.ApiService
import site.melrera.android.data.models.AppSession
import site.melrera.android.data.preferences.SessionManager

suspend fun MainActivity.handleDeepLinkSignIn(
    apiService: ApiService,
    sessionManager: SessionManager,
    context: Context,
    currentSession: MutableState<AppSession?>,
    isCheckingSession: MutableState<Boolean>
) {
    val uri = deepLinkUri ?: return
    if (uri.scheme != "melrera" || uri.host != "callback") return

    val token = uri.getQueryParameter("token")
    // An empty destination counts as absent, so the session's own destination is kept; for
    // example, ?destination= leaves newSession.destination unchanged.
    val destination = uri.getQueryParameter("destination")?.takeIf { it.isNotEmpty() }
    if (token.isNullOrEmpty()) return

    isCheckingSession.value = true
    val signInResult = apiService.exchangeHandoverToken(token)
    signInResult.onSuccess { newSession ->
        val sessionWithDestination = newSession.copy(
            destination = destination ?: newSession.destination
        )
        sessionManager.saveSession(sessionWithDestination)
        currentSession.value = sessionWithDestination
        Toast.makeText(context, "Welcome, ${sessionWithDestination.user.name}", Toast.LENGTH_SHORT).show()
    }.onFailure { exception ->
        Toast.makeText(context, "Sign-in failed: ${exception.message}", Toast.LENGTH_LONG).show()
    }
    isCheckingSession.value = false
    // Clearing the link consumes it, so validateStoredSession, which returns early while
    // deepLinkUri is set, no longer skips its check.
    deepLinkUri = null
}
