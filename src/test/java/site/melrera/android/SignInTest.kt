/*
 * Robolectric tests of signing in. They cover the login screen without a session, email and
 * staff-PIN sign-in against WorkspaceServerStub, the callback deep link, and what launch does to a
 * stored session when the server refreshes it, rejects it or can't be reached. Each test starts
 * the app through AppTestSupport with the stub's base URL in a system property.
 */
package site.melrera.android

import android.content.Intent
import android.net.Uri
import java.net.ServerSocket
import java.net.URLDecoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 1-5: opening the app, the sign-in forms, the callback link and the stored session check. */
@RunWith(RobolectricTestRunner::class)
class SignInTest : AppTestSupport() {

    /**
     * Decoded so the nested target URL can be compared as plain text.
     */
    private fun loadedUrl(activity: MainActivity) = URLDecoder.decode(shadowOf(webView(activity)).lastLoadedUrl, "UTF-8")

    @Test
    fun opensLoginWithoutSessionAndChecksStoredSession() {
        launch()
        assertTrue(texts().toString(), shows("SIGN IN"))

        // A server that takes the request and never answers keeps the check running.
        ServerSocket(0).use { silent ->
            System.setProperty("melrera.apiBaseUrl", "http://127.0.0.1:${silent.localPort}")
            // storeSignedInSession signs in at server.baseUrl, not at the property. So the session
            // is real, while the app's check hangs on the silent socket and keeps the opening text
            // up.
            storeSignedInSession()
            launch()
            assertTrue(texts().toString(), shows("Opening MelreRa Workspace..."))
        }
    }

    @Test
    fun emailSignInShowsServerReasonThenOpensWorkspace() {
        val activity = launch()
        type("Email", "ana@shop.test")
        type("Password", "wrong")
        click("SIGN IN")
        waitFor("the rejection") { shows("Invalid email or password.") }

        type("Password", "secret1")
        click("SIGN IN")
        waitFor("the stored session") { sessions.getSession() != null }
        val url = loadedUrl(activity)
        // The handover URL carries the stored handover token, followed by the workspace target for
        // the user's company and store.
        assertTrue(url, url.startsWith("https://pos-workspace.example/api/auth/handover?token=${sessions.getSession()!!.handoverToken}&target="))
        assertTrue(url, url.contains("/admin/ana-shop/storepos?storeId=s1&deviceId="))
    }

    @Test
    fun staffPinSignsInOnlineAndOfflineAgainstStoredGrant() {
        launch()
        click("Staff PIN")
        type("PIN", "4321")
        click("SIGN IN")
        waitFor("the PIN sign-in") { sessions.getSession()?.user?.name == "Ana" }

        sessions.clearSession()
        // With the server closed, the next sign-ins are decided on the device. A wrong PIN fails
        // and stores nothing, while the PIN used online before succeeds.
        server.close()
        val activity = launch()
        click("Staff PIN")
        type("PIN", "1111")
        click("SIGN IN")
        waitFor("the offline rejection") { texts().any { it.startsWith("Unable to connect") } }
        assertNull(sessions.getSession())

        type("PIN", "4321")
        click("SIGN IN")
        waitFor("the offline PIN sign-in") { sessions.getSession()?.user?.name == "Ana" }
        webView(activity)

        val grant = sessions.getSession()!!
        // Once the offline grant has expired, the PIN is no longer accepted.
        sessions.saveSession(grant.copy(offlineGrant = grant.offlineGrant!!.copy(expiresAt = System.currentTimeMillis() - 1)))
        assertNull(sessions.verifyOfflineStaffPin("4321"))
    }

    @Test
    fun callbackLinkExchangesTokenAndEmptyTokenIsIgnored() {
        val token = server.issueHandoverToken("ana@shop.test")
        // The destination path from the link becomes the handover target.
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse("melrera://callback?token=$token&destination=/admin/ana-shop/reports")))
        waitFor("the exchange") { sessions.getSession() != null }
        assertEquals("Welcome, Ana", ShadowToast.getTextOfLatestToast())
        assertTrue(loadedUrl(activity).endsWith("target=https://pos-workspace.example/admin/ana-shop/reports&platform=ANDROID"))

        sessions.clearSession()
        ShadowToast.reset()
        // An empty token leaves the login screen up and shows no welcome toast.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("melrera://callback?token=")))
        assertTrue(shows("SIGN IN"))
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun validStoredSessionIsRefreshed() {
        val stored = storeSignedInSession()
        val activity = launch()
        // A refresh swaps the handover token but keeps the session token.
        waitFor("the refreshed session") { sessions.getSession()?.handoverToken != stored.handoverToken }
        assertEquals(stored.token, sessions.getSession()!!.token)
        assertTrue(loadedUrl(activity).contains("token=${sessions.getSession()!!.handoverToken}&"))
    }

    @Test
    fun rejectedStoredSessionIsClearedWithReason() {
        server.revokeSession(storeSignedInSession().token)
        launch()
        waitFor("the login screen") { shows("SIGN IN") }
        assertNull(sessions.getSession())
        assertEquals("Your session was revoked. Please sign in again.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unreachableServerKeepsSessionOnlyWhileOfflineGrantHolds() {
        val stored = storeSignedInSession()
        server.close()
        val activity = launch()
        webView(activity)
        // With the server closed, the stored session is kept unchanged and the workspace opens
        // offline. Once its grant has expired, the next launch clears it.
        assertEquals(stored, sessions.getSession())
        assertEquals("Offline mode active — Workspace opened from local store.", ShadowToast.getTextOfLatestToast())

        sessions.saveSession(stored.copy(offlineGrant = stored.offlineGrant!!.copy(expiresAt = System.currentTimeMillis() - 1)))
        launch()
        waitFor("the login screen") { shows("SIGN IN") }
        assertNull(sessions.getSession())
    }
}
