/*
 * Connects the web page's progress, file uploads and permission prompts to the app. Progress
 * updates go into Compose state, and the loading flag clears before the page is fully done. File
 * chooser requests go to the onPickFiles callback with the accepted MIME types, and the chosen
 * URIs return to the WebView through its callback. Permission requests are granted only to the
 * origin of entryUrl.
 */
package site.melrera.android.ui.screens

import android.webkit.WebChromeClient

class MainWebViewScreenChromeClient(
	private val loadProgress: androidx.compose.runtime.MutableIntState,
	private val isLoading: androidx.compose.runtime.MutableState<kotlin.Boolean>,
	private val onPickFiles: (kotlin.Array<kotlin.String>, (kotlin.Array<android.net.Uri>) -> kotlin.Unit) -> kotlin.Unit,
	private val entryUrl: kotlin.String
) : WebChromeClient() {
	public override fun onProgressChanged(view: android.webkit.WebView?, newProgress: Int): Unit {
		loadProgress.intValue = newProgress
		// The loading flag clears at 90 rather than 100, so a progress of 95 already hides the
		// loading state while loadProgress still shows 95.
		if (newProgress >= 90) isLoading.value = false
	}

	public override fun onShowFileChooser(
		webView: android.webkit.WebView?,
		filePathCallback: android.webkit.ValueCallback<kotlin.Array<android.net.Uri>>?,
		fileChooserParams: android.webkit.WebChromeClient.FileChooserParams?
	): kotlin.Boolean {
		val mimeTypes = fileChooserParams?.acceptTypes?.filter { it.isNotBlank() }?.takeIf { it.isNotEmpty() }?.toTypedArray() ?: arrayOf("*/*")
		onPickFiles(mimeTypes) { uris -> filePathCallback?.onReceiveValue(uris) }
		// Returning true tells WebView the app has taken over the chooser and will deliver the
		// result through filePathCallback.
		return true
	}

	public override fun onPermissionRequest(request: android.webkit.PermissionRequest?): Unit {
		// Only pages of the workspace's own origin get the camera or other resources they ask for.
		val entry = android.net.Uri.parse(entryUrl)
		// The origin and entryUrl are compared by scheme and authority (host plus any port), so a
		// different port or http against https is denied.
		if (request?.origin?.scheme == entry.scheme && request?.origin?.authority == entry.authority) request?.grant(request.getResources()) else request?.deny()
	}
}
