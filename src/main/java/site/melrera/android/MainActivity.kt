/*
 * Hosts the app's single Compose screen, which shows a loading view, a login screen or a WebView
 * of the web workspace, depending on session state. onCreate builds the session, API, offline
 * database, Bluetooth and printer objects once and hands them to the Compose tree and to the
 * JavaScript bridge. Deep-link intents from onCreate and onNewIntent land in the observable
 * deepLinkUri, which re-runs the sign-in effect whenever it changes. Once a session exists, a
 * target page is chosen from the session's destination or role and loaded through an auth handover
 * URL.
 */
package site.melrera.android

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URLEncoder
import site.melrera.android.data.api.ApiService
import site.melrera.android.data.local.OfflineDatabaseHelper
import site.melrera.android.data.preferences.SessionManager
import site.melrera.android.hardware.UnifiedPrinterManager
import site.melrera.android.hardware.bluetooth.BluetoothPrinterService
import site.melrera.android.ui.components.BluetoothScannerDialog
import site.melrera.android.ui.screens.LoginScreen
import site.melrera.android.ui.screens.MainWebViewScreen
import site.melrera.android.ui.viewmodels.BluetoothViewModel
import site.melrera.android.webbridge.DeviceConnectedEvent
import site.melrera.android.webbridge.WebAppInterface

class MainActivity : ComponentActivity() {
    /**
     * Holds the WebView's file chooser callback between launching the document picker and
     * receiving its result; only one is kept, so a second request replaces the first.
     */
    private var filePickerCallback: ((Array<Uri>?) -> Unit)? = null
    /**
     * Compose state, so assigning it from handleIntent recomposes the content and restarts the
     * LaunchedEffect keyed on it.
     */
    internal var deepLinkUri by mutableStateOf<Uri?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Runs before setContent so a launching VIEW intent is already in deepLinkUri on first
        // composition.
        handleIntent(intent)

        val sessionManager = SessionManager(this)
        val apiService = ApiService()
        val offlineDb = OfflineDatabaseHelper(this)
        val bluetoothService = BluetoothPrinterService(this)
        // The printer manager and the bridge share the same session manager, Bluetooth service and
        // offline database instances.
        val printerManager = UnifiedPrinterManager(this, sessionManager, bluetoothService, offlineDb)
        val bridge = WebAppInterface(printerManager, offlineDb)
        
        val bluetoothViewModel = BluetoothViewModel()

        // Keeps WebView contents from being inspected through remote debugging.
        WebView.setWebContentsDebuggingEnabled(false)

        setContent {
            // The state object itself is kept, not just its value, so the sign-in and validation
            // helpers below can read and write the session.
            val currentSessionState = remember { mutableStateOf(sessionManager.getSession()) }
            var currentSession by currentSessionState

            // Reassigned on each recomposition; logout clears stored data and nulls the session,
            // which switches the screen to LoginScreen.
            bridge.onLogout = {
                sessionManager.clearSession()
                currentSession = null
            }

            // Starts true only when a stored session exists, so the loading view shows while it is
            // checked; with no session the login screen shows at once.
            val isCheckingSessionState = remember { mutableStateOf(currentSession != null) }
            var isCheckingSession by isCheckingSessionState
            var showScanner by remember { mutableStateOf(false) }
            // The web page opens the Bluetooth device dialog through the bridge by setting this
            // flag.
            bridge.onOpenScanner = { showScanner = true }
            
            val context = LocalContext.current
            val uri = deepLinkUri
            // Keyed on the URI, so it runs on first composition, even with a null URI, and again
            // each time a new deep link arrives.
            LaunchedEffect(uri) {
                handleDeepLinkSignIn(
                    apiService = apiService,
                    sessionManager = sessionManager,
                    context = context,
                    currentSession = currentSessionState,
                    isCheckingSession = isCheckingSessionState
                )
            }

            // Keyed on Unit, so it runs once for as long as this content stays composed.
            LaunchedEffect(Unit) {
                validateStoredSession(
                    apiService = apiService,
                    sessionManager = sessionManager,
                    context = context,
                    currentSession = currentSessionState,
                    isCheckingSession = isCheckingSessionState
                )
            }

            val permissionLauncher = rememberLauncherForActivityResult(
                contract = ActivityResultContracts.RequestMultiplePermissions()
            ) { permissions ->
                // Below Android 12 BLUETOOTH_CONNECT is not asked for, so its missing entry counts as
                // granted there; from Android 12 on, paired devices are fetched only after a grant.
                val isGranted = permissions[Manifest.permission.BLUETOOTH_CONNECT] ?: (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                if (isGranted) {
                    bluetoothViewModel.fetchPairedDevices(context)
                }
            }

            // Asks for permissions once when the content first composes; the answer arrives in the
            // callback above.
            LaunchedEffect(Unit) {
                doRequestNeededPermissions(permissionLauncher)
            }

            val filePickerLauncher = rememberLauncherForActivityResult(
                contract = ActivityResultContracts.OpenMultipleDocuments()
            ) { uris ->
                filePickerCallback?.invoke(uris.toTypedArray())
                // Cleared after use so the same callback is not called again; on cancel the
                // contract returns an empty list, so the callback gets an empty array.
                filePickerCallback = null
            }

            // Checked in order: loading first, then login, then the workspace.
            if (isCheckingSession) {
                Box(
                    modifier = Modifier.fillMaxSize().background(Color(0xFF0F172A)),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(color = Color(0xFF38BDF8))
                        Spacer(modifier = Modifier.height(16.dp))
                        Text("Opening MelreRa Workspace...", color = Color.White, fontSize = 14.sp)
                    }
                }
            } else if (currentSession == null) {
                LoginScreen(
                    sessionManager = sessionManager,
                    apiService = apiService,
                    onLogin = { session ->
                        currentSession = session
                    }
                )
            } else {
                // Not null here because the branch above handles the null case.
                val session = currentSession!!

                // Production Web URL
                val baseUrl = "https://pos-workspace.example"

                // A null or empty slug falls back to "admin", giving "/admin/admin" for admin-role
                // users.
                val companySlug = session.company.slug?.takeIf { it.isNotEmpty() } ?: "admin"
                val storeId = session.activeStoreId
                val deviceId = session.device.deviceId
                val role = session.user.role
                // A non-empty destination wins over the role; otherwise STAFF and CASHIER go to
                // the store POS page with store and device ids in the query, SUPER_ADMIN and AGENT
                // to their own sections, and every other role to the company admin page.
                val destination = session.destination?.takeIf { it.isNotEmpty() }

                // Deep-link to the specific dashboard page the user requested
                val targetPath = if (destination != null) {
                    destination
                } else if (role == "STAFF" || role == "CASHIER") {
                    "/admin/$companySlug/storepos?storeId=$storeId&deviceId=$deviceId"
                } else if (role == "SUPER_ADMIN") {
                    "/super-admin"
                } else if (role == "AGENT") {
                    "/agents"
                } else {
                    "/admin/$companySlug"
                }

                // Build full production URL
                val fullTargetUrl = if (targetPath.startsWith("http")) {
                    // Destinations starting with "http" are used as they are; relative paths are
                    // appended to baseUrl, e.g. "/agents" becomes baseUrl followed by "/agents".
                    targetPath
                } else {
                    "${baseUrl}${targetPath}"
                }

                // Encoded so the target's own ?, & and = stay inside the target parameter instead
                // of splitting the handover query.
                val encodedTarget = URLEncoder.encode(fullTargetUrl, "UTF-8")

                // Use handover token to bootstrap web session
                val tokenToUse = session.handoverToken?.takeIf { it.isNotEmpty() } ?: session.token
                // Uses the handover token when non-empty, else the session token; the token goes
                // into the query without encoding.
                val authHandoverUrl = "${baseUrl}/api/auth/handover?token=$tokenToUse&target=$encodedTarget&platform=ANDROID"

                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    // onPickFiles stores the callback before launching so the picker result can be
                    // delivered to it.
                    MainWebViewScreen(
                        url = authHandoverUrl,
                        directFallbackUrl = fullTargetUrl,
                        webInterface = bridge,
                        onPickFiles = { mimeTypes, callback ->
                            filePickerCallback = callback
                            filePickerLauncher.launch(mimeTypes)
                        }
                    )
                }
            }

            // Drawn after the branches above so the dialog overlays whichever screen is showing;
            // choosing a device sends its address to the bridge as a BLUETOOTH connection event
            // and closes the dialog.
            if (showScanner) {
                BluetoothScannerDialog(
                    devices = bluetoothViewModel.pairedDevices,
                    onDeviceSelected = { device ->
                        DeviceConnectedEvent(device.address, bridge, "BLUETOOTH").dispatch()
                        showScanner = false
                    },
                    onDismiss = { showScanner = false }
                )
            }
        }
    }

    /**
     * Called when a new intent reaches this running instance; the deep link updates deepLinkUri,
     * which re-triggers the sign-in effect.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * Only VIEW intents carrying data are taken; any other intent leaves deepLinkUri unchanged, so
     * an earlier link stays set.
     */
    private fun handleIntent(intent: Intent?) {
        if (intent?.action == Intent.ACTION_VIEW && intent.data != null) {
            deepLinkUri = intent.data
        }
    }
}
