package site.melrera.android.webbridge

import org.json.JSONObject

/**
 * Gửi event MelreRaDeviceConnected về web khi kết nối thiết bị xong
 */
internal class DeviceConnectedEvent(
    private val address: String,
    private val owner: WebAppInterface,
    private val connectionType: String
) {
    fun dispatch() {
        // An empty address is not saved as default and reaches the page as success false.
        if (address.isNotEmpty()) {
            owner.printerManager.saveDefaultPrinter(address, connectionType)
        }
        // Giá trị được đưa vào JS dưới dạng chuỗi JSON đã escape
        val js = "window.dispatchEvent(new CustomEvent('MelreRaDeviceConnected', { detail: { success: " +
            address.isNotEmpty() + ", address: " + JSONObject.quote(address) +
            ", connectionType: " + JSONObject.quote(connectionType) + " } }));"
        // With no WebView the event is dropped silently, though the printer was already saved.
        owner.webViewGetter?.invoke()?.evaluateJavascript(js, null)
    }
}
