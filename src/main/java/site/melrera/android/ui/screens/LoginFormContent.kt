/*
 * Turns the login screen's captured state and services into an object that can be called as a
 * Compose column content lambda taking ColumnScope, Composer and changed flags. Each call forwards
 * every captured value, plus those three arguments, to loginScreenContent. The form therefore
 * reads and writes the same MutableState holders that were passed into the constructor.
 */
package site.melrera.android.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import site.melrera.android.data.api.ApiService
import site.melrera.android.data.models.AppSession
import site.melrera.android.data.preferences.SessionManager

// Login form content lambda bound to the state it captures
class LoginFormContent(
    private val scope: CoroutineScope,
    private val apiService: ApiService,
    private val sessionManager: SessionManager,
    private val onLoginSuccess: (AppSession) -> Unit,
    private val context: Context,
    private val deviceId: String,
    private val isStaffPinTab: MutableState<Boolean>,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val staffPin: MutableState<String>,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String>,
    private val deviceName: String
) : (ColumnScope, Composer, Int) -> Unit {

    /**
     * The Composer and changed flags are passed straight through, so loginScreenContent runs
     * within the caller's composition.
     */
    override fun invoke(columnScope: ColumnScope, composer: Composer, changed: Int) {
        loginScreenContent(
            scope, apiService, sessionManager, onLoginSuccess, context, deviceId,
            isStaffPinTab, email, password, staffPin, isLoading, errorMessage, deviceName,
            columnScope, composer, changed
        )
    }
}
