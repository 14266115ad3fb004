package vn.io.tempmail47

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Assert.assertEquals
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
        compose.onNodeWithText("Update", substring = true).assertDoesNotExist()
    }

    @Test
    fun bootstrapVersionsPromptAnUpdate() {
        stub.androidLatestVersionCode = 2
        val first = launch()
        waitForText("Update available")
        first.close()
        stub.androidMinVersionCode = 2
        launch()
        waitForText("Update required")
        click("Update")
        assertEquals(
            "https://play.google.com/store/apps/details?id=vn.io.tempmail47",
            shadowOf(app).nextStartedActivity.dataString,
        )
    }

    @Test
    fun adsShowAsCardsThatOpenTheirDestination() {
        launch()
        waitForText("Keep your address longer")
        click("Keep your address longer")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://site.example/membership", intent.dataString)
    }
}
