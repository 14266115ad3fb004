/*
 * Keeps all UI state for a temporary-mail screen in one StateFlow and changes it only through
 * repository calls. Each public action launches a coroutine in viewModelScope. It sets a busy
 * flag, waits for a Result from the repository, copies the data or an error message into state,
 * then clears the flag. Startup runs three coroutines at once: one mirrors stored preferences, one
 * does a full refresh that may auto-create the first mailbox, and one polls the selected mailbox
 * every 12 seconds. The active mailbox id is kept both in state and in the session store. Login,
 * register, logout and account deletion all end with refreshAll so everything reloads for the new
 * identity.
 */
package vn.io.tempmail47.ui.viewmodel

import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import vn.io.tempmail47.data.TempMailRepository
import vn.io.tempmail47.data.model.MailboxDto

/**
 * Needs a repository argument, so it is built through the nested Factory rather than a no-argument
 * constructor.
 */
class TempMailViewModel(
    private val repository: TempMailRepository,
) : ViewModel() {
    /**
     * Every change goes through update, which applies each copy to the latest value, so the many
     * coroutines here never overwrite each other's fields with a stale snapshot.
     */
    internal val _state = MutableStateFlow(TempMailUiState())
    val state: StateFlow<TempMailUiState> = _state.asStateFlow()
    /**
     * Held so that a repeated start cancels the previous loop instead of running two polls side by
     * side.
     */
    private var pollingJob: Job? = null

    /**
     * Each of these calls launches its own coroutine, so init returns at once and preference
     * mirroring, the first load and polling run concurrently.
     */
    init {
        observePreferences()
        refreshAll(initial = true)
        startForegroundPolling()
    }

    private fun observePreferences() {
        viewModelScope.launch {
            // This collector lives until the flow completes or viewModelScope is cancelled. It
            // copies only darkMode and backgroundSyncEnabled and leaves other fields untouched.
            repository.sessionStore.sessionFlow.collect { session ->
                _state.update {
                    it.copy(
                        darkMode = session.darkMode,
                        backgroundSyncEnabled = session.backgroundSyncEnabled,
                    )
                }
            }
        }
    }

    /**
     * Called by the UI after it shows snackbarMessage, so the same text is not shown again on the
     * next state emission.
     */
    fun consumeSnackbar() {
        _state.update { it.copy(snackbarMessage = null) }
    }

    fun showNotice(message: String) {
        _state.update { it.copy(snackbarMessage = message) }
    }

    fun refreshAll(initial: Boolean = false) {
        viewModelScope.launch {
            // The initial load raises isInitialLoading; any later call (pull to refresh, after
            // login or logout) raises isRefreshing instead.
            _state.update { it.copy(isInitialLoading = initial, isRefreshing = !initial) }
            repository.bootstrap().onSuccess { bootstrap ->
                val versionCode = repository.sessionStore.context.let {
                    PackageInfoCompat.getLongVersionCode(it.packageManager.getPackageInfo(it.packageName, 0))
                }
                _state.update {
                    it.copy(
                        appName = bootstrap.appName,
                        domains = bootstrap.domains,
                        ads = bootstrap.ads,
                        user = bootstrap.user,
                        limits = bootstrap.limits,
                        links = bootstrap.links,
                        updateRequired = versionCode < bootstrap.android.minVersionCode,
                        updateAvailable = versionCode < bootstrap.android.latestVersionCode,
                        playStoreUrl = bootstrap.android.playStoreUrl,
                    )
                }
            }.onFailure { error ->
                _state.update { it.copy(snackbarMessage = error.message ?: "Network error") }
            }
            // Runs even when bootstrap failed, using whatever domains are already in state. Only
            // the initial load may auto-create a mailbox.
            loadMailboxesInternal(initial)
            // user here comes from bootstrap or an earlier login. A failed me() call is ignored
            // and the bootstrap values stay.
            if (_state.value.user != null) {
                repository.me().onSuccess { me ->
                    _state.update {
                        it.copy(user = me.user, limits = me.limits, telegramLinked = me.telegramLinked, telegramUsername = me.telegramUsername)
                    }
                }
            }
            // Both flags are cleared together whatever the outcome above.
            _state.update { it.copy(isInitialLoading = false, isRefreshing = false) }
        }
    }

    /**
     * A failed listMailboxes call shows its error and leaves the mailboxes, the selection and the
     * stored active id as they were.
     */
    private suspend fun loadMailboxesInternal(autoCreateIfEmpty: Boolean) {
        val loaded = repository.listMailboxes().getOrElse { error ->
            _state.update { it.copy(snackbarMessage = error.message ?: "Network error") }
            return
        }
        // Auto-creation needs at least one unlocked domain. If creation fails, control falls
        // through with the empty list, which leaves selectedMailbox null and messages empty.
        if (loaded.isEmpty() && autoCreateIfEmpty && _state.value.domains.any { !it.locked }) {
            repository.createMailbox().getOrNull()?.let { created ->
                _state.update { it.copy(mailboxes = listOf(created), selectedMailbox = created, messages = emptyList()) }
                // The early return skips saving the active id and fetching messages for the new
                // mailbox.
                return
            }
        }

        val persistedActive = repository.sessionStore.currentSession().activeMailboxId
        // Precedence is current selection, then persisted id, then first item. For example, with
        // loaded [A, B, C], a selection no longer present and a persisted B, the result is B. If
        // neither id matches, the result is A.
        val active = loaded.firstOrNull { it.id == _state.value.selectedMailbox?.id }
            ?: loaded.firstOrNull { it.id == persistedActive }
            ?: loaded.firstOrNull()
        // Saved even when null, so an id that no longer matches any mailbox is cleared from the
        // store.
        repository.sessionStore.saveActiveMailboxId(active?.id)
        _state.update { it.copy(mailboxes = loaded, selectedMailbox = active) }
        active?.let { fetchMessagesFor(it.id) } ?: _state.update { it.copy(messages = emptyList()) }
    }

    fun selectMailbox(mailbox: MailboxDto) {
        viewModelScope.launch {
            // Persisted before fetching, so the choice is kept even if the message fetch fails.
            // openedMessage is cleared because it belongs to the previous mailbox.
            repository.sessionStore.saveActiveMailboxId(mailbox.id)
            _state.update { it.copy(selectedMailbox = mailbox, openedMessage = null) }
            fetchMessagesFor(mailbox.id)
        }
    }

    fun createMailbox(domainId: Int? = null, customLocalPart: String? = null) {
        viewModelScope.launch {
            _state.update { it.copy(isCreatingMailbox = true) }
            repository.createMailbox(domainId, customLocalPart)
                .onSuccess { mailbox ->
                    val mailboxes = listOf(mailbox) + _state.value.mailboxes.filterNot { it.id == mailbox.id }
                    _state.update {
                        it.copy(
                            mailboxes = mailboxes,
                            selectedMailbox = mailbox,
                            messages = emptyList(),
                            openedMessage = null,
                            snackbarMessage = "Created ${mailbox.address}",
                        )
                    }
                }
                .onFailure { error ->
                    _state.update { it.copy(snackbarMessage = error.message ?: "Unable to create mailbox") }
                }
            // Runs after both success and failure, so the button never stays busy.
            _state.update { it.copy(isCreatingMailbox = false) }
        }
    }

    fun deleteActiveMailbox() {
        // Returns without doing anything when no mailbox is selected. The mailbox is captured
        // before launching, so a later selection change does not alter which one is deleted.
        val mailbox = _state.value.selectedMailbox ?: return
        viewModelScope.launch {
            repository.deleteMailbox(mailbox.id)
                .onSuccess {
                    val updated = _state.value.mailboxes.filterNot { it.id == mailbox.id }
                    // The first remaining mailbox becomes active. When none remain, next is null
                    // and the stored active id is cleared.
                    val next = updated.firstOrNull()
                    repository.sessionStore.saveActiveMailboxId(next?.id)
                    _state.update {
                        it.copy(
                            mailboxes = updated,
                            selectedMailbox = next,
                            messages = emptyList(),
                            openedMessage = null,
                            snackbarMessage = "Deleted ${mailbox.address}",
                        )
                    }
                    // With no mailbox left there is no fetch, and messages stays empty from the
                    // update above.
                    next?.let { fetchMessagesFor(it.id) }
                }
                .onFailure { error ->
                    _state.update { it.copy(snackbarMessage = error.message ?: "Delete failed") }
                }
        }
    }

    fun refreshMessages() {
        // The id is read before launching, so the fetch targets the mailbox selected at the time
        // of the call.
        val mailboxId = _state.value.selectedMailbox?.id ?: return
        viewModelScope.launch {
            _state.update { it.copy(isRefreshing = true) }
            fetchMessagesFor(mailboxId)
            _state.update { it.copy(isRefreshing = false) }
        }
    }

    /**
     * A failed request leaves the current message list unchanged. An expired result empties it.
     * A result that arrives after another mailbox was selected leaves the list alone.
     */
    private suspend fun fetchMessagesFor(mailboxId: String) {
        repository.listMessages(mailboxId).onSuccess { result ->
            if (result.expired) {
                _state.update { if (it.selectedMailbox?.id == mailboxId) it.copy(messages = emptyList()) else it }
            } else {
                // Only the first message's id is stored, and only when the list is non-empty.
                result.messages.firstOrNull()?.id?.let { repository.sessionStore.saveLastNotifiedMessageId(it) }
                _state.update { if (it.selectedMailbox?.id == mailboxId) it.copy(messages = result.messages) else it }
            }
        }
    }

    fun openMessage(messageId: String) {
        // Needs a selected mailbox. isOpeningMessage is cleared after either outcome.
        val mailboxId = _state.value.selectedMailbox?.id ?: return
        viewModelScope.launch {
            _state.update { it.copy(isOpeningMessage = true) }
            repository.showMessage(mailboxId, messageId)
                .onSuccess { detail -> _state.update { it.copy(openedMessage = detail) } }
                .onFailure { error -> _state.update { it.copy(snackbarMessage = error.message ?: "Unable to open message") } }
            _state.update { it.copy(isOpeningMessage = false) }
        }
    }

    fun closeMessage() {
        _state.update { it.copy(openedMessage = null) }
    }

    fun login(email: String, password: String) {
        viewModelScope.launch {
            _state.update { it.copy(isAuthSubmitting = true) }
            repository.login(email, password)
                .onSuccess { auth ->
                    _state.update { it.copy(user = auth.user, limits = auth.limits, snackbarMessage = "Welcome back, ${auth.user.name}") }
                    // refreshAll launches a separate coroutine, so isAuthSubmitting is cleared
                    // below without waiting for the reload.
                    refreshAll()
                }
                .onFailure { error -> _state.update { it.copy(snackbarMessage = error.message ?: "Login failed") } }
            _state.update { it.copy(isAuthSubmitting = false) }
        }
    }

    fun register(name: String, email: String, password: String, confirm: String) {
        viewModelScope.launch {
            _state.update { it.copy(isAuthSubmitting = true) }
            // Follows the same flow as login, including the non-blocking refreshAll.
            repository.register(name, email, password, confirm)
                .onSuccess { auth ->
                    _state.update { it.copy(user = auth.user, limits = auth.limits, snackbarMessage = "Account created for ${auth.user.email}") }
                    refreshAll()
                }
                .onFailure { error -> _state.update { it.copy(snackbarMessage = error.message ?: "Registration failed") } }
            _state.update { it.copy(isAuthSubmitting = false) }
        }
    }

    fun generateTelegramLinkCode() {
        viewModelScope.launch {
            _state.update { it.copy(isAuthSubmitting = true) }
            // Shares isAuthSubmitting with the auth forms. The code is kept in state for the UI to
            // show.
            repository.generateTelegramLinkCode()
                .onSuccess { code -> _state.update { it.copy(telegramLinkCode = code) } }
                .onFailure { error -> _state.update { it.copy(snackbarMessage = error.message ?: "Telegram bot unavailable") } }
            _state.update { it.copy(isAuthSubmitting = false) }
        }
    }

    fun logout() {
        viewModelScope.launch {
            // The result of logout is not checked. Local user and Telegram fields are cleared
            // either way before reloading.
            repository.logout()
            _state.update { it.copy(user = null, telegramLinked = false, telegramUsername = null, telegramLinkCode = null, snackbarMessage = "Signed out") }
            refreshAll()
        }
    }

    fun deleteAccount() {
        viewModelScope.launch {
            _state.update { it.copy(isAuthSubmitting = true) }
            repository.deleteAccount()
                .onSuccess {
                    // Mailbox and message data are cleared locally at once rather than waiting for
                    // refreshAll to reload them.
                    _state.update {
                        it.copy(
                            user = null,
                            mailboxes = emptyList(),
                            selectedMailbox = null,
                            messages = emptyList(),
                            openedMessage = null,
                            telegramLinked = false,
                            telegramLinkCode = null,
                            snackbarMessage = "Account permanently deleted",
                        )
                    }
                    refreshAll()
                }
                .onFailure { error -> _state.update { it.copy(snackbarMessage = error.message ?: "Account deletion failed") } }
            _state.update { it.copy(isAuthSubmitting = false) }
        }
    }

    fun setDarkMode(mode: String) {
        // Only writes to the store. The new value reaches state through the observePreferences
        // collector.
        viewModelScope.launch { repository.sessionStore.saveDarkMode(mode) }
    }

    fun setBackgroundSync(enabled: Boolean) {
        // Same path as dark mode: the stored value flows back through observePreferences.
        viewModelScope.launch { repository.sessionStore.saveBackgroundSyncEnabled(enabled) }
    }

    private fun startForegroundPolling() {
        // Stops any earlier loop before starting a new one, so at most one poll runs.
        pollingJob?.cancel()
        pollingJob = viewModelScope.launch {
            while (isActive) {
                // The wait comes before the fetch, so the first poll happens 12 seconds after
                // start. The initial refresh covers the load before that.
                delay(12_000)
                val mailboxId = _state.value.selectedMailbox?.id
                // A cycle is skipped when no mailbox is selected or a message is open. The loop
                // ends when viewModelScope is cancelled.
                if (mailboxId != null && _state.value.openedMessage == null) {
                    fetchMessagesFor(mailboxId)
                }
            }
        }
    }

    /**
     * Ignores modelClass and always builds a TempMailViewModel, cast unchecked to the requested
     * type.
     */
    class Factory(private val repository: TempMailRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = TempMailViewModel(repository) as T
    }
}
