/*
 * Immutable snapshot of per-device session settings; the token, mailbox and last-notified message
 * IDs may be null.
 */
package vn.io.tempmail47.data.local

data class LocalSession(
    val deviceId: String,
    val bearerToken: String?,
    val activeMailboxId: String?,
    val lastNotifiedMessageId: String?,
    val darkMode: String,
    val backgroundSyncEnabled: Boolean,
)
