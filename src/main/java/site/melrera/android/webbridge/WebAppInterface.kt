package site.melrera.android.webbridge

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import site.melrera.android.data.local.OfflineDatabaseHelper
import site.melrera.android.hardware.PrintExecutionResult
import site.melrera.android.hardware.UnifiedPrinterManager
import site.melrera.android.hardware.kickCashDrawer
import site.melrera.android.ui.screens.SettingsActivity

/**
 * The page's "AndroidBridge". Its methods run on the WebView's bridge thread, so what touches
 * the UI is posted to the main thread.
 */
class WebAppInterface(
    val printerManager: UnifiedPrinterManager,
    private val offlineDb: OfflineDatabaseHelper
) {
    var onLogout: (() -> Unit)? = null
    var onOpenScanner: (() -> Unit)? = null
    var webViewGetter: (() -> WebView?)? = null
        private set

    private val gson = Gson()
    private val main = Handler(Looper.getMainLooper())

    fun setWebViewGetter(getter: () -> WebView?) {
        webViewGetter = getter
    }

    /** [json] is a ReceiptPayload; answers a PrintExecutionResult as JSON. */
    @JavascriptInterface
    fun printReceipt(json: String): String = answer {
        val receipt = gson.fromJson(json, ReceiptPayload::class.java)
        runBlocking { printerManager.print(receipt.payload.normalize()) }
    }

    @JavascriptInterface
    fun reprintJob(jobId: String): String = answer { runBlocking { printerManager.reprint(jobId) } }

    @JavascriptInterface
    fun openCashDrawer(connectionType: String, printerId: String?): Boolean = runBlocking {
        printerManager.kickCashDrawer(connectionType, printerId?.takeIf { it.isNotEmpty() }, DRAWER_PULSE)
    }

    @JavascriptInterface
    fun saveOfflineRecord(id: String, companyId: String, entityType: String, status: String, payloadJson: String) {
        offlineDb.upsertOutboxRecord(id, companyId, entityType, status, payloadJson)
    }

    @JavascriptInterface
    fun updateOfflineRecordStatus(id: String, status: String, payloadJson: String?) {
        offlineDb.updateOutboxStatus(id, status, payloadJson)
    }

    /** The pending records' payloads as a JSON array of their JSON texts. */
    @JavascriptInterface
    fun getPendingOfflineRecords(companyId: String?): String =
        JSONArray(offlineDb.getPendingOutboxRecords(companyId)).toString()

    @JavascriptInterface
    fun openPrinterScanner() {
        main.post { onOpenScanner?.invoke() }
    }

    /** Makes the printer at "host[:port]" the default and tells the page. */
    @JavascriptInterface
    fun connectNetworkPrinter(address: String) {
        main.post { DeviceConnectedEvent(address.trim(), this, "NETWORK").dispatch() }
    }

    @JavascriptInterface
    fun openSettings() {
        val context = webViewGetter?.invoke()?.context ?: return
        context.startActivity(Intent(context, SettingsActivity::class.java))
    }

    @JavascriptInterface
    fun logout() {
        main.post { onLogout?.invoke() }
    }

    private fun answer(block: () -> PrintExecutionResult): String = gson.toJson(
        try {
            block()
        } catch (e: Exception) {
            PrintExecutionResult(success = false, errorMessage = e.message ?: "Print failed.")
        }
    )

    companion object {
        /** ESC p 0: pulse the drawer kick pin 2 for 50 ms on, 500 ms off. */
        private val DRAWER_PULSE = byteArrayOf(0x1B, 0x70, 0x00, 0x19, 0xFA.toByte())
    }
}
