package site.melrera.android.ui.screens

import android.webkit.WebChromeClient

class MainWebViewScreenChromeClient(
	private val loadProgress: androidx.compose.runtime.MutableIntState,
	private val isLoading: androidx.compose.runtime.MutableState<kotlin.Boolean>,
	private val onPickFiles: (kotlin.Array<kotlin.String>, (kotlin.Array<android.net.Uri>) -> kotlin.Unit) -> kotlin.Unit
) : WebChromeClient() {
	public override fun onProgressChanged(view: android.webkit.WebView?, newProgress: Int): Unit {
		loadProgress.intValue = newProgress
		if (newProgress >= 90) isLoading.value = false
	}

	public override fun onShowFileChooser(
		webView: android.webkit.WebView?,
		filePathCallback: android.webkit.ValueCallback<kotlin.Array<android.net.Uri>>?,
		fileChooserParams: android.webkit.WebChromeClient.FileChooserParams?
	): kotlin.Boolean {
		val mimeTypes = fileChooserParams?.acceptTypes?.filter { it.isNotBlank() }?.toTypedArray() ?: arrayOf("*/*")
		onPickFiles(mimeTypes) { uris -> filePathCallback?.onReceiveValue(uris) }
		return true
	}

	public override fun onPermissionRequest(request: android.webkit.PermissionRequest?): Unit {
		request?.grant(request.getResources())
	}
}
