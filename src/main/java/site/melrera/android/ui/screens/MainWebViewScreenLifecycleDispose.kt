/*
 * Removes the observer from the owner's lifecycle when the DisposableEffect returning this object
 * is disposed.
 */
package site.melrera.android.ui.screens

class MainWebViewScreenLifecycleDispose(
	private val lifecycleOwner: androidx.lifecycle.LifecycleOwner,
	private val observer: androidx.lifecycle.LifecycleEventObserver
) : androidx.compose.runtime.DisposableEffectResult {
	public override fun dispose(): Unit {
		lifecycleOwner.lifecycle.removeObserver(observer)
	}
}
