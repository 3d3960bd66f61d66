/*
 * Asks for camera access, plus the Bluetooth or location permissions that the running Android
 * version needs, all in a single launcher request.
 */
package site.melrera.android

import android.Manifest
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher

suspend fun doRequestNeededPermissions(permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>) {
    val needed = mutableListOf<String>()
    needed.add(Manifest.permission.CAMERA)

    // Android 12 (S) and later get BLUETOOTH_CONNECT and BLUETOOTH_SCAN; older versions get fine
    // location instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        needed.add(Manifest.permission.BLUETOOTH_CONNECT)
        needed.add(Manifest.permission.BLUETOOTH_SCAN)
    } else {
        needed.add(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    permissionLauncher.launch(needed.toTypedArray())
}
