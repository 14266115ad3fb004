/*
 * The settings tab: the theme (System, Light or Dark), the background sync switch, and the site,
 * privacy and terms links, each opened in a browser.
 */
package vn.io.tempmail47.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import vn.io.tempmail47.ui.viewmodel.TempMailUiState

/**
 * Each pair holds the mode value, which is compared with state.darkMode and passed to
 * onSetDarkMode, and the label shown. TempMailTheme forces a scheme only for "dark" and "light",
 * so "system" follows the device.
 */
private val themeModes = listOf("system" to "System", "light" to "Light", "dark" to "Dark")

@Composable
fun SettingsScreen(
    state: TempMailUiState,
    onSetDarkMode: (String) -> Unit,
    onSetBackgroundSync: (Boolean) -> Unit,
) {
    // This is read here in composition because openUrl needs a Context. The click lambdas run
    // later, outside composition, where a CompositionLocal cannot be read.
    val context = LocalContext.current
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Theme", style = MaterialTheme.typography.titleMedium)
        themeModes.forEach { (mode, label) ->
            Row(
                modifier = Modifier.selectable(selected = state.darkMode == mode, role = Role.RadioButton) { onSetDarkMode(mode) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With a null onClick the button takes no clicks of its own. The row's selectable
                // handles them, and the button only shows the state.
                RadioButton(selected = state.darkMode == mode, onClick = null)
                Text(label)
            }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            Text("Background sync")
            // The switch shows the stored value and passes the new one up. It moves only once the
            // state it is given changes.
            Switch(checked = state.backgroundSyncEnabled, onCheckedChange = onSetBackgroundSync)
        }
        // The lambda reads state.links from the last composition, so the URL opened is whatever
        // the state held then.
        TextButton(onClick = { openUrl(context, state.links.webUrl) }) { Text("Website") }
        TextButton(onClick = { openUrl(context, state.links.privacyUrl) }) { Text("Privacy policy") }
        TextButton(onClick = { openUrl(context, state.links.termsUrl) }) { Text("Terms of service") }
    }
}
