package site.melrera.android.hardware.bluetooth

import android.bluetooth.BluetoothManager
import android.content.Context
import android.util.Log
import java.util.UUID

/**
 * Sends raw ESC/POS bytes to a paired Bluetooth printer over the serial port profile.
 */
class BluetoothPrinterService(private val context: Context) {

    /** Opens an RFCOMM socket to [mac], writes [bytes] and closes it; false on any failure. */
    fun sendRawBytesSync(mac: String, bytes: ByteArray): Boolean {
        return try {
            val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter ?: return false
            adapter.cancelDiscovery()
            adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(SPP_UUID).use { socket ->
                socket.connect()
                socket.outputStream.write(bytes)
                socket.outputStream.flush()
            }
            true
        } catch (e: Exception) {
            Log.e("BluetoothPrinterService", "Send to $mac failed: ${e.message}", e)
            false
        }
    }

    companion object {
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
