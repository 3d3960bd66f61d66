package site.melrera.android.ui.viewmodels

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.ViewModel

/** The paired Bluetooth devices the scanner dialog offers as printers. */
class BluetoothViewModel : ViewModel() {
    val pairedDevices = mutableStateListOf<BluetoothDevice>()

    /** Without the Bluetooth connect permission the list is left empty. */
    fun fetchPairedDevices(context: Context) {
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
        val bonded = try {
            adapter?.bondedDevices.orEmpty()
        } catch (e: SecurityException) {
            emptySet()
        }
        pairedDevices.clear()
        pairedDevices.addAll(bonded)
    }
}
