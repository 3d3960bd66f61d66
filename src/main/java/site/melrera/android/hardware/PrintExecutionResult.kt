package site.melrera.android.hardware

// Print result with success status
data class PrintExecutionResult(
    val success: Boolean,
    val isDuplicate: Boolean = false,
    val errorMessage: String? = null
)
