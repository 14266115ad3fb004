/*
 * The account tab. Signed out it shows one form that switches between sign-in and registration;
 * signed in it shows the member, the plan's limits, Telegram linking, Sign out and Delete account.
 * The forms are disabled while an auth call is running.
 */
package vn.io.tempmail47.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import vn.io.tempmail47.ui.viewmodel.TempMailUiState

/**
 * The callbacks get the raw field text with no checks here, so empty fields or mismatched
 * passwords reach the view model exactly as typed.
 */
@Composable
fun AccountScreen(
    state: TempMailUiState,
    onLogin: (String, String) -> Unit,
    onRegister: (String, String, String, String) -> Unit,
    onLogout: () -> Unit,
    onDeleteAccount: () -> Unit,
    onGenerateTelegramLinkCode: () -> Unit,
) {
    val context = LocalContext.current
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        val user = state.user
        if (user == null) {
            // These fields are remembered inside the signed-out branch. After a sign-in they leave
            // composition, so the form is empty again after the next sign-out.
            var registering by remember { mutableStateOf(false) }
            var name by remember { mutableStateOf("") }
            var email by remember { mutableStateOf("") }
            // Email and password are shared by both modes, so switching between sign-in and
            // registration keeps them.
            var password by remember { mutableStateOf("") }
            var confirm by remember { mutableStateOf("") }
            Text(if (registering) "Create an account" else "Member sign-in", style = MaterialTheme.typography.titleLarge)
            if (registering) AccountScreenField("Name", name) { name = it }
            AccountScreenField("Email", email) { email = it }
            AccountScreenField("Password", password, secret = true) { password = it }
            // The confirm field is hidden in sign-in mode, but its value is kept for the next
            // switch back.
            if (registering) AccountScreenField("Confirm password", confirm, secret = true) { confirm = it }
            // In registration mode the button passes name, email, password and confirm in that
            // order; otherwise it passes email and password. It is disabled while isAuthSubmitting
            // is set, which blocks repeat submits.
            Button(
                onClick = { if (registering) onRegister(name, email, password, confirm) else onLogin(email, password) },
                enabled = !state.isAuthSubmitting,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (registering) "Register" else "Sign in") }
            // This only flips the mode. No typed value is cleared.
            TextButton(onClick = { registering = !registering }) {
                Text(if (registering) "I have an account" else "No account? Register")
            }
        } else {
            val limits = state.limits
            Text(user.name, style = MaterialTheme.typography.titleLarge)
            Text(user.email)
            Text("Plan: ${limits.planName}", style = MaterialTheme.typography.titleMedium)
            // mailboxUnlimited wins over the number. For example, unlimited true with a limit of 3
            // shows "unlimited".
            Text("Mailboxes: ${if (limits.mailboxUnlimited) "unlimited" else limits.mailboxLimit}")
            Text("Mailbox lifetime: ${limits.mailboxTtlMinutes} min")
            Text("Custom address: ${if (limits.customAddressEnabled) "yes" else "no"}")
            Text("Telegram", style = MaterialTheme.typography.titleMedium)
            if (state.telegramLinked) {
                // A null username still renders, as "Linked as @".
                Text("Linked as @${state.telegramUsername.orEmpty()}")
            } else {
                OutlinedButton(onClick = onGenerateTelegramLinkCode, enabled = !state.isAuthSubmitting) { Text("Link Telegram") }
                // The code and bot line appear only after telegramLinkCode is set. The bot URL is
                // preferred; otherwise the username gets an "@" prefix, so "mailbot" shows
                // "@mailbot". With neither, no bot line is shown.
                state.telegramLinkCode?.let { code ->
                    Text("Send this code to the bot: ${code.code}")
                    (state.links.telegramBotUrl ?: state.links.telegramBotUsername?.let { "@$it" })?.let { Text(it) }
                }
            }
            // Sign out and Delete account call straight through, with no confirmation step on this
            // screen.
            OutlinedButton(onClick = onLogout, enabled = !state.isAuthSubmitting) { Text("Sign out") }
            OutlinedButton(onClick = onDeleteAccount, enabled = !state.isAuthSubmitting) { Text("Delete account") }
        }
        // Shown both signed in and signed out. It opens membershipUrl through openUrl.
        TextButton(onClick = { openUrl(context, state.links.membershipUrl) }) { Text("Membership plans") }
    }
}

@Composable
private fun AccountScreenField(label: String, value: String, secret: Boolean = false, onChange: (String) -> Unit) {
    // With `secret` set, the characters are masked. singleLine keeps Enter from adding new lines.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth(),
    )
}
