/*
 * Shows the saved default printer and lets the user pick a paired Bluetooth device as the new one.
 * The saved address and type are read from SessionManager into local state once, and empty values
 * show as "Not set" and "-". A pick is written through SessionManager and mirrored in that state,
 * so the card updates at once. The button asks the view model for paired devices before opening
 * the dialog.
 */
package site.melrera.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import site.melrera.android.data.preferences.SessionManager
import site.melrera.android.ui.components.BluetoothScannerDialog
import site.melrera.android.ui.viewmodels.BluetoothViewModel

/** The default printer and its connection type; a paired Bluetooth printer can be chosen. */
@Composable
fun SettingsScreen() {
    val context = LocalContext.current
    // remember keeps one SessionManager and one view model across recompositions instead of
    // creating new ones.
    val sessionManager = remember { SessionManager(context) }
    val bluetoothViewModel = remember { BluetoothViewModel() }
    // The pair holds the address and then the type. It is read only on first composition, so a
    // printer saved elsewhere shows only when the screen is composed anew.
    var printer by remember { mutableStateOf(sessionManager.getPrinterMac() to sessionManager.getPrinterConnectionType()) }
    var showScanner by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().background(Color(0xFFFFD93D)).safeDrawingPadding().padding(24.dp)) {
        Text("SETTINGS", fontSize = 28.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(24.dp))
        Column(Modifier.fillMaxWidth().neoShadow().background(Color.White).border(3.dp, Color.Black).padding(16.dp)) {
            Text("Default printer", fontWeight = FontWeight.Bold)
            Text(printer.first.ifEmpty { "Not set" })
            // Types are saved uppercased, so this reads, for example, "BLUETOOTH".
            Text("Connection: ${printer.second.ifEmpty { "-" }}")
        }
        Spacer(Modifier.height(24.dp))
        // The paired devices are fetched first, then the flag opens the dialog with the view
        // model's list.
        Button(
            onClick = {
                bluetoothViewModel.fetchPairedDevices(context)
                showScanner = true
            },
            modifier = Modifier.fillMaxWidth().height(56.dp).neoShadow(),
            shape = RectangleShape,
            colors = ButtonDefaults.buttonColors(containerColor = Color.Black)
        ) { Text("CHOOSE BLUETOOTH PRINTER") }
    }

    if (showScanner) {
        // A pick saves the address with type "BLUETOOTH", which UnifiedPrinterManager sends
        // through BluetoothPrinterService, then updates the card and closes the dialog.
        BluetoothScannerDialog(
            devices = bluetoothViewModel.pairedDevices,
            onDeviceSelected = { device ->
                sessionManager.saveDefaultPrinter(device.address, "BLUETOOTH")
                printer = device.address to "BLUETOOTH"
                showScanner = false
            },
            onDismiss = { showScanner = false }
        )
    }
}
