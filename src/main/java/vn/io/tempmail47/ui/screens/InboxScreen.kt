/*
 * The inbox tab: the header from InboxScreenContent, the dialog that its New button opens, bootstrap's
 * ads when the plan shows them, every mailbox of this device or member, and the active mailbox's
 * messages. Taps are handed to the callbacks; the view model does the work.
 */
package vn.io.tempmail47.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import vn.io.tempmail47.data.model.MailboxDto
import vn.io.tempmail47.ui.viewmodel.TempMailUiState

/**
 * The whole tab is one scrolling Column, so every ad, mailbox and message is composed at once
 * rather than lazily.
 */
@Composable
fun InboxScreen(
    state: TempMailUiState,
    onCreateMailbox: (Int?, String?) -> Unit,
    onSelectMailbox: (MailboxDto) -> Unit,
    onDeleteActive: () -> Unit,
    onOpenMessage: (String) -> Unit,
    onRefresh: () -> Unit,
    onCopy: (String, String) -> Unit,
) {
    val context = LocalContext.current
    // Dialog visibility lives here. The header gets this state so it can set it to true, and the
    // dialog's callbacks set it back to false.
    val showCreateDialog = remember { mutableStateOf(false) }
    // The header is rebuilt on each composition from the current state and callbacks, and drawn at
    // the top of the column.
    val header = InboxScreenContent(state, context, onCopy, onCreateMailbox, onRefresh, onDeleteActive, showCreateDialog)
    // AlertDialog opens in its own window, so composing it before the column still shows it above
    // the list.
    if (showCreateDialog.value) {
        InboxScreenCreateDialog(
            state = state,
            onDismiss = { showCreateDialog.value = false },
            onCreate = { domainId, localPart ->
                showCreateDialog.value = false
                onCreateMailbox(domainId, localPart)
            },
        )
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        with(header) { Content() }
        // The progress bar sits between the header and the lists while isInitialLoading is true.
        if (state.isInitialLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Ads are hidden whenever the plan's adsEnabled is false, even if state.ads is not empty.
        if (state.limits.adsEnabled) {
            state.ads.forEach { ad ->
                Card(
                    onClick = { openUrl(context, ad.destination) },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                ) {
                    Column(Modifier.padding(12.dp)) {
                        Text(ad.headline, fontWeight = FontWeight.Bold)
                        Text(ad.body, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
        InboxScreenSection("Mailboxes")
        // The "Active" label compares ids with selectedMailbox. With no selection, no row is
        // marked.
        state.mailboxes.forEach { mailbox ->
            ListItem(
                headlineContent = { Text(mailbox.address) },
                supportingContent = { Text(timeLeft(mailbox.remainingSeconds)) },
                trailingContent = { if (mailbox.id == state.selectedMailbox?.id) Text("Active") },
                modifier = Modifier.clickable { onSelectMailbox(mailbox) },
            )
        }
        InboxScreenSection("Messages")
        // The placeholder text shows only for an empty list. Otherwise each message row passes
        // just its id to onOpenMessage.
        if (state.messages.isEmpty()) Text("No messages yet", Modifier.padding(horizontal = 16.dp))
        state.messages.forEach { message ->
            ListItem(
                overlineContent = { Text(message.sender) },
                headlineContent = { Text(message.subject) },
                supportingContent = { Text(message.preview) },
                trailingContent = { message.otp?.let { Text(it, fontWeight = FontWeight.Bold) } },
                modifier = Modifier.clickable { onOpenMessage(message.id) },
            )
        }
    }
}

@Composable
private fun InboxScreenSection(title: String) {
    Text(
        title,
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp),
        style = MaterialTheme.typography.titleSmall,
    )
}

/**
 * Rounds up to whole minutes: 61 s gives (61 + 59) / 60 = 2 min left, 60 s gives 1 min and 1 s
 * gives 1 min. Null gives an empty line, and zero or less gives "Expired".
 */
private fun timeLeft(remainingSeconds: Long?): String = when {
    remainingSeconds == null -> ""
    remainingSeconds <= 0 -> "Expired"
    else -> "${(remainingSeconds + 59) / 60} min left"
}

/** Domains to choose from (locked ones shown but not choosable) and, when the plan allows it, a custom local part. */
@Composable
private fun InboxScreenCreateDialog(
    state: TempMailUiState,
    onDismiss: () -> Unit,
    onCreate: (Int?, String?) -> Unit,
) {
    // The starting choice is the first unlocked domain. If every domain is locked or the list is
    // empty, Create passes a null domain id. The dialog leaves composition when closed, so each
    // opening starts fresh.
    var domainId by remember { mutableStateOf(state.domains.firstOrNull { !it.locked }?.id) }
    var localPart by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("New mailbox") },
        text = {
            Column {
                // Locked rows are disabled through `selectable`. The radio's onClick is null, so
                // the whole row handles the tap.
                state.domains.forEach { domain ->
                    Row(
                        modifier = Modifier.fillMaxWidth().selectable(
                            selected = domainId == domain.id,
                            enabled = !domain.locked,
                            role = Role.RadioButton,
                        ) { domainId = domain.id },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = domainId == domain.id, onClick = null, enabled = !domain.locked)
                        Text(if (domain.locked) "${domain.name} (locked)" else domain.name)
                    }
                }
                // The custom field is shown only when the plan allows it. Create always passes
                // localPart, which stays "" when the field is hidden or left blank, never null.
                if (state.limits.customAddressEnabled) {
                    OutlinedTextField(
                        value = localPart,
                        onValueChange = { localPart = it },
                        label = { Text("Custom name (optional)") },
                        singleLine = true,
                    )
                }
            }
        },
        confirmButton = { TextButton(onClick = { onCreate(domainId, localPart) }) { Text("Create") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

@Composable
internal fun InboxScreenAddressContent(address: String) {
    Column(Modifier.padding(16.dp)) {
        Text("Your temporary address", style = MaterialTheme.typography.labelSmall)
        Text(address, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun InboxScreenCreateContent(state: TempMailUiState) {
    // The label reflects isCreatingMailbox from the state and does not itself disable anything.
    Text(if (state.isCreatingMailbox) "Creating…" else "Create mailbox")
}

/**
 * Writes a plain-text clip to the system clipboard. The label is the clip's description, not part
 * of the copied text.
 */
internal fun copyToClipboard(context: Context, label: String, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
}

/**
 * The URL string is parsed and sent as an ACTION_VIEW intent, started from the given context.
 */
internal fun openUrl(context: Context, url: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}
