package site.melrera.android.hardware

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.print.PrintManager
import android.text.TextUtils
import android.webkit.WebView
import com.google.gson.Gson
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import site.melrera.android.data.local.OfflineDatabaseHelper
import site.melrera.android.data.models.NormalizedPrintPayload
import site.melrera.android.data.preferences.SessionManager
import site.melrera.android.hardware.bluetooth.BluetoothPrinterService

/**
 * Prints receipts on the default printer by its connection type (BLUETOOTH, NETWORK or SYSTEM)
 * and keeps every job in print_jobs, so a job sent twice prints once and can be reprinted.
 */
class UnifiedPrinterManager(
    private val context: Context,
    internal val sessionManager: SessionManager,
    internal val bluetoothService: BluetoothPrinterService,
    private val offlineDb: OfflineDatabaseHelper
) {
    private val gson = Gson()

    /** Held until the page has been handed to the print service. */
    internal var systemPrintView: WebView? = null

    fun saveDefaultPrinter(address: String, connectionType: String) {
        sessionManager.saveDefaultPrinter(address, connectionType)
    }

    /** A job already printed is answered as a duplicate and not printed again. */
    suspend fun print(payload: NormalizedPrintPayload): PrintExecutionResult {
        if (offlineDb.getPrintJobState(payload.jobId)?.first == STATUS_PRINTED) {
            return PrintExecutionResult(success = true, isDuplicate = true)
        }
        return execute(payload, reprintCount = 0, isReprint = false)
    }

    /** Prints a stored job again and counts the reprint. */
    suspend fun reprint(jobId: String): PrintExecutionResult {
        val json = offlineDb.getPrintJobJson(jobId)
            ?: return PrintExecutionResult(success = false, errorMessage = "Print job $jobId not found")
        val reprints = offlineDb.getPrintJobState(jobId)?.second ?: 0
        return execute(gson.fromJson(json, NormalizedPrintPayload::class.java), reprints, isReprint = true)
    }

    private suspend fun execute(payload: NormalizedPrintPayload, reprintCount: Int, isReprint: Boolean): PrintExecutionResult {
        val error = printOnDefaultPrinter(payload)
        val count = if (isReprint && error == null) reprintCount + 1 else reprintCount
        offlineDb.upsertPrintJob(
            payload.jobId, payload.companyId, if (error == null) STATUS_PRINTED else STATUS_FAILED,
            gson.toJson(payload), count, error
        )
        return PrintExecutionResult(success = error == null, errorMessage = error)
    }

    /** Null when the printer took the job, else why it did not. */
    private suspend fun printOnDefaultPrinter(payload: NormalizedPrintPayload): String? {
        val address = sessionManager.getPrinterMac()
        val type = sessionManager.getPrinterConnectionType()
        if (type == "SYSTEM") {
            printViaAndroidSystem(payload)
            return null
        }
        if (address.isEmpty()) return "No default printer is set."
        val sent = when (type) {
            "NETWORK" -> printViaNetwork(address, payload)
            "BLUETOOTH" -> withContext(Dispatchers.IO) {
                bluetoothService.sendRawBytesSync(address, buildEscPosReceipt(payload, BLUETOOTH_WIDTH))
            }
            else -> return "Unknown printer connection type: $type"
        }
        return if (sent) null else "Printer $address did not accept the job."
    }

    /** Renders the receipt in a WebView whose client hands it to Android's PrintManager. */
    private fun printViaAndroidSystem(payload: NormalizedPrintPayload) {
        val html = receiptLines(payload, BLUETOOTH_WIDTH).joinToString(
            "\n", "<html><body><pre style=\"font-family:monospace\">", "</pre></body></html>"
        ) { TextUtils.htmlEncode(it) }
        Handler(Looper.getMainLooper()).post {
            val printManager = context.getSystemService(PrintManager::class.java) ?: return@post
            systemPrintView = WebView(context).apply {
                webViewClient = PrintViaAndroidSystemWebViewClient("Receipt ${payload.invoiceNo}", printManager)
                loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
            }
        }
    }

    companion object {
        const val STATUS_PRINTED = "PRINTED"
        const val STATUS_FAILED = "FAILED"

        /** Characters a line on a 58 mm printer, the common Bluetooth size. */
        private const val BLUETOOTH_WIDTH = 32

        /** ESC @ (initialise), the receipt as ASCII text, paper feed, GS V (partial cut). */
        fun buildEscPosReceipt(payload: NormalizedPrintPayload, width: Int): ByteArray {
            val text = receiptLines(payload, width).joinToString("\n", postfix = "\n\n\n\n")
            // Printers read single-byte code pages: accents are dropped, "đ" becomes "d".
            val ascii = Normalizer.normalize(text, Normalizer.Form.NFD)
                .replace(Regex("\\p{Mn}+"), "").replace('đ', 'd').replace('Đ', 'D')
            return byteArrayOf(0x1B, 0x40) + ascii.toByteArray(Charsets.US_ASCII) + byteArrayOf(0x1D, 0x56, 0x42, 0x00)
        }

        internal fun receiptLines(p: NormalizedPrintPayload, width: Int): List<String> {
            val rule = "-".repeat(width)
            fun center(s: String) = s.chunked(width).map { " ".repeat((width - it.length) / 2) + it }
            fun row(left: String, right: String): String {
                val room = (width - right.length - 1).coerceAtLeast(0)
                return left.take(room).padEnd(room) + " " + right
            }
            fun money(v: Double) = String.format(Locale.US, "%,.2f", v)
            return buildList {
                addAll(center(p.storeName))
                if (p.invoiceNo.isNotEmpty()) addAll(center("Invoice: ${p.invoiceNo}"))
                addAll(center(p.createdAt))
                add(rule)
                for (line in p.lines) {
                    addAll(line.name.chunked(width))
                    add(row("  ${line.quantity} x ${money(line.price)}", money(line.total)))
                    if (line.discount != 0.0) add(row("  Discount", "-" + money(line.discount)))
                }
                add(rule)
                add(row("Subtotal", money(p.subTotal)))
                if (p.discount != 0.0) add(row("Discount", "-" + money(p.discount)))
                add(row("TOTAL", money(p.total)))
                if (p.footer.isNotEmpty()) {
                    add(rule)
                    addAll(center(p.footer))
                }
            }
        }
    }
}
