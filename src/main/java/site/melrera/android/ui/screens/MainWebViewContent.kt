/*
 * Binds the main web view screen's state and settings to a box-scoped content function. Each call
 * passes the thirteen captured values, then the box scope, composer and change flags, to
 * mainWebViewContent. The state holders are the ones given to the constructor, so both this
 * object's creator and the content function work on the same objects.
 */
package site.melrera.android.ui.screens

/**
 * Constructed once with its captures; only the box scope, composer and change flags differ per
 * call.
 */
class MainWebViewContent(
	private val isOnline: androidx.compose.runtime.State<kotlin.Boolean>,
	private val baseUrl: kotlin.String,
	private val onPickFiles: (kotlin.Array<kotlin.String>, (kotlin.Array<android.net.Uri>) -> kotlin.Unit) -> kotlin.Unit,
	private val entryUrl: kotlin.String,
	private val webInterface: site.melrera.android.webbridge.WebAppInterface,
	private val offlineSafeUrl: kotlin.String,
	private val loadProgress: androidx.compose.runtime.MutableIntState,
	private val webView: androidx.compose.runtime.MutableState<android.webkit.WebView?>,
	private val bridgeName: kotlin.String,
	private val isLoading: androidx.compose.runtime.MutableState<kotlin.Boolean>,
	private val canGoBack: androidx.compose.runtime.MutableState<kotlin.Boolean>,
	private val isRefreshing: androidx.compose.runtime.MutableState<kotlin.Boolean>,
	private val errorMessage: androidx.compose.runtime.MutableState<kotlin.String?>
) : Function3<androidx.compose.foundation.layout.BoxScope, androidx.compose.runtime.Composer?, Int, kotlin.Unit> {
	/**
	 * The composer may be null here and is passed on unchanged.
	 */
	override operator fun invoke(boxScope: androidx.compose.foundation.layout.BoxScope, composer: androidx.compose.runtime.Composer?, changed: Int): Unit = mainWebViewContent(isOnline, baseUrl, onPickFiles, entryUrl, webInterface, offlineSafeUrl, loadProgress,
			webView, bridgeName, isLoading, canGoBack, isRefreshing, errorMessage, boxScope, composer, changed)
}
