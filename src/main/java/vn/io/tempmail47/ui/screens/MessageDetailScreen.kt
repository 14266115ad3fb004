/*
 * One opened message in full: sender, subject, time received, the OTP with a copy button and the
 * text (the html's text when the message has no plain text). The back button and the system Back
 * both close it.
 */
package vn.io.tempmail47.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.text.HtmlCompat
import vn.io.tempmail47.data.model.MessageDetailDto

/**
 * onCopyOtp runs only after the OTP is already on the clipboard. The callback just reports the
 * copy, for example as the notice AppRootContent shows.
 */
@Composable
fun MessageDetailScreen(
    message: MessageDetailDto,
    onBack: () -> Unit,
    onCopyOtp: (String) -> Unit,
) {
    val context = LocalContext.current
    // While this screen is composed, system Back goes to onBack instead of the activity's default
    // handling.
    BackHandler(onBack = onBack)
    // A blank plain text (empty or whitespace only) falls back to the html. The html is converted
    // in compact mode, turned into a String (which drops styling) and trimmed. With no html the
    // body is empty.
    val body = message.text.ifBlank {
        message.html?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_COMPACT).toString().trim() }.orEmpty()
    }
    Surface(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            TextButton(onClick = onBack) { Text("Back") }
            Text(message.subject, style = MaterialTheme.typography.titleLarge)
            Text("From: ${message.sender}")
            // receivedAt is shown exactly as received, with no date formatting here.
            Text("Received: ${message.receivedAt}", style = MaterialTheme.typography.bodySmall)
            message.otp?.let { otp ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(otp, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    // The clipboard is written before the callback, so the notice never appears
                    // for a copy that has not happened yet.
                    Button(onClick = {
                        copyToClipboard(context = context, label = "OTP", text = otp)
                        onCopyOtp(otp)
                    }) { Text("Copy OTP") }
                }
            }
            Text(body)
        }
    }
}
