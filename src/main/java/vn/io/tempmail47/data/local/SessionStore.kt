/*
 * Keeps per-install session state (device id, bearer token, active mailbox, last notified message,
 * theme mode and background-sync flag) in the preferences DataStore reached through
 * context.sessionDataStore. sessionFlow streams every stored snapshot, and currentSession reads a
 * single one after making sure a device id exists. Each save method runs its own edit transaction,
 * so observers of sessionFlow see the change.
 *
 * Declares a Preferences DataStore file named tempmail_session, reached through a Context
 * extension; the delegate keeps one instance per process.
 */
package vn.io.tempmail47.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

private val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "tempmail_session",
)

class SessionStore(
    val context: Context,
) {
    private object Keys {
        val DEVICE_ID = stringPreferencesKey("device_id")
        val BEARER_TOKEN = stringPreferencesKey("bearer_token")
        val ACTIVE_MAILBOX_ID = stringPreferencesKey("active_mailbox_id")
        val LAST_NOTIFIED_MESSAGE_ID = stringPreferencesKey("last_notified_message_id")
        val DARK_MODE = stringPreferencesKey("dark_mode")
        val BACKGROUND_SYNC = booleanPreferencesKey("background_sync_enabled")
    }

    /**
     * Unlike currentSession, this never creates a device id, so collectors see a blank id until
     * ensureDeviceId has run; when unset, darkMode defaults to "system" and background sync to on.
     */
    val sessionFlow: Flow<LocalSession> =
        context.sessionDataStore.data.map { prefs ->
            LocalSession(
                deviceId = prefs[Keys.DEVICE_ID].orEmpty(),
                bearerToken = prefs[Keys.BEARER_TOKEN],
                activeMailboxId = prefs[Keys.ACTIVE_MAILBOX_ID],
                lastNotifiedMessageId = prefs[Keys.LAST_NOTIFIED_MESSAGE_ID],
                darkMode = prefs[Keys.DARK_MODE] ?: "system",
                backgroundSyncEnabled = prefs[Keys.BACKGROUND_SYNC] ?: true,
            )
        }

    /**
     * A stored blank id counts as missing and is overwritten; otherwise the same id is returned on
     * every call.
     */
    suspend fun ensureDeviceId(): String {
        val prefs = context.sessionDataStore.data.first()
        val existing = prefs[Keys.DEVICE_ID]
        if (!existing.isNullOrBlank()) return existing

        val generated = "and-${UUID.randomUUID()}"
        context.sessionDataStore.edit { it[Keys.DEVICE_ID] = generated }
        return generated
    }

    /**
     * ensureDeviceId runs first, so the id here is never blank; a fresh snapshot then supplies the
     * other fields with the same defaults as sessionFlow.
     */
    suspend fun currentSession(): LocalSession {
        val deviceId = ensureDeviceId()
        val prefs = context.sessionDataStore.data.first()
        return LocalSession(
            deviceId = deviceId,
            bearerToken = prefs[Keys.BEARER_TOKEN],
            activeMailboxId = prefs[Keys.ACTIVE_MAILBOX_ID],
            lastNotifiedMessageId = prefs[Keys.LAST_NOTIFIED_MESSAGE_ID],
            darkMode = prefs[Keys.DARK_MODE] ?: "system",
            backgroundSyncEnabled = prefs[Keys.BACKGROUND_SYNC] ?: true,
        )
    }

    /**
     * A null or blank token removes the key, so bearerToken later reads back as null, never as a
     * blank string.
     */
    suspend fun saveToken(token: String?) {
        context.sessionDataStore.edit { prefs ->
            if (token.isNullOrBlank()) prefs.remove(Keys.BEARER_TOKEN) else prefs[Keys.BEARER_TOKEN] = token
        }
    }

    /**
     * Same rule as saveToken: null or blank clears the active mailbox.
     */
    suspend fun saveActiveMailboxId(mailboxId: String?) {
        context.sessionDataStore.edit { prefs ->
            if (mailboxId.isNullOrBlank()) prefs.remove(Keys.ACTIVE_MAILBOX_ID) else prefs[Keys.ACTIVE_MAILBOX_ID] = mailboxId
        }
    }

    /**
     * Stored exactly as given, with no blank check.
     */
    suspend fun saveLastNotifiedMessageId(messageId: String) {
        context.sessionDataStore.edit { it[Keys.LAST_NOTIFIED_MESSAGE_ID] = messageId }
    }

    suspend fun saveDarkMode(mode: String) {
        context.sessionDataStore.edit { it[Keys.DARK_MODE] = mode }
    }

    suspend fun saveBackgroundSyncEnabled(enabled: Boolean) {
        context.sessionDataStore.edit { it[Keys.BACKGROUND_SYNC] = enabled }
    }
}
