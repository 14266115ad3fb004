/*
 * Mirrors every LocalSession emission into the view model's shared state flow.
 */
package vn.io.tempmail47.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import vn.io.tempmail47.data.local.LocalSession

// Copies the stored display and sync preferences into the UI state.
private class PreferencesCollector(
    private val vm: TempMailViewModel,
) : FlowCollector<LocalSession> {
    override suspend fun emit(prefs: LocalSession) {
        // update retries the copy atomically, so concurrent changes to other fields are not lost.
        vm._state.update {
            it.copy(darkMode = prefs.darkMode, backgroundSyncEnabled = prefs.backgroundSyncEnabled)
        }
    }
}
