/*
 * Shows the main screen's body by picking one of three screens from the selected tab index, and
 * gives each screen the current UI state plus callbacks into the view model. invoke reads
 * currentTab.intValue and uiState.value during composition, so a change to either one recomposes
 * this content.
 */
package vn.io.tempmail47

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.PaddingValues
import vn.io.tempmail47.ui.screens.AccountScreen
import vn.io.tempmail47.ui.screens.InboxScreen
import vn.io.tempmail47.ui.screens.SettingsScreen
import vn.io.tempmail47.ui.viewmodel.TempMailUiState
import vn.io.tempmail47.ui.viewmodel.TempMailViewModel

class TabContent(
    private val model: TempMailViewModel,
    private val currentTab: MutableIntState,
    private val uiState: State<TempMailUiState>
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The Box fills the available space and applies the caller's padding, which keeps screen
        // content clear of whatever reserved that padding.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.TopStart
        ) {
            // Tab 0 shows the inbox and tab 1 shows accounts; every other value, such as 2 or -1,
            // falls through to settings.
            when (currentTab.intValue) {
                // Each callback is remembered with model as its key, so the same function objects
                // survive recompositions and are only rebuilt when a different model is passed in.
                // The copy lambda turns label "Code" and text "1234" into the notice "Copied Code:
                // 1234".
                0 -> InboxScreen(
                    state = uiState.value,
                    onCreateMailbox = remember(model) { model::createMailbox },
                    onSelectMailbox = remember(model) { model::selectMailbox },
                    onDeleteActive = remember(model) { model::deleteActiveMailbox },
                    onOpenMessage = remember(model) { model::openMessage },
                    onRefresh = remember(model) { model::refreshMessages },
                    onCopy = remember(model) {
                        { label: String, text: String ->
                            model.showNotice("Copied $label: $text")
                        }
                    }
                )
                1 -> AccountScreen(
                    state = uiState.value,
                    onLogin = remember(model) { model::login },
                    onRegister = remember(model) { model::register },
                    onLogout = remember(model) { model::logout },
                    onDeleteAccount = remember(model) { model::deleteAccount },
                    onGenerateTelegramLinkCode = remember(model) { model::generateTelegramLinkCode }
                )
                else -> SettingsScreen(
                    state = uiState.value,
                    onSetDarkMode = remember(model) { model::setDarkMode },
                    onSetBackgroundSync = remember(model) { model::setBackgroundSync }
                )
            }
        }
    }
}
