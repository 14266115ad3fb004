/*
 * Draws the inbox header in Compose: the plan name, refresh and delete actions, and then either
 * the selected mailbox's address with Copy, New and Share buttons, or a single create button when
 * no mailbox is selected. Every branch reads the TempMailUiState snapshot passed in at
 * construction. User actions are forwarded to the caller's callbacks rather than handled here. The
 * New button does not create a mailbox; it only flips the shared showCreateDialog state, and
 * whatever observes that state shows the dialog. Sharing and clipboard copies use the held
 * Context.
 */
package vn.io.tempmail47.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import vn.io.tempmail47.ui.viewmodel.TempMailUiState

/**
 * Holds one state snapshot plus callbacks, so Content must be recomposed with a fresh instance
 * when the state changes for the UI to follow it.
 */
internal class InboxScreenContent(
    private val state: TempMailUiState,
    private val context: Context,
    private val onCopyText: (String, String) -> Unit,
    private val onCreateMailbox: (Int?, String?) -> Unit,
    private val onRefresh: () -> Unit,
    private val onDeleteActive: () -> Unit,
    private val showCreateDialog: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    state.limits.planName.uppercase(),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                )
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    IconButton(
                        onClick = onRefresh,
                        enabled = !state.isRefreshing,
                    ) {
                        Text("REF", style = MaterialTheme.typography.labelSmall)
                    }
                    // The DEL button exists only while a mailbox is selected, so onDeleteActive is
                    // never offered without an active mailbox.
                    state.selectedMailbox?.let {
                        IconButton(onClick = onDeleteActive) {
                            Text("DEL", style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
            // Copying the address into a local val gives a stable non-null value for the smart
            // cast and for the click lambdas below.
            val address = state.selectedMailbox?.address
            if (address != null) {
                Surface(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clickable {
                                // The clipboard copy happens first, then onCopyText is told the
                                // label and text, for example ("Email", the address).
                                copyToClipboard(context = context, label = "Email", text = address)
                                onCopyText("Email", address)
                            },
                    shape = RoundedCornerShape(14.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                ) {
                    InboxScreenAddressContent(address)
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Button(
                        modifier = Modifier.weight(1f),
                        onClick = {
                            copyToClipboard(context = context, label = "Email", text = address)
                            onCopyText("Email", address)
                        },
                    ) {
                        Text("Copy")
                    }
                    FilledTonalButton(
                        modifier = Modifier.weight(1f),
                        onClick = { showCreateDialog.value = true },
                        enabled = !state.isCreatingMailbox,
                    ) {
                        Text("New")
                    }
                    OutlinedButton(onClick = { shareAddress(context = context, address = address) }) {
                        Text("Share")
                    }
                }
            } else {
                Button(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = { onCreateMailbox(null, null) },
                    enabled = !state.isCreatingMailbox,
                ) {
                    InboxScreenCreateContent(state)
                }
            }
        }
    }

    /**
     * Builds a plain-text ACTION_SEND intent carrying only the address and wraps it in a system
     * chooser, so the user picks the target app each time.
     */
    private fun shareAddress(
        context: Context,
        address: String,
    ) {
        val intent =
            Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, address)
            }
        context.startActivity(Intent.createChooser(intent, "Share temporary email"))
    }
}
