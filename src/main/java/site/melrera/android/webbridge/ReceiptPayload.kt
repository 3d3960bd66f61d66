package site.melrera.android.webbridge

/**
 * Payload chứa chi tiết hóa đơn.
 */
data class ReceiptPayload(
    val type: String,
    val payload: ReceiptDetails
)
