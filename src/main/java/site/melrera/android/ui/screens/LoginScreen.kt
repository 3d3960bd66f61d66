/*
 * Builds the sign-in screen. LoginScreen remembers the device id, the device name and the form's
 * state holders, and passes them to a LoginFormContent object that the Column receives as its
 * content. That object forwards everything to loginScreenContent. loginScreenContent builds the
 * tabs, fields, error text and button, then invokes them with the given composer and change flags.
 * SIGN IN sets loading, clears the error and launches performLogin in the remembered coroutine
 * scope with the same state objects, so any state it writes shows on the form.
 */
package site.melrera.android.ui.screens

import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import site.melrera.android.data.api.ApiService
import site.melrera.android.data.models.AppSession
import site.melrera.android.data.preferences.SessionManager

/**
 * Covers the cast of LoginFormContent to the Column's content type below.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun LoginScreen(sessionManager: SessionManager, apiService: ApiService, onLogin: (AppSession) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once and kept across recompositions; a null ANDROID_ID falls back to the fixed
    // "android-device".
    val deviceId = remember {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "android-device"
    }
    // Not remembered, so it is rebuilt on each recomposition from the constant Build fields.
    val deviceName = "${Build.MANUFACTURER} ${Build.MODEL}"
    // false means the email tab is shown first.
    val isStaffPinTab = remember { mutableStateOf(false) }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val staffPin = remember { mutableStateOf("") }
    // While true, the button is disabled and shows a spinner.
    val isLoading = remember { mutableStateOf(false) }
    // "" means no error is shown.
    val errorMessage = remember { mutableStateOf("") }

    // The Column runs the LoginFormContent object as its content, which carries the state above
    // into loginScreenContent.
    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFFFFD93D)).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
        content = LoginFormContent(
            scope, apiService, sessionManager, onLogin, context, deviceId,
            isStaffPinTab, email, password, staffPin, isLoading, errorMessage, deviceName
        ) as @Composable ColumnScope.() -> Unit
    )
}

/** The login form: email/password and staff PIN tabs, the error message and the loading state. */
fun loginScreenContent(
    scope: CoroutineScope,
    apiService: ApiService,
    sessionManager: SessionManager,
    onLoginSuccess: (AppSession) -> Unit,
    context: Context,
    deviceId: String,
    isStaffPinTab: MutableState<Boolean>,
    email: MutableState<String>,
    password: MutableState<String>,
    staffPin: MutableState<String>,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    deviceName: String,
    columnScope: ColumnScope,
    composer: Composer,
    changed: Int
) {
    // The whole form as one column-scoped lambda; it is invoked at the end with the caller's
    // scope, composer and flags.
    val content: @Composable ColumnScope.() -> Unit = {
        Text("MelreRa POS", fontSize = 28.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(24.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Switching tabs only flips isStaffPinTab; email, password and PIN are kept in
            // separate states, so values typed in the other tab survive.
            LoginTab("Email", selected = !isStaffPinTab.value, Modifier.weight(1f)) { isStaffPinTab.value = false }
            LoginTab("Staff PIN", selected = isStaffPinTab.value, Modifier.weight(1f)) { isStaffPinTab.value = true }
        }
        Spacer(Modifier.height(16.dp))
        Column(Modifier.fillMaxWidth().neoShadow().background(Color.White).border(3.dp, Color.Black).padding(16.dp)) {
            if (isStaffPinTab.value) {
                // Shown only on the PIN tab; the email and password fields leave composition while
                // it is up.
                OutlinedTextField(
                    value = staffPin.value,
                    onValueChange = { staffPin.value = it.filter(Char::isDigit) },
                    label = { Text("PIN") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    modifier = Modifier.fillMaxWidth()
                )
            } else {
                OutlinedTextField(email.value, { email.value = it.trim() }, Modifier.fillMaxWidth(), label = { Text("Email") })
                // Not trimmed: the password is kept exactly as typed.
                OutlinedTextField(
                    value = password.value,
                    onValueChange = { password.value = it },
                    label = { Text("Password") },
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth()
                )
            }
            // The error appears inside the card, below whichever fields are showing.
            if (errorMessage.value.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(errorMessage.value, color = Color(0xFFD32F2F))
            }
        }
        Spacer(Modifier.height(24.dp))
        Button(
            onClick = {
                isLoading.value = true
                errorMessage.value = ""
                scope.launch {
                    // Gets the state holders rather than their values, so it reads the fields as
                    // they are when it runs and can write isLoading and errorMessage back.
                    performLogin(
                        apiService, deviceId, deviceName, isStaffPinTab, email, password, staffPin,
                        isLoading, sessionManager, onLoginSuccess, errorMessage
                    )
                }
            },
            enabled = !isLoading.value,
            modifier = Modifier.fillMaxWidth().height(56.dp).neoShadow(),
            shape = RectangleShape,
            colors = ButtonDefaults.buttonColors(containerColor = Color.Black)
        ) {
            // The spinner replaces the label while loading.
            if (isLoading.value) CircularProgressIndicator(color = Color.White) else Text("SIGN IN")
        }
    }
    (content as ComposableLambda).invoke(columnScope, composer, changed)
}

/**
 * The selected tab is black with white text, and the other is inverted.
 */
@Composable
private fun LoginTab(label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = RectangleShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (selected) Color.Black else Color.White,
            contentColor = if (selected) Color.White else Color.Black
        )
    ) { Text(label) }
}
