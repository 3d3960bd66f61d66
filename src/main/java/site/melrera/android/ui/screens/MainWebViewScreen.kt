package site.melrera.android.ui.screens

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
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
fun rememberNetworkState(): State<Boolean> {
    val context = LocalContext.current
    val cm = context.getSystemService(ConnectivityManager::class.java)

    // Initial sane guess (helps on cold start)
    val isConnected = remember {
        val active = cm?.activeNetwork
        val caps = active?.let { cm?.getNetworkCapabilities(it) }
        caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    val networkState = remember { mutableStateOf(isConnected) }

    DisposableEffect(Unit) {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                networkState.value = true
            }

            override fun onLost(network: Network) {
                networkState.value = false
            }
        }
        cm?.registerNetworkCallback(
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build(),
            callback
        )
        onDispose { cm?.unregisterNetworkCallback(callback) }
    }

    return networkState
}

suspend fun autoRetry(
    maxAttempts: Int = 5,
    baseDelayMs: Long = 1000,
    block: suspend () -> Boolean
) {
    var attempt = 0

    while (attempt < maxAttempts) {
        val success = block()
        if (success) return

        val delayMs = baseDelayMs * 2.0.pow(attempt).toLong()
        delay(delayMs)
        attempt++
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainWebViewScreen(
    url: String? = null,
    directFallbackUrl: String? = null,
    webInterface: WebAppInterface,
    modifier: Modifier = Modifier,
    onPickFiles: (Array<String>, (Array<Uri>?) -> Unit) -> Unit
) {
    var webView by remember { mutableStateOf<WebView?>(null) }
    val isOnline by rememberNetworkState()
    var error by remember { mutableStateOf<String?>(null) }
    var isRefreshing by remember { mutableStateOf(false) }
    var canGoBack by remember { mutableStateOf(false) }
    var webVisible by remember { mutableStateOf(true) }
    var isLoading by remember { mutableStateOf(true) }
    var loadProgress by remember { mutableIntStateOf(0) }
    val pullState = rememberPullToRefreshState()

    val baseUrl = "https://app.example"
    val targetUrl = url ?: baseUrl + "/dashboards"
    val fallbackUrl = directFallbackUrl ?: targetUrl

    val storedContext = LocalContext.current
    val defaultUA = WebSettings.getDefaultUserAgent(storedContext)
    val customUA = defaultUA.replace("; wv", "").plus(" MelreRaAndroid")

    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) {
                CookieManager.getInstance().flush()
            }
        }

        lifecycleOwner.lifecycle.addObserver(observer)

        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    BackHandler {
        if (canGoBack) webView?.goBack()
    }

    LaunchedEffect(isOnline) {
        webView?.settings?.cacheMode =
            if (isOnline) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_CACHE_ONLY

        if (!isOnline) {
            isLoading = false
            return@LaunchedEffect
        }

        if (error == null) return@LaunchedEffect

        autoRetry {
            webView?.loadUrl(targetUrl)
            error == null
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
            AnimatedVisibility(
                visible = webVisible,
                modifier = Modifier.fillMaxSize(),
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                PullToRefreshBox(
                    isRefreshing = isRefreshing,
                    onRefresh = {
                        if (!isOnline) {
                            isRefreshing = false
                            return@PullToRefreshBox
                        }
                        isRefreshing = true
                        webView?.reload()
                    },
                    modifier = Modifier.fillMaxSize(),
                    state = pullState
                ) {
                    AndroidView(
                        factory = { _ctx ->
                            WebView(_ctx).apply {
                                layoutParams = ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                                )
                                settings.apply {
                                    javaScriptEnabled = true
                                    domStorageEnabled = true
                                    databaseEnabled = true
                                    allowFileAccess = true
                                    allowContentAccess = true
                                    cacheMode =
                                        if (isOnline) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_CACHE_ONLY
                                    userAgentString = customUA

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        safeBrowsingEnabled = false
                                    }
                                }

                                val cookieManager = CookieManager.getInstance()
                                cookieManager.setAcceptCookie(true)
                                cookieManager.setAcceptThirdPartyCookies(this, true)
                                CookieManager.getInstance().flush()

                                webChromeClient = object : WebChromeClient() {
                                    override fun onProgressChanged(view: WebView?, newProgress: Int) {
                                        loadProgress = newProgress
                                        if (newProgress >= 100) isLoading = false
                                    }

                                    override fun onShowFileChooser(
                                        view: WebView?,
                                        filePathCallback: ValueCallback<Array<Uri>>?,
                                        fileChooserParams: FileChooserParams?
                                    ): Boolean {
                                        val callback = filePathCallback ?: return false
                                        onPickFiles(fileChooserParams?.acceptTypes ?: emptyArray()) { uris ->
                                            callback.onReceiveValue(uris)
                                        }
                                        return true
                                    }
                                }

                                webViewClient = object : WebViewClient() {
                                    override fun onPageFinished(view: WebView?, url: String?) {
                                        isLoading = false
                                        isRefreshing = false
                                        canGoBack = view?.canGoBack() == true
                                    }

                                    override fun onReceivedError(
                                        view: WebView?,
                                        request: WebResourceRequest?,
                                        err: WebResourceError?
                                    ) {
                                        if (request?.isForMainFrame == true) {
                                            isLoading = false
                                            isRefreshing = false
                                            error = err?.description?.toString() ?: ""
                                        }
                                    }
                                }

                                addJavascriptInterface(webInterface, "AndroidBridge")
                                webInterface.setWebViewGetter { this }

                                post {
                                    loadUrl(if (isOnline) targetUrl else fallbackUrl)
                                }

                                webView = this
                            }
                        },
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }

            // Error View
            AnimatedVisibility(
                visible = error != null,
                modifier = Modifier.fillMaxSize(),
                enter = fadeIn(),
                exit = fadeOut()
            ) {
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
            AnimatedVisibility(
                visible = isLoading && loadProgress < 25 && error == null,
                modifier = Modifier.fillMaxSize(),
                exit = fadeOut()
            ) {
                LoadingOverlay()
            }
        }
    }
}
