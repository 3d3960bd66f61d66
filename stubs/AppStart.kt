// Starts the app here: the workspace server stand-in is started with one demo user, the app is
// pointed at it, Robolectric creates MainActivity from the manifest, and the texts on its screen
// are printed. Run by the README's start command (surefire -Dtest=AppStart); not a test.
package site.melrera.stubs

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import site.melrera.android.MainActivity

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        WorkspaceServerStub().start().use { server ->
            server.addUser(WorkspaceServerStub.User("cashier@demo.test", "demo1234", "Demo Cashier", "CASHIER", "c1", "demo-shop", "s1", "1234"))
            System.setProperty("melrera.apiBaseUrl", server.baseUrl)
            println("Workspace server stand-in at ${server.baseUrl} (cashier@demo.test / demo1234, staff PIN 1234)")
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            println("MainActivity shows: " + screenTexts(activity.window.decorView))
        }
    }

    companion object {
        fun screenTexts(view: View): List<String> =
            semanticsNodes(view).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList() }

        /** Every Compose semantics node under [view], unmerged, parents before their children. */
        fun semanticsNodes(view: View): List<SemanticsNode> = roots(view).flatMap { flatten(it.semanticsOwner.unmergedRootSemanticsNode) }

        private fun roots(v: View): List<RootForTest> =
            (if (v is RootForTest) listOf(v) else emptyList()) +
                (if (v is ViewGroup) (0 until v.childCount).flatMap { roots(v.getChildAt(it)) } else emptyList())

        private fun flatten(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { flatten(it) }
    }
}
