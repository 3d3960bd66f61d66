package site.melrera.android.webbridge

/**
 * Một mặt hàng trong hóa đơn (tên, số lượng, giá, chiết khấu, thành tiền).
 */
data class ReceiptItem(
    val Name: String = "",
    val Quantity: Int = 1,
    val Price: Double = 0.0,
    val Discount: Double = 0.0,
    val Total: Double = 0.0
)
