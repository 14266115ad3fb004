/*
 * Declares a Preferences DataStore file named tempmail_session, reached through a Context
 * extension; the delegate keeps one instance per process.
 */
package vn.io.tempmail47.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

private val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "tempmail_session",
)
