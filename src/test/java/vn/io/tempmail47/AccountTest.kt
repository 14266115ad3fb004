/*
 * UI tests of the member account flow against the stub server. Each test registers Ana through the
 * Account tab, then checks the plan shown, a refused registration, sign-out and sign-in again, the
 * Telegram link code, or deleting the account. After sign-out and after deletion, the stored
 * session is read as well, and its bearer token must be gone.
 */
package vn.io.tempmail47

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Test

class AccountTest : AppTest() {
    private fun fill(label: String, text: String) = compose.onNodeWithText(label).performTextInput(text)

    /**
     * By default confirm equals the password, so a plain call registers. Any other value makes the
     * server refuse with its confirmation message.
     */
    private fun register(confirm: String = "secret-pass") {
        launch()
        waitForText("Your temporary address")
        click("Account")
        click("No account? Register")
        fill("Name", "Ana")
        fill("Email", "ana@example.test")
        fill("Password", "secret-pass")
        fill("Confirm password", confirm)
        click("Register")
    }

    @Test
    fun registerShowsTheMemberAndThePlan() {
        register()
        waitForText("Account created for ana@example.test")
        waitForText("Plan: Member")
        // 20 mailboxes and a custom address are what the stub server's member plan grants, and the
        // app shows them once registered.
        compose.onNodeWithText("Mailboxes: 20").assertExists()
        compose.onNodeWithText("Custom address: yes").assertExists()
    }

    @Test
    fun refusedRegistrationShowsTheServersMessage() {
        register(confirm = "other-pass")
        waitForText("The password confirmation does not match.")
        compose.onNodeWithText("Create an account").assertExists()
    }

    @Test
    fun signOutAndSignInAgain() {
        register()
        waitForText("Plan: Member")
        // Sign out lies near the foot of the screen, under the snackbar left by registering.
        waitForSnackbarToGo()
        click("Sign out")
        waitForText("Signed out")
        waitForText("Member sign-in")
        // runBlocking reads the session store directly, so this checks that the token is gone from
        // storage and not only from the screen.
        assertNull(runBlocking { store.currentSession().bearerToken })
        fill("Email", "ana@example.test")
        fill("Password", "wrong-pass")
        click("Sign in")
        waitForText("These credentials do not match our records.")
        // The wrong password is still in the field and performTextInput appends, so the field is
        // cleared before typing the right one.
        compose.onNodeWithText("Password").performTextClearance()
        fill("Password", "secret-pass")
        click("Sign in")
        waitForText("Welcome back, Ana")
        waitForText("Plan: Member")
    }

    @Test
    fun linkTelegramShowsACodeAndTheBot() {
        register()
        waitForText("Link Telegram")
        click("Link Telegram")
        waitForText("Send this code to the bot: ", substring = true)
        compose.onNodeWithText("https://t.me/stub_mail_bot").assertExists()
    }

    @Test
    fun deleteAccountReturnsToTheGuestState() {
        register()
        waitForText("Delete account")
        waitForSnackbarToGo()
        click("Delete account")
        waitForText("Account permanently deleted")
        waitForText("Member sign-in")
        assertNull(runBlocking { store.currentSession().bearerToken })
    }
}
