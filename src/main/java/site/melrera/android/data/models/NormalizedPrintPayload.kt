package site.melrera.android.data.models

/**
 * A receipt in the one form every printer path prints: totals worked out, text trimmed.
 */
data class NormalizedPrintPayload(
    val jobId: String,
    val companyId: String,
    val storeName: String,
    val invoiceNo: String,
    val createdAt: String,
    val lines: List<Line>,
    val subTotal: Double,
    val discount: Double,
    val total: Double,
    val footer: String
) {
    data class Line(val name: String, val quantity: Int, val price: Double, val discount: Double, val total: Double)
}
