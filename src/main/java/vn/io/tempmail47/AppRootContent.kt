/*
 * Picks what the root screen shows. If the state has an opened message, a full-screen detail view
 * replaces everything. Otherwise a Scaffold shows top and bottom bars, the snackbar host and the
 * body. The state holder and the tab index are passed down to those parts, not read up front.
 */
package vn.io.tempmail47

import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import vn.io.tempmail47.ui.screens.MessageDetailScreen
import vn.io.tempmail47.ui.viewmodel.TempMailUiState
import vn.io.tempmail47.ui.viewmodel.TempMailViewModel

/** Shows the opened message full screen, otherwise the Scaffold with its bars and tab content. */
@Composable
internal fun AppRootContent(
    vm: TempMailViewModel,
    uiState: State<TempMailUiState>,
    currentTab: MutableIntState,
    snackbarHostState: SnackbarHostState,
) {
    // Reading the state here makes this composable recompose when a message is opened or closed.
    // When `closeMessage` clears it, the Scaffold comes back.
    val opened = uiState.value.openedMessage
    if (opened != null) {
        MessageDetailScreen(
            message = opened,
            onBack = remember(vm) { { vm.closeMessage() } },
            onCopyOtp = remember(vm) { { otp: String -> vm.showNotice("Copied OTP: $otp") } },
        )
    } else {
        // The Scaffold's inner padding goes to the body so its content is not drawn under the
        // bars.
        Scaffold(
            topBar = { AppTopBar(uiState) },
            bottomBar = { AppBottomBar(currentTab) },
            snackbarHost = { AppSnackbarHost(snackbarHostState) },
        ) { padding ->
            TabContent(
                model = vm,
                currentTab = currentTab,
                uiState = uiState,
            )(padding)
        }
    }
}
