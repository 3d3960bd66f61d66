/*
 * Hosts the settings screen. Edge-to-edge drawing is enabled before setContent installs
 * SettingsScreen as the Compose content.
 */
package site.melrera.android.ui.screens

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class SettingsActivity : ComponentActivity() {
	protected override fun onCreate(savedInstanceState: android.os.Bundle?) {
		super.onCreate(savedInstanceState)
		enableEdgeToEdge()
		setContent { SettingsScreen() }
	}
}
