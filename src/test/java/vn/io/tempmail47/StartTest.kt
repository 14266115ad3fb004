/*
 * UI tests of the first start. A new device gets a guest address on mail47.test with no update
 * prompt. The stub's bootstrap version codes bring up an optional prompt, then a required one
 * whose button opens the store. The ad card opens its destination. The first test also prints the
 * whole semantics tree.
 */
package vn.io.tempmail47

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {
    /** Job 1; also the README's start command, which prints what the first screen shows. */
    @Test
    fun newDeviceGetsAnAddress() {
        launch()
        waitForText("@mail47.test", substring = true)
        println(compose.onRoot().printToString(maxDepth = Int.MAX_VALUE))
        compose.onNodeWithText("TempMail 47").assertExists()
        compose.onNodeWithText("GUEST").assertExists()
        compose.onNodeWithText("No messages yet").assertExists()
        // After a reset the stub's version codes are 0, so no prompt is expected.
        compose.onNodeWithText("Update", substring = true).assertDoesNotExist()
    }

    @Test
    fun bootstrapVersionsPromptAnUpdate() {
        // A latest code above the installed build gives "Update available". Raising the minimum as
        // well then gives "Update required".
        stub.androidLatestVersionCode = 2
        val first = launch()
        waitForText("Update available")
        first.close()
        stub.androidMinVersionCode = 2
        val required = launch()
        waitForText("Update required")
        click("Update")
        assertBrowserOpened("https://play.google.com/store/apps/details?id=vn.io.tempmail47")
        required.close()
        // An installed build at the latest version is prompted for nothing.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionCode = 2
        launch()
        waitForText("Your temporary address")
        compose.onNodeWithText("Update", substring = true).assertDoesNotExist()
    }

    @Test
    fun adsShowAsCardsThatOpenTheirDestination() {
        launch()
        // The card comes from the stub's bootstrap, whose only ad has this headline.
        waitForText("Keep your address longer")
        click("Keep your address longer")
        assertBrowserOpened("https://site.example/membership")
    }
}
