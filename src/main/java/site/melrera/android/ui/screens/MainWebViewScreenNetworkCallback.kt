/*
 * Mirrors network availability into a Compose state. Any lost network sets it false, even if
 * another network is still connected.
 */
package site.melrera.android.ui.screens

import android.net.ConnectivityManager

class MainWebViewScreenNetworkCallback(
	private val connected: androidx.compose.runtime.MutableState<kotlin.Boolean>
) : ConnectivityManager.NetworkCallback() {
	public override fun onAvailable(network: android.net.Network): Unit {
		connected.value = true
	}

	public override fun onLost(network: android.net.Network): Unit {
		connected.value = false
	}
}
