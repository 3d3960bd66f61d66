/*
 * Drives the main WebView session and reports its state to Compose. onPageStarted and
 * onPageFinished send a signed-in user from a login screen to entryUrl, either after an auth
 * callback or when a session cookie already exists. The error callbacks set hasError and a
 * message, and onPageFinished reads hasError to skip its success handling. Cookies are flushed at
 * several navigation points so the session is kept on disk. When offline, a failed handover
 * request gets one reload of offlineSafeUrl from cache.
 */
package site.melrera.android.ui.screens

import android.webkit.CookieManager
import android.webkit.WebViewClient

class MainWebViewScreenClient(
	private val baseUrl: kotlin.String,
	private val entryUrl: kotlin.String,
	private val webInterface: site.melrera.android.webbridge.WebAppInterface,
	private val canGoBack: androidx.compose.runtime.MutableState<kotlin.Boolean>,
	private val isRefreshing: androidx.compose.runtime.MutableState<kotlin.Boolean>,
	private val errorMessage: androidx.compose.runtime.MutableState<kotlin.String?>,
	private val isOnline: androidx.compose.runtime.State<kotlin.Boolean>,
	private val isLoading: androidx.compose.runtime.MutableState<kotlin.Boolean>,
	private val offlineSafeUrl: kotlin.String
) : WebViewClient() {
	/**
	 * This is set when an auth callback URL starts loading and is checked and cleared on the next
	 * page start.
	 */
	private var justCompletedAuth = false
	/**
	 * This is reset at every page start and read by onPageFinished to pick the success path or the
	 * error path.
	 */
	private var hasError = false
	/**
	 * Nothing here resets this flag, so the offline fallback runs at most once for the life of
	 * this client.
	 */
	private var triedOfflineFallback = false
	public override fun onPageStarted(
		view: android.webkit.WebView?,
		url: kotlin.String?,
		favicon: android.graphics.Bitmap?
	): Unit {
		super.onPageStarted(view, url, favicon)
		hasError = false
		val safeUrl = url ?: ""
		// The query and trailing slash are stripped before matching, so "/app/login/?x=1" becomes
		// "/app/login".
		val cleanUrl = safeUrl.substringBefore("?").removeSuffix("/")
		val cleanBase = baseUrl.removeSuffix("/")
		if (cleanUrl.contains("/api/auth/callback/")) {
			justCompletedAuth = true
		} else if (justCompletedAuth) {
			// Right after an auth callback, landing on a login screen without an error means sign-in finished
			justCompletedAuth = false
			val isOriginalScreen = cleanUrl == cleanBase || cleanUrl.endsWith("/login") || cleanUrl.endsWith("/signin")
			val hasAuthError = safeUrl.contains("error=")
			if (isOriginalScreen && !hasAuthError) {
				view?.stopLoading()
				view?.loadUrl(entryUrl)
				// The early return skips the cookie flush below for this aborted navigation.
				return
			}
		}
		CookieManager.getInstance().flush()
	}

	public override fun shouldOverrideUrlLoading(view: android.webkit.WebView, request: android.webkit.WebResourceRequest): kotlin.Boolean {
		val reqUrl = request.url.toString()
		if (reqUrl.contains("storefront.example") || reqUrl.contains("webportal.example")) CookieManager.getInstance().flush()
		// Since && binds tighter than ||, any URL containing /logout triggers onLogout. A /signin
		// URL triggers it only when it has neither token= nor callbackUrl=.
		if (reqUrl.contains("/logout") || reqUrl.contains("/signin") && !reqUrl.contains("token=") && !reqUrl.contains("callbackUrl=")) webInterface.onLogout?.invoke()
		// Returning false lets WebView load every URL itself. This method only observes
		// navigations.
		return false
	}

	public override fun doUpdateVisitedHistory(
		view: android.webkit.WebView?,
		url: kotlin.String?,
		isReload: kotlin.Boolean
	): Unit {
		super.doUpdateVisitedHistory(view, url, isReload)
		CookieManager.getInstance().flush()
	}

	public override fun onPageFinished(view: android.webkit.WebView, url: kotlin.String): Unit {
		if (!hasError) {
			canGoBack.value = view.canGoBack()
			isRefreshing.value = false
			errorMessage.value = null
			val cm = CookieManager.getInstance()
			cm.flush()
			val cleanUrl = url.substringBefore("?").removeSuffix("/")
			val cleanBase = baseUrl.removeSuffix("/")
			val isOriginalScreen = cleanUrl == cleanBase || cleanUrl.endsWith("/login") || cleanUrl.endsWith("/signin")
			// Already holding a session while on a login screen: go straight to the entry page
			if (isOriginalScreen && isOnline.value) {
				// Cookies for the current URL and for baseUrl are joined, so a session cookie set
				// on either one counts.
				val allCookies = (cm.getCookie(url) ?: "") + " ; " + (cm.getCookie(baseUrl) ?: "")
				val hasSession = allCookies.contains("next-auth.session-token")
				if (hasSession) view.loadUrl(entryUrl)
			}
		} else {
			isLoading.value = false
			isRefreshing.value = false
		}
	}

	public override fun onReceivedError(
		view: android.webkit.WebView?,
		request: android.webkit.WebResourceRequest?,
		error: android.webkit.WebResourceError?
	): Unit {
		if (request?.isForMainFrame == true) {
			val failingUrl = request.url?.toString() ?: ""
			// Offline handover failure: retry once from cache with the offline-safe page
			if (!isOnline.value && !triedOfflineFallback && failingUrl.contains("/api/auth/handover")) {
				triedOfflineFallback = true
				// Cache-first mode lets the offline-safe page load from stored responses.
				view?.settings?.cacheMode = android.webkit.WebSettings.LOAD_CACHE_ELSE_NETWORK
				view?.loadUrl(offlineSafeUrl)
				return
			}
			// When offline, no message is shown and only the spinners stop, so an offline failure
			// gives no error text.
			if (isOnline.value) {
				hasError = true
				errorMessage.value = "Check your connection and try again."
			}
			isRefreshing.value = false
			isLoading.value = false
		}
	}

	public override fun onReceivedHttpError(
		view: android.webkit.WebView?,
		request: android.webkit.WebResourceRequest?,
		errorResponse: android.webkit.WebResourceResponse?
	): Unit {
		// A missing response counts as status 0, and 4xx codes are ignored, so only 5xx main-frame
		// responses received while online raise this error.
		if (request?.isForMainFrame == true && isOnline.value && (errorResponse?.statusCode ?: 0) >= 500) {
			hasError = true
			errorMessage.value = "Server unavailable. Please retry."
			isRefreshing.value = false
			isLoading.value = false
		}
	}

	public override fun onReceivedSslError(
		view: android.webkit.WebView?,
		handler: android.webkit.SslErrorHandler?,
		error: android.net.http.SslError?
	): Unit {
		hasError = true
		errorMessage.value = "Secure connection failed."
		isRefreshing.value = false
		isLoading.value = false
		// Cancelling the handler aborts the load instead of going on with the failed certificate.
		handler?.cancel()
	}
}
