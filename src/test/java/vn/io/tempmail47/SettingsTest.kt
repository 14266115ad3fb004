/*
 * UI tests of the settings tab. The chosen theme and the background sync switch must survive
 * closing and relaunching the activity. The privacy link must start a browser view intent for its
 * URL.
 */
package vn.io.tempmail47

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test

class SettingsTest : AppTest() {
    @Test
    fun themeAndSyncChoicesAreKeptAcrossRestarts() {
        val first = launch()
        waitForText("Your temporary address")
        click("Settings")
        click("Dark")
        // The sync switch is the only toggleable node on this screen. It starts on, because each
        // test resets sync to on.
        compose.onNode(isToggleable()).performClick()
        // Both waits let the stored values reach the state before the activity closes, so the
        // relaunch has them to read.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Dark") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil(5_000) { compose.onAllNodes(isToggleable() and isOff()).fetchSemanticsNodes().isNotEmpty() }
        first.close()
        launch()
        click("Settings")
        compose.onNodeWithText("Dark").assertIsSelected()
        compose.onNode(isToggleable()).assertIsOff()
    }

    @Test
    fun linksOpenInABrowser() {
        launch()
        click("Settings")
        click("Privacy policy")
        assertBrowserOpened("https://site.example/privacy")
    }
}
