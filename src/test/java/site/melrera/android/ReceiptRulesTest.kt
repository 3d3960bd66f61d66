/*
 * Plain JUnit tests of the rules every printer path rests on: how missing totals are worked out by
 * ReceiptDetails.normalize, and how UnifiedPrinterManager.buildEscPosReceipt lays the receipt out
 * in a fixed column width.
 */
package site.melrera.android

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import site.melrera.android.hardware.UnifiedPrinterManager
import site.melrera.android.webbridge.ReceiptDetails
import site.melrera.android.webbridge.ReceiptItem

/** The receipt rules every printer path rests on: totals worked out, and the ESC/POS layout. */
class ReceiptRulesTest {
    /**
     * The first line is 3 × 20.0 − 5.0 = 55.0. The second keeps its given 38.0. The subtotal is
     * 93.0, and minus the 3.0 discount the total is 90.0.
     */
    private val details = ReceiptDetails(
        InvoiceNo = "INV-9", StoreName = "Cà phê Đà Lạt", Discount = 3.0,
        Items = listOf(
            ReceiptItem("Bánh mì đặc biệt với thịt nướng và pa tê", 3, 20.0, 5.0),
            ReceiptItem("Latte", 1, 40.0, Total = 38.0)
        )
    )

    @Test
    fun missingTotalsAreWorkedOutAndGivenOnesKept() {
        val payload = details.normalize()
        assertEquals("INV-9", payload.jobId)
        assertEquals(listOf(55.0, 38.0), payload.lines.map { it.total })
        assertEquals(93.0, payload.subTotal, 0.0)
        assertEquals(90.0, payload.total, 0.0)
        // Given subtotal and total are used as they are, not recomputed.
        assertEquals(120.0, details.copy(SubTotal = 123.0, Total = 120.0).normalize().total, 0.0)
    }

    @Test
    fun escPosReceiptFitsWidthWrapsNamesAndFoldsAccents() {
        val bytes = UnifiedPrinterManager.buildEscPosReceipt(details.normalize(), 32)
        assertArrayEquals(byteArrayOf(0x1B, 0x40), bytes.copyOfRange(0, 2))
        assertArrayEquals(byteArrayOf(0x1D, 0x56, 0x42, 0x00), bytes.copyOfRange(bytes.size - 4, bytes.size))
        // The fixed byte sequences at each end are checked, then dropped before the text is read.
        val lines = String(bytes.copyOfRange(2, bytes.size - 4), Charsets.US_ASCII).trimEnd('\n').lines()
        assertTrue(lines.all { it.length <= 32 })
        // The 13-character name is centred in 32 columns: (32 − 13) / 2 = 9 spaces, rounded down.
        assertEquals("         Ca phe Da Lat", lines[0])
        // Names wrap at the width: the first piece is exactly 32 characters, including its
        // trailing space.
        assertEquals(listOf("Banh mi dac biet voi thit nuong ", "va pa te"), lines.subList(3, 5))
        assertEquals("  3 x 20.00                55.00", lines[5])
        assertEquals("  Discount                 -5.00", lines[6])
        assertEquals("TOTAL                      90.00", lines.last())
    }
}
