/*
 * Unregisters the network callback when the Compose effect leaves composition. A null
 * ConnectivityManager makes disposal do nothing.
 */
package site.melrera.android.ui.screens

class MainWebViewScreenNetworkDispose(
	private val cm: android.net.ConnectivityManager?,
	private val cb: site.melrera.android.ui.screens.MainWebViewScreenNetworkCallback
) : androidx.compose.runtime.DisposableEffectResult {
	public override fun dispose(): Unit {
		cm?.unregisterNetworkCallback(cb)
	}
}
