/*
 * Hands a loaded web page to the system print service: when the WebView finishes loading, its
 * content becomes a print adapter queued under the job name.
 */
package site.melrera.android.hardware

import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient

internal class PrintViaAndroidSystemWebViewClient(
    private val jobName: String,
    private val printManager: PrintManager
) : WebViewClient() {

    override fun onPageFinished(view: WebView, url: String) {
        val adapter = view.createPrintDocumentAdapter(jobName)
        printManager.print(jobName, adapter, PrintAttributes.Builder().build())
    }
}
