/*
 * Renders a full-screen WebView screen in Compose with pull-to-refresh, an offline banner, a
 * loading overlay and a connection-error view, each shown or hidden from shared state.
 * MainWebViewScreen keeps that state in remembered MutableState holders and hands the holders to
 * the WebView content and its clients, which write progress, loading, back-navigation and error
 * values that the screen reads to pick what to draw. rememberNetworkState supplies connectivity.
 * When it changes, the screen switches the WebView between normal and cache-only loading and, if
 * an error is showing, retries with autoRetry's doubling delays. mainWebViewContent creates the
 * WebView and stores it in the shared holder, so back, refresh and retry act on it only after
 * that.
 */
package site.melrera.android.ui.screens

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.delay
import site.melrera.android.webbridge.WebAppInterface
import kotlin.math.pow

// Draws a hard, square, offset shadow behind the content
fun Modifier.neoShadow(
    color: Color = Color.Black,
    offsetX: Dp = 4.dp,
    offsetY: Dp = 4.dp
): Modifier = drawBehind {
    // The rectangle is the content's own size, shifted by the offsets and drawn before the
    // content, so only a strip to the right and below shows. With the 4.dp defaults, that strip is
    // 4.dp wide on each side. Put this modifier before background so the background covers the
    // rest.
    drawRoundRect(
        color = color,
        topLeft = Offset(offsetX.toPx(), offsetY.toPx()),
        size = size,
        cornerRadius = CornerRadius(0f, 0f)
    )
}

// --- MODERN BRUTALIST COMPOSABLES ---
@Composable
fun ConnectionErrorView(message: String, onRetry: () -> Unit) {
    // Fills the whole area in red and centres a white bordered card with the warning and message,
    // with a full-width retry button below it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFFF6B6B))
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .neoShadow()
                .background(Color.White)
                .border(3.dp, Color.Black)
                .padding(24.dp)
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // contentDescription is null because the heading and message text carry the
                // meaning.
                Icon(
                    imageVector = Icons.Default.Warning,
                    contentDescription = null,
                    modifier = Modifier.size(48.dp)
                )
                Spacer(Modifier.height(16.dp))
                Text(
                    text = "CONNECTION LOST",
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Black
                )
                Text(
                    text = message,
                    textAlign = TextAlign.Center
                )
            }
        }

        Spacer(Modifier.height(24.dp))

        // The shadow is white rather than the default black so it stands out against the black
        // button.
        Button(
            onClick = onRetry,
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .neoShadow(Color.White),
            shape = RectangleShape,
            colors = ButtonDefaults.buttonColors(containerColor = Color.Black)
        ) {
            Text("RETRY")
        }
    }
}

@Composable
fun OfflineBanner() {
    // A thin black strip that sits above the WebView and is shown only while offline.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.Black)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "OFFLINE — showing saved pages",
            color = Color(0xFFFFD93D),
            fontWeight = FontWeight.Black,
            fontSize = 13.sp
        )
    }
}

@Composable
fun LoadingOverlay() {
    // Covers the whole WebView area in yellow, so the half-loaded page stays hidden while it
    // shows.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFFFD93D)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .neoShadow()
                .background(Color.White)
                .border(3.dp, Color.Black)
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator(color = Color.Black)
            Spacer(Modifier.height(16.dp))
            Text(text = "LOADING WORKSPACE", fontWeight = FontWeight.Black)
        }
    }
}

@Composable
fun rememberNetworkState(): State<Boolean> {
    val context = LocalContext.current
    val cm = context.getSystemService(ConnectivityManager::class.java)

    // Initial sane guess (helps on cold start)
    val isConnected = remember {
        // A null ConnectivityManager, no active network or missing capabilities all give false, so
        // a cold start with no data reads as offline.
        val active = cm?.activeNetwork
        val caps = active?.let { cm?.getNetworkCapabilities(it) }
        caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    // Seeded with the one-time guess, then overwritten by the callback, which is given this same
    // holder.
    val networkState = remember { mutableStateOf(isConnected) }

    // Keyed on Unit, so the callback is registered once per entry into composition rather than on
    // every recomposition.
    DisposableEffect(Unit) {
        val callback = MainWebViewScreenNetworkCallback(networkState)
        cm?.registerNetworkCallback(
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build(),
            callback
        )
        // The last expression is the effect's dispose result, which Compose runs when this
        // composable leaves composition.
        MainWebViewScreenNetworkDispose(cm, callback)
    }

    // Returned as read-only State, so callers observe connectivity but cannot set it.
    return networkState
}

suspend fun autoRetry(
    maxAttempts: Int = 5,
    baseDelayMs: Long = 1000,
    block: suspend () -> Boolean
) {
    // Stops at the first true from block. After five failures it returns silently and leaves the
    // caller to notice. With maxAttempts of zero or less, block never runs.
    var attempt = 0

    while (attempt < maxAttempts) {
        val success = block()
        if (success) return

        // The delay doubles per failed attempt. With the defaults, the waits are 1000, 2000, 4000,
        // 8000 and 16000 ms, and the wait after the last failure still happens before returning.
        val delayMs = baseDelayMs * 2.0.pow(attempt).toLong()
        delay(delayMs)
        attempt++
    }
}

@Suppress("UNCHECKED_CAST")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainWebViewScreen(
    url: String? = null,
    directFallbackUrl: String? = null,
    webInterface: WebAppInterface,
    modifier: Modifier = Modifier,
    onPickFiles: (Array<String>, (Array<Uri>?) -> Unit) -> Unit
) {
    // Stays null until the WebView is created, so every webView?. call before then does nothing.
    val webViewState = remember { mutableStateOf<WebView?>(null) }
    val webView by webViewState
    val isOnlineState = rememberNetworkState()
    val isOnline by isOnlineState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val isRefreshingState = remember { mutableStateOf(false) }
    var isRefreshing by isRefreshingState
    val canGoBackState = remember { mutableStateOf(false) }
    val canGoBack by canGoBackState
    var webVisible by remember { mutableStateOf(true) }
    val isLoadingState = remember { mutableStateOf(true) }
    var isLoading by isLoadingState
    val loadProgressState = remember { mutableIntStateOf(0) }
    var loadProgress by loadProgressState
    val pullState = rememberPullToRefreshState()

    // With url null, targetUrl becomes baseUrl plus "/dashboards". With directFallbackUrl null,
    // the offline fallback is that same targetUrl.
    val baseUrl = "https://app.example"
    val targetUrl = url ?: baseUrl + "/dashboards"
    val fallbackUrl = directFallbackUrl ?: targetUrl

    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) {
                // Writes cookies to storage when the app pauses, so a login survives the process
                // being killed in the background.
                CookieManager.getInstance().flush()
            }
        }

        lifecycleOwner.lifecycle.addObserver(observer)

        MainWebViewScreenLifecycleDispose(lifecycleOwner, observer)
    }
    // Enabled only while the page has history, so otherwise the back press goes to the next
    // handler.
    BackHandler(enabled = canGoBack) {
        webView?.goBack()
    }

    // Restarts on every connectivity change, which cancels any retry loop still running from the
    // previous value.
    LaunchedEffect(isOnline) {
        webView?.settings?.cacheMode =
            if (isOnline) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_CACHE_ONLY

        // Offline there is nothing to wait for, so the loading flag is cleared and cached pages
        // show at once.
        if (!isOnline) {
            isLoading = false
            return@LaunchedEffect
        }

        // The error is read once, when the effect starts. Retrying happens only if an error is
        // showing at the moment the device comes back online.
        if (error == null) return@LaunchedEffect

        autoRetry {
            // A true result ends the loop early. Otherwise it runs up to five times with the waits
            // described at autoRetry.
            mainWebViewScreenLoadCheck(targetUrl, webViewState, errorState)
        }
    }

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Offline Banner
        AnimatedVisibility(visible = !isOnline) {
            OfflineBanner()
        }

        // WebView Container
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // WebView + PullRefresh
            androidx.compose.animation.AnimatedVisibility(
                visible = webVisible,
                modifier = Modifier.fillMaxSize(),
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                // When offline, a pull drops the spinner straight away and skips the reload. When
                // online, isRefreshing stays true until another holder of isRefreshingState resets
                // it.
                PullToRefreshBox(
                    isRefreshing = isRefreshing,
                    onRefresh = {
                        if (!isOnline) {
                            isRefreshing = false
                            // The labelled return exits only this onRefresh lambda.
                            return@PullToRefreshBox
                        }
                        isRefreshing = true
                        webView?.reload()
                    },
                    modifier = Modifier.fillMaxSize(),
                    state = pullState,
                    content = MainWebViewContent(
                        isOnlineState, baseUrl,
                        { mimeTypes, callback -> onPickFiles(mimeTypes) { uris -> callback(uris ?: emptyArray()) } },
                        targetUrl, webInterface, fallbackUrl, loadProgressState, webViewState, "AndroidBridge",
                        isLoadingState, canGoBackState, isRefreshingState, errorState
                    ) as @Composable BoxScope.() -> Unit
                )
            }

            // Error View
            androidx.compose.animation.AnimatedVisibility(
                visible = error != null,
                modifier = Modifier.fillMaxSize(),
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                // Retry clears the error and progress and raises the loading flag first, so the
                // overlay shows while the page reloads.
                ConnectionErrorView(
                    message = error ?: "",
                    onRetry = {
                        error = null
                        isLoading = true
                        loadProgress = 0

                        // Force reset cache mode
                        webView?.settings?.cacheMode =
                            if (isOnline) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_CACHE_ONLY

                        webView?.loadUrl(
                            if (isOnline) targetUrl else fallbackUrl
                        )
                    }
                )
            }

            // Loading Overlay
            androidx.compose.animation.AnimatedVisibility(
                visible = isLoading && loadProgress < 25 && error == null,
                modifier = Modifier.fillMaxSize(),
                exit = fadeOut()
            ) {
                // Shown only while loading, below 25 percent progress and with no error. At 30
                // percent, for example, the page shows even though loading continues.
                LoadingOverlay()
            }
        }
    }
}

/**
 * The pull-to-refresh content: the WebView with its clients and the page's bridge. It loads
 * [entryUrl] online, else [offlineSafeUrl] from the cache.
 */
fun mainWebViewContent(
    isOnline: State<Boolean>,
    baseUrl: String,
    onPickFiles: (Array<String>, (Array<Uri>) -> Unit) -> Unit,
    entryUrl: String,
    webInterface: WebAppInterface,
    offlineSafeUrl: String,
    loadProgress: MutableIntState,
    webView: MutableState<WebView?>,
    bridgeName: String,
    isLoading: MutableState<Boolean>,
    canGoBack: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    boxScope: BoxScope,
    composer: Composer?,
    changed: Int
) {
    // The lambda is run right away with the given scope, composer and change flags. A null
    // composer throws at the non-null assertion. The factory runs once per WebView, so settings,
    // clients and the first URL are chosen from the state at creation time.
    val content: @Composable BoxScope.() -> Unit = {
        val storedContext = LocalContext.current
        val defaultUA = WebSettings.getDefaultUserAgent(storedContext)
        val customUA = defaultUA.replace("; wv", "").plus(" MelreRaAndroid")
        AndroidView(
            factory = { _ctx ->
                WebView(_ctx).apply {
                    // MATCH_PARENT in both directions lets the WebView fill the box that
                    // AndroidView sizes.
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // Storage, database and file/content access keep site data and local files
                    // available to the page between sessions and while offline.
                    settings.apply {
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        databaseEnabled = true
                        allowFileAccess = true
                        allowContentAccess = true
                        // This matches the cache mode the screen sets on each connectivity change,
                        // so a WebView created while offline reads only from the cache.
                        cacheMode =
                            if (isOnline.value) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_CACHE_ONLY
                        userAgentString = customUA

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // This setting exists only from Android O, hence the version guard.
                            safeBrowsingEnabled = false
                        }
                    }

                    val cookieManager = CookieManager.getInstance()
                    cookieManager.setAcceptCookie(true)
                    // Third-party cookies are enabled per WebView, so this must be called with
                    // this instance and cannot be set globally.
                    cookieManager.setAcceptThirdPartyCookies(this, true)
                    CookieManager.getInstance().flush()

                    // The chrome client gets the progress, loading and file-picker hooks, which is
                    // how loadProgress reaches the screen's overlay.
                    webChromeClient = MainWebViewScreenChromeClient(loadProgress, isLoading, onPickFiles, entryUrl)
                    // The page client gets the shared error, loading, refresh and back holders
                    // plus both URLs, and writes the values the screen reads.
                    webViewClient = MainWebViewScreenClient(
                        baseUrl, entryUrl, webInterface, canGoBack, isRefreshing,
                        errorMessage, isOnline, isLoading, offlineSafeUrl
                    )

                    // Exposes webInterface to page JavaScript under bridgeName, and this must
                    // happen before loadUrl for the first page to see it.
                    addJavascriptInterface(webInterface, bridgeName)
                    // The getter returns this WebView, so the interface can reach the view later
                    // without holding it at construction.
                    webInterface.setWebViewGetter { this }

                    post {
                        // Posting defers the first load until the view's message queue runs, after
                        // creation has finished.
                        loadUrl(if (isOnline.value) entryUrl else offlineSafeUrl)
                    }

                    // Publishing the view here is what turns on back, refresh, retry and
                    // cache-mode changes in the screen.
                    webView.value = this
                }
            },
            modifier = Modifier.fillMaxSize()
        )
    }
    (content as ComposableLambda).invoke(boxScope, composer!!, changed)
}
