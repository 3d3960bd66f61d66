/*
 * Shows a dialog that lists the given Bluetooth devices as bordered cards with name and address.
 * Tapping a card only calls onDeviceSelected with that device; the dialog doesn't hide itself, so
 * the caller closes it by changing its own state. Cancel and outside dismissal both call
 * onDismiss. The Cancel button reuses the shared content in BluetoothScannerDialogContent.
 */
package site.melrera.android.ui.components

import android.bluetooth.BluetoothDevice
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Lists the paired Bluetooth devices; the one tapped is handed to [onDeviceSelected]. */
@Composable
fun BluetoothScannerDialog(
    devices: List<BluetoothDevice>,
    onDeviceSelected: (BluetoothDevice) -> Unit,
    onDismiss: () -> Unit
) {
    // The confirm slot is left empty because tapping a card is the selection.
    AlertDialog(
        onDismissRequest = onDismiss,
        shape = RectangleShape,
        title = { Text("Choose a printer", fontWeight = FontWeight.Black) },
        text = {
            Column {
                // With an empty list only this message shows, as forEach then draws nothing.
                if (devices.isEmpty()) Text("No paired Bluetooth devices.")
                devices.forEach { device ->
                    Column(
                        Modifier.fillMaxWidth().padding(vertical = 4.dp).border(2.dp, Color.Black)
                            .clickable { onDeviceSelected(device) }.padding(12.dp)
                    ) {
                        // A device's name can be null, so a placeholder is shown instead.
                        Text(device.name ?: "Unknown device", fontWeight = FontWeight.Bold)
                        // The address is what callers such as SettingsScreen save as the default
                        // printer.
                        Text(device.address)
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            Button(
                onClick = onDismiss,
                shape = RectangleShape,
                colors = ButtonDefaults.buttonColors(containerColor = Color.Black),
                content = BluetoothScannerDialogContent.cancelButtonContent
            )
        }
    )
}

