/*
 * Loads a URL, waits 1.2 seconds, then reports success if no error message has been recorded by
 * then.
 */
package site.melrera.android.ui.screens

import kotlinx.coroutines.delay

suspend fun mainWebViewScreenLoadCheck(
	url: kotlin.String,
	webView: androidx.compose.runtime.MutableState<android.webkit.WebView?>,
	errorMessage: androidx.compose.runtime.MutableState<kotlin.String?>
): kotlin.Boolean {
	// If no WebView is set, nothing loads, and the result depends only on the current
	// errorMessage.
	webView.value?.loadUrl(url)
	delay(1200L)
	return errorMessage.value == null
}
