/*
 * The root Scaffold's parts: the top bar with the app name and any update prompt, the bottom bar
 * that picks the tab, and the snackbar host.
 */
package vn.io.tempmail47

import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.LocalContext
import vn.io.tempmail47.ui.screens.openUrl
import vn.io.tempmail47.ui.viewmodel.TempMailUiState

/** App name; when bootstrap asks for a newer build, a line saying so with a button to the store. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AppTopBar(uiState: State<TempMailUiState>) {
    // The bar reads the state here, so it recomposes whenever the app name, the update flags or
    // the store URL change.
    val s = uiState.value
    // The context is taken during composition because openUrl needs one to start an activity, and
    // the click lambda cannot read LocalContext itself.
    val context = LocalContext.current
    TopAppBar(
        title = {
            Column {
                Text(s.appName)
                // When both flags are set the label says "Update required". When neither is set,
                // only the app name shows.
                if (s.updateRequired || s.updateAvailable) {
                    Text(
                        if (s.updateRequired) "Update required" else "Update available",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        },
        actions = {
            if ((s.updateRequired || s.updateAvailable) && s.playStoreUrl.isNotBlank()) {
                // The button appears only when an update flag is set and the URL is not blank, so
                // openUrl never gets a blank store URL from here.
                TextButton(onClick = { openUrl(context, s.playStoreUrl) }) {
                    Text("Update")
                }
            }
        },
    )
}

/**
 * The list order fixes the tab indices: 0 Inbox, 1 Account, 2 Settings. TabContent's `when` uses
 * the same numbers, so reordering here means changing it there too.
 */
private val tabs = listOf("Inbox" to Icons.Filled.Email, "Account" to Icons.Filled.AccountCircle, "Settings" to Icons.Filled.Settings)

@Composable
internal fun AppBottomBar(currentTab: MutableIntState) {
    NavigationBar {
        // An item is selected when the shared int equals its index. A click writes that index, and
        // TabContent reads the same MutableIntState, which swaps the body.
        tabs.forEachIndexed { index, (label, icon) ->
            NavigationBarItem(
                selected = currentTab.intValue == index,
                onClick = { currentTab.intValue = index },
                icon = { Icon(icon, contentDescription = null) },
                label = { Text(label) },
            )
        }
    }
}

@Composable
internal fun AppSnackbarHost(snackbarHostState: SnackbarHostState) {
    // The host shows whatever showSnackbar posts to this state. AppRoot owns the instance and
    // calls showSnackbar on it.
    SnackbarHost(hostState = snackbarHostState)
}
