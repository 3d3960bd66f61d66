/*
 * Logs in by email and password, or by staff PIN when the PIN tab is selected, then clears the
 * loading flag. A success saves the session and reports it, and a failure sets the error message.
 * A staff PIN login that fails to connect first tries an offline PIN check.
 */
package site.melrera.android.ui.screens

import androidx.compose.runtime.MutableState
import site.melrera.android.data.api.ApiService
import site.melrera.android.data.models.AppSession
import site.melrera.android.data.preferences.SessionManager

// Suspend function to perform login
internal suspend fun performLogin(
    apiService: ApiService,
    deviceId: String,
    deviceName: String?,
    isStaffPinTab: MutableState<Boolean>,
    email: MutableState<String>,
    password: MutableState<String>,
    staffPin: MutableState<String>,
    isLoading: MutableState<Boolean>,
    sessionManager: SessionManager,
    onLoginSuccess: (AppSession) -> Unit,
    errorMessage: MutableState<String>
) {
    val result = if (!isStaffPinTab.value) {
        // deviceName must be non-null on either tab, because the !! throws before any request is
        // made.
        apiService.loginWithCredentials(email.value, password.value, deviceId, deviceName!!)
    } else {
        apiService.loginWithStaffPin(staffPin.value, deviceId, deviceName!!)
    }

    // Loading is cleared before the result is examined, so it resets on both success and failure.
    isLoading.value = false
    
    result.onSuccess { session ->
        sessionManager.saveSession(session)
        onLoginSuccess(session)
    }.onFailure { error ->
        val errMsg = error.message ?: "Authentication failed."
        // The offline fallback applies only on the PIN tab and only for a matching message,
        // compared case-insensitively: "unable to connect to host" qualifies, while "Invalid PIN"
        // sets errorMessage directly.
        if (isStaffPinTab.value && errMsg.contains("Unable to connect", ignoreCase = true)) {
            val offlineSession = sessionManager.verifyOfflineStaffPin(staffPin.value)
            if (offlineSession != null) {
                sessionManager.saveSession(offlineSession)
                onLoginSuccess(offlineSession)
            } else {
                errorMessage.value = errMsg
            }
        } else {
            errorMessage.value = errMsg
        }
    }
}
