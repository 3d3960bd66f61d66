/*
 * Robolectric tests that drive the device side through the WebAppInterface registered on the
 * workspace WebView. They cover Bluetooth pairing and the default printer, receipt printing over
 * Bluetooth, a network socket and the system print service, duplicate suppression and reprint,
 * failure answers, the cash drawer pulse, the offline outbox and the settings screen. Each test
 * opens a signed-in workspace through AppTestSupport. Calls that block on printing go through
 * onBridgeThread, so main-thread posts keep running while the call waits. Two shadows let the
 * system print path finish under Robolectric.
 */
package site.melrera.android

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import site.melrera.android.data.local.OfflineDatabaseHelper
import site.melrera.android.hardware.bluetooth.BluetoothPrinterService
import site.melrera.android.ui.screens.SettingsActivity
import site.melrera.android.webbridge.WebAppInterface

/** Android's print service as a recorder: Robolectric has none. */
@Implements(PrintManager::class)
class RecordingPrintManager {
    /**
     * Keeps only the job name. The adapter is never laid out or written, and no PrintJob is
     * returned.
     */
    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        jobs += printJobName
        return null
    }

    /**
     * Held in the companion, so every shadow instance shares it. The system-print test expects
     * exactly one entry in it.
     */
    companion object {
        val jobs = CopyOnWriteArrayList<String>()
    }
}

/** Robolectric's WebView makes no print adapter; a real one does. */
@Implements(WebView::class)
class PrintableWebView : ShadowWebView() {
    /**
     * The callbacks do nothing. The print path just needs a non-null adapter from the WebView.
     */
    @Implementation
    fun createPrintDocumentAdapter(documentName: String): PrintDocumentAdapter = object : PrintDocumentAdapter() {
        override fun onLayout(old: PrintAttributes?, new: PrintAttributes?, cancel: CancellationSignal?, callback: LayoutResultCallback?, extras: Bundle?) {}
        override fun onWrite(pages: Array<out PageRange>?, out: ParcelFileDescriptor?, cancel: CancellationSignal?, callback: WriteResultCallback?) {}
    }
}

/** Jobs 7-11 and 13: the device side the page reaches through its bridge. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingPrintManager::class, PrintableWebView::class])
class DeviceBridgeTest : AppTestSupport() {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Fetched anew on each read through the application's BluetoothManager, so Robolectric's
     * shadow adapter is used.
     */
    private val adapter: BluetoothAdapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter
    private val mac = "00:11:22:33:44:55"

    /**
     * The first item has no Total, so it is worked out as 2 × 45.0 = 90.0. The second keeps its
     * 10.0. The subtotal is 100.0 and the 5.0 discount leaves 95.00, which the printed checks look
     * for. The accented names test the ASCII folding on ESC/POS output.
     */
    private val receipt = JSONObject().put("type", "RECEIPT").put(
        "payload", JSONObject().put("JobId", "job-1").put("CompanyId", "c1").put("StoreName", "Ana Shop")
            .put("InvoiceNo", "INV-7").put("CreatedAt", "2026-12-18 09:30").put("Discount", 5.0)
            .put("Items", JSONArray()
                .put(JSONObject().put("Name", "Phở bò").put("Quantity", 2).put("Price", 45.0))
                .put(JSONObject().put("Name", "Trà đá").put("Quantity", 1).put("Price", 10.0).put("Total", 10.0)))
    ).toString()

    /** A network printer on this machine: what each connection sent. */
    private fun networkPrinter(): Pair<ServerSocket, MutableList<ByteArray>> {
        // Port 0 lets the OS pick a free port, which callers read from localPort.
        val socket = ServerSocket(0)
        val received = CopyOnWriteArrayList<ByteArray>()
        Thread {
            // Reads each connection to its end before accepting the next, so each list element
            // holds one connection's bytes. Closing the socket makes accept throw, and runCatching
            // ends the loop.
            runCatching { while (true) socket.accept().use { received += it.getInputStream().readBytes() } }
        }.apply { isDaemon = true }.start()
        return socket to received
    }

    private fun openBridge(): Pair<MainActivity, WebAppInterface> = openWorkspace().let { (activity, web) -> activity to bridgeOf(web) }

    @Test
    fun permissionsAtStartThenPairedPrinterIsChosenAndAnnounced() {
        val printer = adapter.getRemoteDevice(mac)
        shadowOf(printer).setName("Kitchen Printer")
        shadowOf(adapter).setBondedDevices(setOf(printer))
        val (activity, bridge) = openBridge()

        // The activity asks for camera and Bluetooth connect and scan at start. Granting them and
        // replaying the result plays a user who allows all.
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.toList().containsAll(listOf(Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)))
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })

        bridge.openPrinterScanner()
        waitFor("the scanner dialog") { shows("Kitchen Printer") }
        click("Kitchen Printer")
        assertEquals(mac, sessions.getPrinterMac())
        assertEquals("BLUETOOTH", sessions.getPrinterConnectionType())
        val event = shadowOf(webView(activity)).lastEvaluatedJavascript
        // Choosing the paired device stores its MAC with the BLUETOOTH type and sends the page a
        // connected event carrying that address. The dialog then closes.
        assertTrue(event, event.contains("MelreRaDeviceConnected") && event.contains("success: true, address: \"$mac\""))
        assertFalse(shows("Choose a printer"))
    }

    @Test
    fun receiptPrintsOnceOverBluetoothAndReprintsOnNetworkPrinter() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // The sink belongs to the RFCOMM socket for this MAC and the SPP UUID. The bytes the app
        // writes to the Bluetooth printer are read from it.
        val sink = shadowOf(adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(BluetoothPrinterService.SPP_UUID)).outputStreamSink
        val (_, bridge) = openBridge()
        sessions.saveDefaultPrinter(mac, "BLUETOOTH")

        assertEquals(JSONObject("{\"success\":true,\"isDuplicate\":false}").toString(), JSONObject(onBridgeThread { bridge.printReceipt(receipt) }).toString())
        val printed = String(ByteArray(sink.available()).also { sink.read(it) })
        // Accents are folded to ASCII. 5 + 22 + 5 = 32 characters makes a full 32-column total
        // line.
        assertTrue(printed, printed.contains("Pho bo") && printed.contains("Tra da") && printed.contains("TOTAL" + " ".repeat(22) + "95.00"))

        // Same JobId again: the answer flags a duplicate and nothing more reaches the printer.
        assertTrue(JSONObject(onBridgeThread { bridge.printReceipt(receipt) }).getBoolean("isDuplicate"))
        assertEquals(0, sink.available())

        val (socket, received) = networkPrinter()
        socket.use {
            // The bridge posts this to the main thread, so settle() runs it before the reprint.
            // The network printer then becomes the default.
            bridge.connectNetworkPrinter("127.0.0.1:${it.localPort}")
            settle()
            assertTrue(JSONObject(onBridgeThread { bridge.reprintJob("job-1") }).getBoolean("success"))
            waitFor("the network printer") { received.isNotEmpty() }
        }
        // Here the total line is 5 + 38 + 5 = 48 columns wide, against 32 on Bluetooth.
        assertTrue(String(received[0]).contains("TOTAL" + " ".repeat(38) + "95.00"))
        // The stored job state's second field reads 1 after the first print, the refused duplicate
        // and the reprint.
        assertEquals(1, OfflineDatabaseHelper(app).getPrintJobState("job-1")!!.second)
    }

    @Test
    fun systemPrintReachesPrintManager() {
        val (_, bridge) = openBridge()
        // The SYSTEM type needs no address, so an empty one is stored.
        sessions.saveDefaultPrinter("", "SYSTEM")
        assertTrue(JSONObject(onBridgeThread { bridge.printReceipt(receipt) }).getBoolean("success"))
        settle()
        val page = bridge.printerManager.systemPrintView!!
        // The system path loads the receipt as HTML into a WebView, and the accents are kept
        // there, unlike the ESC/POS bytes.
        assertTrue(shadowOf(page).lastLoadDataWithBaseURL.data.contains("Phở bò"))
        // Firing page-finished plays the end of the HTML load. The print job then goes to
        // PrintManager named "Receipt " plus the invoice number.
        shadowOf(page).webViewClient.onPageFinished(page, "about:blank")
        assertEquals(listOf("Receipt INV-7"), RecordingPrintManager.jobs)
    }

    @Test
    fun printWithoutPrinterOrRefusedAnswersFailure() {
        val (_, bridge) = openBridge()
        // Right after sign-in no default printer is stored, so the print fails with that reason.
        val none = JSONObject(onBridgeThread { bridge.printReceipt(receipt) })
        assertFalse(none.getBoolean("success"))
        assertEquals("No default printer is set.", none.getString("errorMessage"))

        // The port is bound and released at once, so a connection to it is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        sessions.saveDefaultPrinter("127.0.0.1:$closedPort", "NETWORK")
        val refused = JSONObject(onBridgeThread { bridge.printReceipt(receipt) })
        assertFalse(refused.getBoolean("success"))
        assertEquals("Printer 127.0.0.1:$closedPort did not accept the job.", refused.getString("errorMessage"))
        // A refused print leaves the job recorded as FAILED.
        assertEquals("FAILED", OfflineDatabaseHelper(app).getPrintJobState("job-1")!!.first)
    }

    @Test
    fun cashDrawerPulseReachesNetworkPrinter() {
        val (_, bridge) = openBridge()
        val (socket, received) = networkPrinter()
        socket.use {
            // The connection type comes in lower case, and the printer id is host:port.
            assertTrue(onBridgeThread { bridge.openCashDrawer("network", "127.0.0.1:${it.localPort}") })
            waitFor("the pulse") { received.isNotEmpty() }
        }
        // One connection carries exactly the bridge's drawer pulse bytes and nothing else.
        assertArrayEquals(byteArrayOf(0x1B, 0x70, 0x00, 0x19, 0xFA.toByte()), received[0])
    }

    @Test
    fun outboxListsRecordsPendingUntilSynced() {
        val (_, bridge) = openBridge()
        bridge.saveOfflineRecord("o1", "c1", "ORDER", "PENDING", "{\"id\":\"o1\"}")
        bridge.saveOfflineRecord("o2", "c1", "ORDER", "PENDING", "{\"id\":\"o2\"}")
        bridge.saveOfflineRecord("o3", "c2", "ORDER", "PENDING", "{\"id\":\"o3\"}")
        bridge.updateOfflineRecordStatus("o1", "FAILED", "{\"id\":\"o1\",\"try\":2}")
        bridge.updateOfflineRecordStatus("o2", "SYNCED", null)
        // o1 stays pending as FAILED and shows its updated payload. o2 left once SYNCED. o3
        // belongs to another company. The result is a JSON array of JSON strings, hence the double
        // escaping.
        assertEquals("[\"{\\\"id\\\":\\\"o1\\\",\\\"try\\\":2}\"]", bridge.getPendingOfflineRecords("c1"))
        // An empty company id lists pending records of every company: o1 and o3.
        assertEquals(2, JSONArray(bridge.getPendingOfflineRecords("")).length())
    }

    @Test
    fun settingsShowsAndChangesDefaultPrinter() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val printer = adapter.getRemoteDevice(mac)
        shadowOf(printer).setName("Bar Printer")
        shadowOf(adapter).setBondedDevices(setOf(printer))
        val (activity, bridge) = openBridge()
        sessions.saveDefaultPrinter("127.0.0.1:9100", "NETWORK")

        bridge.openSettings()
        // The activity is only recorded as started, so the test builds SettingsActivity itself
        // from that intent.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)
        Robolectric.buildActivity(SettingsActivity::class.java, intent).setup()
        settle()
        assertTrue(texts().toString(), shows("127.0.0.1:9100") && shows("Connection: NETWORK"))

        click("CHOOSE BLUETOOTH PRINTER")
        // Picking the paired device replaces the network default on screen and in the session.
        click("Bar Printer")
        assertTrue(shows(mac) && shows("Connection: BLUETOOTH"))
        assertEquals(mac, sessions.getPrinterMac())
    }
}
