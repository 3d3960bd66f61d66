package site.melrera.android

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.webkit.WebView
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.util.concurrent.Executors
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities
import site.melrera.android.data.api.ApiService
import site.melrera.android.data.models.AppSession
import site.melrera.android.data.preferences.SessionManager
import site.melrera.android.webbridge.WebAppInterface
import site.melrera.stubs.AppStart
import site.melrera.stubs.WorkspaceServerStub

/**
 * Starts the workspace server stand-in, points the app at it and starts MainActivity as the
 * device would; reads and works the screen through its Compose semantics.
 */
abstract class AppTestSupport {
    lateinit var server: WorkspaceServerStub
    val sessions by lazy { SessionManager(ApplicationProvider.getApplicationContext()) }
    private var running: ActivityController<MainActivity>? = null

    @Before
    fun startServer() {
        // Frames come only as the clock moves, so a spinning progress indicator can't hold the
        // main looper; the device is online.
        ShadowChoreographer.setPaused(true)
        resetComposeMainDispatcher()
        val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        server = WorkspaceServerStub().start()
        server.addUser(WorkspaceServerStub.User("ana@shop.test", "secret1", "Ana", "CASHIER", "c1", "ana-shop", "s1", "4321"))
        System.setProperty("melrera.apiBaseUrl", server.baseUrl)
    }

    @After
    fun stopServer() = server.close()

    /**
     * Compose's main dispatcher lives for the whole JVM, while Robolectric gives every test a new
     * main Choreographer and drops what was queued: it is handed this test's and starts clean.
     */
    private fun resetComposeMainDispatcher() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        fun set(owner: Any, name: String, value: Any) =
            owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(owner, value)
        set(dispatcher, "choreographer", Choreographer.getInstance())
        set(dispatcher.frameClock, "choreographer", Choreographer.getInstance())
        set(dispatcher, "scheduledFrameDispatch", false)
        set(dispatcher, "scheduledTrampolineDispatch", false)
        set(dispatcher, "toRunOnFrame", mutableListOf<Any>())
        set(dispatcher, "toRunTrampolined", ArrayDeque<Runnable>())
    }

    /** Starts the app afresh; an activity started before is closed first. */
    fun launch(intent: Intent? = null): MainActivity {
        running?.pause()?.stop()?.destroy()
        running = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        settle()
        return running!!.get()
    }

    /** A session signed in at the stand-in and stored as the app stores it. */
    fun storeSignedInSession(email: String = "ana@shop.test", password: String = "secret1"): AppSession =
        runBlocking { ApiService(server.baseUrl).loginWithCredentials(email, password, "dev-1", "Test device") }
            .getOrThrow().also { sessions.saveSession(it) }

    fun settle() = repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            settle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; screen: ${texts()}")
            Thread.sleep(10)
        }
    }

    private fun windows(): List<View> = WindowManagerGlobal.getInstance().let { wm -> wm.viewRootNames.map { wm.getRootView(it) } }

    private fun nodes(): List<SemanticsNode> = windows().flatMap { AppStart.semanticsNodes(it) }

    fun texts(): List<String> = windows().flatMap { AppStart.screenTexts(it) }

    fun shows(text: String) = text in texts()

    private fun SemanticsNode.has(text: String): Boolean =
        config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true || children.any { it.has(text) }

    /** Clicks the clickable element that shows [text]. */
    fun click(text: String) {
        val node = nodes().last { it.config.getOrNull(SemanticsActions.OnClick) != null && it.has(text) }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Types into the text field labelled [label], replacing what it held. */
    fun type(label: String, value: String) {
        val node = nodes().last { it.config.getOrNull(SemanticsActions.SetText) != null && it.has(label) }
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle()
    }

    fun webView(activity: MainActivity): WebView {
        waitFor("the workspace WebView") { find(activity.window.decorView) != null }
        return find(activity.window.decorView)!!
    }

    /** Signs in at the stand-in as a stored session and starts the app on its workspace. */
    fun openWorkspace(): Pair<MainActivity, WebView> {
        storeSignedInSession()
        val activity = launch()
        return activity to webView(activity)
    }

    fun bridgeOf(web: WebView) = shadowOf(web).getJavascriptInterface("AndroidBridge") as WebAppInterface

    /** Runs [block] as the page's bridge thread does, while the main thread keeps running. */
    fun <T> onBridgeThread(block: () -> T): T {
        val pool = Executors.newSingleThreadExecutor()
        try {
            val result = pool.submit(block)
            while (!result.isDone) {
                settle()
                Thread.sleep(5)
            }
            return result.get()
        } finally {
            pool.shutdown()
        }
    }

    private fun find(v: View): WebView? = when (v) {
        is WebView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }
}
