/*
 * Builds the app's root composable: it creates the view model from the receiver's repository,
 * collects its UI state, shows pending snackbar messages and passes everything to the themed
 * content.
 */
package vn.io.tempmail47

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import vn.io.tempmail47.ui.theme.TempMailTheme
import vn.io.tempmail47.ui.viewmodel.TempMailViewModel

/** Root content: creates the view model, shows its snackbar messages and renders the themed screen. */
@Composable
internal fun TempMailApp.AppRoot() {
    // The factory passes the receiver's repository into the view model, and the `viewModel` call
    // keeps the same instance across recompositions.
    val vm: TempMailViewModel = viewModel(factory = TempMailViewModel.Factory(repository))
    val uiState = vm.state.collectAsState()
    val s = uiState.value
    val snackbarHostState = remember { SnackbarHostState() }
    // The selected tab starts at index 0. `remember` keeps it across recompositions only.
    val currentTab = remember { mutableIntStateOf(0) }

    // The effect restarts whenever the message changes. `showSnackbar` suspends until the snackbar
    // is dismissed, and only then is the message consumed.
    LaunchedEffect(s.snackbarMessage) {
        uiState.value.snackbarMessage?.let {
            snackbarHostState.showSnackbar(it)
            vm.consumeSnackbar()
        }
    }

    // The dark-mode flag in the state picks the theme variant.
    TempMailTheme(darkMode = s.darkMode) {
        AppRootContent(
            vm = vm,
            uiState = uiState,
            currentTab = currentTab,
            snackbarHostState = snackbarHostState,
        )
    }
}
