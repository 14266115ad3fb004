/*
 * Describes one immutable snapshot of everything the temp-mail screens show: progress flags, the
 * domain, ad, mailbox and message lists, the signed-in member with limits and links, Telegram
 * linking, update prompts and display preferences. As a data class, it is changed by copying it
 * with new field values rather than by mutation.
 */
package vn.io.tempmail47.ui.viewmodel

import vn.io.tempmail47.data.model.AdDto
import vn.io.tempmail47.data.model.AppLinksDto
import vn.io.tempmail47.data.model.DomainDto
import vn.io.tempmail47.data.model.LimitsDto
import vn.io.tempmail47.data.model.MailboxDto
import vn.io.tempmail47.data.model.MemberDto
import vn.io.tempmail47.data.model.MessageDetailDto
import vn.io.tempmail47.data.model.MessageSummaryDto
import vn.io.tempmail47.data.model.TelegramLinkCodeResponse

/**
 * Defaults give the state before any data arrives: isInitialLoading starts true, every other flag except
 * backgroundSyncEnabled starts false, lists are empty, and nullable fields stay null until set.
 */
data class TempMailUiState(
    val isInitialLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val isCreatingMailbox: Boolean = false,
    val isAuthSubmitting: Boolean = false,
    val appName: String = "TempMail 47",
    val domains: List<DomainDto> = emptyList(),
    val ads: List<AdDto> = emptyList(),
    val mailboxes: List<MailboxDto> = emptyList(),
    val selectedMailbox: MailboxDto? = null,
    val messages: List<MessageSummaryDto> = emptyList(),
    val openedMessage: MessageDetailDto? = null,
    val isOpeningMessage: Boolean = false,
    val user: MemberDto? = null,
    val limits: LimitsDto = LimitsDto(),
    val links: AppLinksDto = AppLinksDto(),
    val telegramLinked: Boolean = false,
    val telegramUsername: String? = null,
    val telegramLinkCode: TelegramLinkCodeResponse? = null,
    val updateRequired: Boolean = false,
    val updateAvailable: Boolean = false,
    val playStoreUrl: String = "",
    val darkMode: String = "system",
    val backgroundSyncEnabled: Boolean = true,
    val snackbarMessage: String? = null,
)
