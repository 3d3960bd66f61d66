/*
 * Sends a cash-drawer pulse to the printer by raw TCP socket or Bluetooth, chosen by connection
 * type, and returns false rather than throwing on any exception.
 */
package site.melrera.android.hardware

import android.util.Log
import java.net.InetSocketAddress
import java.net.Socket

internal suspend fun UnifiedPrinterManager.kickCashDrawer(
    connectionType: String,
    printerId: String?,
    drawerPulse: ByteArray
): Boolean {
    return try {
        when {
            connectionType.uppercase() == "NETWORK" -> {
                // An explicit printerId wins over the stored session address; an empty result
                // aborts with false.
                val ip = printerId ?: sessionManager.getPrinterMac()
                if (ip.isEmpty()) return false
                val parts = ip.split(":")
                val host = parts[0]
                // "host:9101" gives port 9101, while a missing or non-numeric port falls back to
                // 9100.
                val port = if (parts.size > 1) parts[1].toIntOrNull() ?: 9100 else 9100
                Socket().use { s ->
                    s.connect(InetSocketAddress(host, port), 3000)
                    s.getOutputStream().write(drawerPulse)
                    s.getOutputStream().flush()
                }
                true
            }
            connectionType.uppercase() == "BLUETOOTH" -> {
                val mac = printerId ?: sessionManager.getPrinterMac()
                if (mac.isEmpty()) return false
                bluetoothService.sendRawBytesSync(mac, drawerPulse)
            }
            else -> {
                // Unrecognised connection types ignore printerId and send over Bluetooth to the
                // stored address.
                val mac = sessionManager.getPrinterMac()
                if (mac.isNotEmpty()) bluetoothService.sendRawBytesSync(mac, drawerPulse) else false
            }
        }
    } catch (e: Exception) {
        Log.e("UnifiedPrinterManager", "Cash drawer kick failed: ${e.message}", e)
        false
    }
}
