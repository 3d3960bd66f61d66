/*
 * Robolectric tests of the workspace screen. They cover the handover target chosen by role, the
 * registered bridge, the loading overlay, the error and retry view, the offline banner, navigation
 * handling in the WebView clients, logout by URL or through the bridge, the file chooser, and the
 * origin check on page permission requests. Tests call the WebView's client and chrome client
 * callbacks directly through Robolectric's shadow, playing the events a real page load would
 * raise.
 */
package site.melrera.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import androidx.test.core.app.ApplicationProvider
import java.net.URLDecoder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import site.melrera.android.webbridge.WebAppInterface
import site.melrera.stubs.WorkspaceServerStub

/** Jobs 6 and 12: the workspace screen, its WebView clients, and logout from the page. */
@RunWith(RobolectricTestRunner::class)
class WorkspaceTest : AppTestSupport() {

    /**
     * A main-frame GET for the given URL, with no redirect, gesture or headers. It is passed to
     * the client callbacks that take a WebResourceRequest.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun handoverTargetFollowsRoleAndBridgeIsRegistered() {
        // SUPER_ADMIN and AGENT get fixed paths, while OWNER gets the company slug's admin path.
        // Each pass adds a user, stores its session and relaunches.
        for ((role, target) in listOf("SUPER_ADMIN" to "/super-admin", "AGENT" to "/agents", "OWNER" to "/admin/ana-shop")) {
            server.addUser(WorkspaceServerStub.User("$role@shop.test", "pw", role, role, "c1", "ana-shop", "s1"))
            storeSignedInSession("$role@shop.test", "pw")
            val web = webView(launch())
            val url = URLDecoder.decode(shadowOf(web).lastLoadedUrl, "UTF-8")
            assertTrue(url, url.endsWith("&target=https://pos-workspace.example$target&platform=ANDROID"))
            assertTrue(shadowOf(web).getJavascriptInterface("AndroidBridge") is WebAppInterface)
        }
    }

    @Test
    fun loadingOverlayServerErrorAndRetry() {
        val (_, web) = openWorkspace()
        val entry = shadowOf(web).lastLoadedUrl
        assertTrue(shows("LOADING WORKSPACE"))
        // A progress report of 95 is enough to take the overlay away.
        shadowOf(web).webChromeClient.onProgressChanged(web, 95)
        settle()
        assertFalse(shows("LOADING WORKSPACE"))

        // A 502 on the entry URL switches to the error view with the server message.
        shadowOf(web).webViewClient.onReceivedHttpError(
            web, request(entry), WebResourceResponse("text/html", "UTF-8", 502, "Bad Gateway", emptyMap(), null)
        )
        waitFor("the error view") { shows("CONNECTION LOST") }
        assertTrue(shows("Server unavailable. Please retry."))
        // Loading a blank page first proves that RETRY reloads the entry URL rather than leaving
        // the last load in place.
        web.loadUrl("about:blank")
        click("RETRY")
        assertEquals(entry, shadowOf(web).lastLoadedUrl)
        waitFor("the error view to go") { !shows("CONNECTION LOST") }
    }

    @Test
    fun goingOfflineShowsBanner() {
        openWorkspace()
        assertFalse(shows("OFFLINE — showing saved pages"))
        val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
        // The device starts online. Calling onLost on every registered callback plays the network
        // dropping.
        shadowOf(cm).networkCallbacks.forEach { it.onLost(cm.activeNetwork!!) }
        waitFor("the offline banner") { shows("OFFLINE — showing saved pages") }
    }

    @Test
    fun authCallbackReturnGoesToEntryAndBackGoesBackOrLeaves() {
        val (activity, web) = openWorkspace()
        val entry = shadowOf(web).lastLoadedUrl
        val client = shadowOf(web).webViewClient
        client.onPageStarted(web, "https://pos-workspace.example/api/auth/callback/credentials", null)
        web.loadUrl("about:blank")
        // A login page seen after the auth callback sends the WebView back to the entry URL. The
        // blank load in between proves that reload.
        client.onPageStarted(web, "https://pos-workspace.example/login", null)
        assertEquals(entry, shadowOf(web).lastLoadedUrl)

        shadowOf(web).setCanGoBack(true)
        client.onPageFinished(web, "https://pos-workspace.example/admin/ana-shop/orders")
        settle()
        activity.onBackPressedDispatcher.onBackPressed()
        // While the WebView can go back, Back steps through its history. Once it can't, Back
        // finishes the activity.
        assertEquals(1, shadowOf(web).goBackInvocations)

        shadowOf(web).setCanGoBack(false)
        client.onPageFinished(web, "https://pos-workspace.example/admin/ana-shop")
        settle()
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun logoutUrlAndBridgeLogoutShowLogin() {
        val (_, web) = openWorkspace()
        // The WebView is not told to skip the logout URL, yet the app clears the session and shows
        // the login screen.
        assertFalse(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request("https://pos-workspace.example/logout")))
        waitFor("the login screen") { shows("SIGN IN") }
        assertNull(sessions.getSession())

        val (_, again) = openWorkspace()
        bridgeOf(again).logout()
        waitFor("the login screen") { shows("SIGN IN") }
        assertNull(sessions.getSession())
    }

    @Test
    fun fileChooserGetsPickedFilesAndOnlyTheWorkspaceGetsPermissions() {
        val (activity, web) = openWorkspace()
        var picked: Array<Uri>? = null
        fun params(vararg types: String) = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf(*types)
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        // Returning true means the app handles the chooser. The empty accept type is dropped, and
        // the picked URI goes to the callback.
        assertTrue(shadowOf(web).webChromeClient.onShowFileChooser(web, { picked = it }, params("image/*", "")))
        settle()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        assertArrayEquals(arrayOf("image/*"), started.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        val file = Uri.parse("content://docs/receipt.png")
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(file))
        settle()
        assertArrayEquals(arrayOf(file), picked)
        shadowOf(web).webChromeClient.onShowFileChooser(web, {}, params(""))
        settle()
        // With only an empty accept type, the chooser asks for any MIME type.
        assertArrayEquals(arrayOf("*/*"), shadowOf(activity).nextStartedActivityForResult.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))

        var granted: Array<String>? = null
        var denied = false
        fun ask(origin: String) = shadowOf(web).webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() { denied = true }
        })
        // A request from another origin is denied. The workspace origin is granted exactly what it
        // asked for.
        ask("https://ads.example/")
        assertTrue(denied)
        assertNull(granted)
        ask("https://pos-workspace.example/")
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted)
    }
}
