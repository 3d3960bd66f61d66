package site.melrera.android.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Shared content of the scanner dialog's cancel button
object BluetoothScannerDialogContent {

    /**
     * Held in one shared value so every dialog reuses the same button content instead of building
     * a new lambda on each recomposition.
     */
    internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = Color.White)
    }
}
