/*
 * Turns the receipt the page sends into the printers' normalized payload: text fields are trimmed,
 * and a blank job id falls back to the invoice number. Any total given as exactly 0.0 counts as
 * missing and is worked out from its parts, line by line, then subtotal, then receipt total.
 */
package site.melrera.android.webbridge

import site.melrera.android.data.models.NormalizedPrintPayload

/**
 * Chi tiết hóa đơn mà trang web gửi để in.
 */
data class ReceiptDetails(
    val JobId: String = "",
    val CompanyId: String = "",
    val StoreName: String = "",
    val InvoiceNo: String = "",
    val CreatedAt: String = "",
    val Items: List<ReceiptItem> = emptyList(),
    val SubTotal: Double = 0.0,
    val Discount: Double = 0.0,
    val Total: Double = 0.0,
    val Footer: String = ""
) {
    /** A line or receipt total of 0 is worked out from its parts. */
    fun normalize(): NormalizedPrintPayload {
        val lines = Items.map {
            // A line really worth 0 is recomputed too. Example: quantity 3, price 20.0, discount
            // 5.0 and no total give 3 × 20.0 − 5.0 = 55.0.
            val total = if (it.Total != 0.0) it.Total else it.Quantity * it.Price - it.Discount
            NormalizedPrintPayload.Line(it.Name.trim(), it.Quantity, it.Price, it.Discount, total)
        }
        // Sums the line totals just derived, so worked-out lines feed a worked-out subtotal; the
        // receipt total below is then subtotal minus discount.
        val subTotal = if (SubTotal != 0.0) SubTotal else lines.sumOf { it.total }
        return NormalizedPrintPayload(
            jobId = JobId.ifBlank { InvoiceNo },
            companyId = CompanyId,
            storeName = StoreName.trim(),
            invoiceNo = InvoiceNo.trim(),
            createdAt = CreatedAt.trim(),
            lines = lines,
            subTotal = subTotal,
            discount = Discount,
            total = if (Total != 0.0) Total else subTotal - Discount,
            footer = Footer.trim()
        )
    }
}
