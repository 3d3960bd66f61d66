/*
 * Prints a receipt on a network printer by writing ESC/POS bytes over a TCP socket, returning
 * false instead of throwing on any failure.
 */
package site.melrera.android.hardware

import java.net.InetSocketAddress
import java.net.Socket
import site.melrera.android.data.models.NormalizedPrintPayload

internal suspend fun printViaNetwork(ipAddress: String, payload: NormalizedPrintPayload): Boolean {
    return try {
        val parts = ipAddress.split(":")
        val host = parts[0]
        val port = if (parts.size > 1) parts[1].toIntOrNull() ?: 9100 else 9100
        
        Socket().use { socket ->
            socket.connect(InetSocketAddress(host, port), 4000)
            // Bytes are built only after the 4000 ms connect succeeds, so an unreachable printer
            // fails first.
            val rawBytes = UnifiedPrinterManager.buildEscPosReceipt(payload, 48)
            socket.getOutputStream().write(rawBytes)
            socket.getOutputStream().flush()
        }
        true
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}
