/*
 * UI tests of the inbox tab against a freshly reset stub server. They cover creating mailboxes in
 * the New dialog, the locked domain and the plan limit, keeping the chosen mailbox across
 * restarts, ignoring a late fetch for another mailbox, deleting, refreshing, opening a message,
 * and copying or sharing the address. Addresses are read off the screen's header. Mail is put in
 * with stub.deliver and appears once REF refreshes the list.
 */
package vn.io.tempmail47

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.espresso.Espresso.pressBack
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import vn.io.tempmail47.ui.viewmodel.TempMailViewModel

class InboxTest : AppTest() {
    private fun activeAddress(): String {
        waitForText("Your temporary address")
        // The header node merges its texts. The address is the second one, after the label itself.
        return compose.onNodeWithText("Your temporary address").fetchSemanticsNode().config[SemanticsProperties.Text][1].text
    }

    /**
     * Each mailbox row shows its remaining time with "min left", so counting those nodes counts
     * the listed mailboxes.
     */
    private fun waitForMailboxes(count: Int) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText("min left", substring = true).fetchSemanticsNodes().size == count }

    private fun clipboardText() =
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    /**
     * The locked vip47.test must be listed each time the dialog opens. The domain is then picked
     * by its label.
     */
    private fun createThroughDialog(domain: String = "mail47.test") {
        click("New")
        compose.onNodeWithText("vip47.test (locked)").assertExists()
        compose.onNodeWithText(domain).performClick()
        compose.onNodeWithText("Create").performClick()
    }

    @Test
    fun newMailboxOnChosenDomainBecomesActive() {
        launch()
        activeAddress()
        createThroughDialog("inbox47.test")
        waitForText("Created ", substring = true)
        val created = activeAddress()
        assertTrue(created.endsWith("@inbox47.test"))
        compose.onNodeWithText("Created $created").assertExists()
    }

    @Test
    fun memberMayPickTheLocalPart() {
        // Registering through the repository before launch stores a member token. The app
        // therefore starts on the member plan, which allows a custom local part.
        runBlocking { app.repository.register("Ana", "ana@example.test", "secret-pass", "secret-pass").getOrThrow() }
        launch()
        activeAddress()
        click("New")
        compose.onNodeWithText("Custom name (optional)").performTextInput("ana.test")
        compose.onNodeWithText("Create").performClick()
        // The dialog's domain is left as it is, and the address is expected on mail47.test.
        waitForText("Created ana.test@mail47.test")
    }

    @Test
    fun lockedDomainIsNotChoosableAndTheLimitRefusalShowsTheServersMessage() {
        launch()
        activeAddress()
        click("New")
        compose.onNodeWithText("vip47.test (locked)").assertIsNotEnabled()
        compose.onNodeWithText("Cancel").performClick()
        // Launch already made the first mailbox, so creating mailboxes 2 to 5 reaches the stub's
        // guest limit of 5. The sixth create is then refused with 429 and that message.
        for (count in 2..5) {
            createThroughDialog()
            waitForMailboxes(count)
        }
        createThroughDialog()
        waitForText("Mailbox limit reached: your plan allows 5.")
    }

    @Test
    fun chosenMailboxStaysActiveAfterRestart() {
        val first = launch()
        val original = activeAddress()
        createThroughDialog()
        waitForMailboxes(2)
        waitForSnackbarToGo()
        // The mailbox just created was active, and clicking the older address makes it active
        // instead.
        click(original)
        compose.waitUntil(10_000) { activeAddress() == original }
        first.close()
        val second = launch()
        assertEquals(original, activeAddress())
        second.close()
        // A start while the server can't be reached keeps the choice for the next one.
        stub.unavailable = true
        val offline = launch()
        waitForText("Service unavailable")
        // This waits until no progress indicator is left, so the failed start has settled before
        // the activity closes.
        compose.waitUntil(10_000) { compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).fetchSemanticsNodes().isEmpty() }
        offline.close()
        stub.unavailable = false
        launch()
        // The failed start must neither replace nor clear the stored choice.
        assertEquals(original, activeAddress())
    }

    @Test
    fun messagesFetchedForTheLastMailboxStayOutOfTheNextOne() {
        val scenario = launch()
        val older = activeAddress()
        // deliver gives false when no live mailbox has the address, so this also checks that the
        // address was read right.
        assertTrue(stub.deliver(older, "shop@example.test", "Your code", "Use 482913 to sign in."))
        createThroughDialog()
        waitForMailboxes(2)
        scenario.onActivity { activity ->
            val model = ViewModelProvider(activity)[TempMailViewModel::class.java]
            // The list puts the newest mailbox first, so the one just created comes first.
            val (newer, old) = model.state.value.mailboxes
            // The older mailbox's fetch is still on its way when the newer one is chosen.
            model._state.update { it.copy(selectedMailbox = old) }
            // onActivity runs on the main thread, so the selection moves before the HTTP fetch for
            // the older mailbox, which holds the mail, can return.
            model.refreshMessages()
            model._state.update { it.copy(selectedMailbox = newer) }
        }
        // REF becoming enabled again is taken as the end of the refresh. After that, the older
        // mailbox's mail must not show under the newer one.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("REF") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Your code").assertDoesNotExist()
    }

    @Test
    fun deletingTheActiveMailboxMakesTheNextOneActive() {
        launch()
        val first = activeAddress()
        createThroughDialog()
        waitForMailboxes(2)
        val second = activeAddress()
        // DEL acts on the active mailbox, which is the one just created.
        click("DEL")
        waitForText("Deleted $second")
        assertEquals(first, activeAddress())
        waitForMailboxes(1)
    }

    @Test
    fun deliveredMailShowsAfterRefreshAndNotOnceExpired() {
        launch()
        val address = activeAddress()
        assertTrue(stub.deliver(address, "shop@example.test", "Your code", "Use 482913 to sign in."))
        click("REF")
        waitForText("Your code")
        compose.onNodeWithText("shop@example.test").assertExists()
        compose.onNodeWithText("Use 482913 to sign in.").assertExists()
        // The code is also shown on its own. The stub takes the first number of 4 to 8 digits as
        // the OTP.
        compose.onNodeWithText("482913").assertExists()
        // 61 minutes passes the guest plan's 60-minute lifetime. The stub then marks the mailbox
        // expired and returns no messages.
        stub.clockOffsetMillis = 61 * 60_000L
        click("REF")
        waitForText("No messages yet")
    }

    @Test
    fun openedMessageShowsItsTextAndCopiesItsOtp() {
        launch()
        val address = activeAddress()
        // With empty text, the stub takes the OTP from the html. The detail view must show the
        // html as plain text.
        stub.deliver(address, "bank@example.test", "Login code", "", html = "<p>Your code is <b>7310</b></p>")
        click("REF")
        waitForText("Login code")
        click("Login code")
        waitForText("From: bank@example.test")
        compose.onNodeWithText("Your code is 7310").assertExists()
        click("Copy OTP")
        assertEquals("7310", clipboardText())
        pressBack()
        waitForText("Your temporary address")
        // The detail screen has no snackbar host: the notice shows once the tabs are back.
        waitForText("Copied OTP: 7310")
    }

    @Test
    fun addressIsCopiedAndShared() {
        launch()
        val address = activeAddress()
        click("Copy")
        waitForText("Copied Email: $address")
        assertEquals(address, clipboardText())
        click("Share")
        // Share starts a chooser whose wrapped intent carries the address as EXTRA_TEXT.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(address, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
    }
}
