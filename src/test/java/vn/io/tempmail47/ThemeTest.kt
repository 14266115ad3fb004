/*
 * Checks TempMailTheme's mapping from mode to scheme. The theme is composed once per mode in a
 * launched activity, and each background is compared with Material3's default dark and light
 * schemes.
 */
package vn.io.tempmail47

import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test
import vn.io.tempmail47.ui.theme.TempMailTheme

class ThemeTest : AppTest() {
    @Test
    fun darkAndLightForceTheSchemeAndSystemFollowsTheDevice() {
        val backgrounds = mutableMapOf<String, Color>()
        launch().onActivity { activity ->
            activity.setContent {
                // setContent replaces the app's screen. Each theme's content writes its background
                // into the map during composition, and the map is read after waitForIdle.
                listOf("dark", "light", "system").forEach { mode ->
                    TempMailTheme(mode) { backgrounds[mode] = MaterialTheme.colorScheme.background }
                }
            }
        }
        compose.waitForIdle()
        assertEquals(darkColorScheme().background, backgrounds["dark"])
        assertEquals(lightColorScheme().background, backgrounds["light"])
        // Robolectric's device is in light mode.
        assertEquals(lightColorScheme().background, backgrounds["system"])
    }
}
