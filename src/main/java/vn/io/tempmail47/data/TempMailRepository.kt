/*
 * Wraps the remote TempMailApi for mailbox, message and account calls, returning each outcome as a
 * Result instead of throwing. Every public call first copies the device id and bearer token from
 * SessionStore into two volatile fields, which the API client reads through provider lambdas, so
 * each request carries the latest stored credentials. Login and register put the returned token in
 * both the field and the store. Logout, account deletion and any 401 clear it from both. runSafe
 * turns HTTP errors into one readable message.
 */
package vn.io.tempmail47.data

import android.os.Build
import java.util.UUID
import kotlinx.coroutines.CancellationException
import retrofit2.HttpException
import vn.io.tempmail47.data.local.SessionStore
import vn.io.tempmail47.data.model.ApiErrorResponse
import vn.io.tempmail47.data.model.AuthResponse
import vn.io.tempmail47.data.model.BootstrapResponse
import vn.io.tempmail47.data.model.CreateMailboxRequest
import vn.io.tempmail47.data.model.DeleteAccountRequest
import vn.io.tempmail47.data.model.LoginRequest
import vn.io.tempmail47.data.model.MailboxDto
import vn.io.tempmail47.data.model.MeResponse
import vn.io.tempmail47.data.model.MessageDetailDto
import vn.io.tempmail47.data.model.MessagesResponse
import vn.io.tempmail47.data.model.RegisterRequest
import vn.io.tempmail47.data.model.TelegramLinkCodeResponse
import vn.io.tempmail47.data.remote.ApiClientFactory
import vn.io.tempmail47.data.remote.TempMailApi

class TempMailRepository(
    val sessionStore: SessionStore,
) {

    /**
     * Read by tokenProvider on every request. It is null when signed out.
     */
    @Volatile
    private var cachedToken: String? = null

    /**
     * Used only until hydrateCredentials first replaces it with the stored device id.
     */
    @Volatile
    private var cachedDeviceId: String = "and-bootstrap"

    /**
     * The lambdas read the fields at request time, not at construction, so later writes to them
     * take effect on the next call.
     */
    private val api: TempMailApi = ApiClientFactory.create(
        deviceIdProvider = { cachedDeviceId },
        tokenProvider = { cachedToken },
    )

    /**
     * Each public method calls this before its API call, so changes made to the store elsewhere
     * are picked up.
     */
    suspend fun hydrateCredentials() {
        val session = sessionStore.currentSession()
        cachedDeviceId = session.deviceId
        cachedToken = session.bearerToken
    }

    suspend fun bootstrap(): Result<BootstrapResponse> = runSafe {
        hydrateCredentials()
        api.bootstrap()
    }

    suspend fun listMailboxes(): Result<List<MailboxDto>> = runSafe {
        hydrateCredentials()
        api.listMailboxes().mailboxes
    }

    suspend fun createMailbox(domainId: Int? = null, localPart: String? = null): Result<MailboxDto> = runSafe {
        hydrateCredentials()
        // Whitespace-only input becomes null. For example, "  " gives null and " bob " gives
        // "bob".
        val lp = localPart?.trim()?.takeIf { it.isNotBlank() }
        // A new random key is made on every call to createMailbox.
        val requestId = UUID.randomUUID().toString()
        val mailbox = api.createMailbox(CreateMailboxRequest(domainId = domainId, localPart = lp, requestId = requestId)).mailbox
        // The new mailbox is made active only after the API call succeeds.
        sessionStore.saveActiveMailboxId(mailbox.id)
        mailbox
    }

    suspend fun listMessages(mailboxId: String): Result<MessagesResponse> = runSafe {
        hydrateCredentials()
        api.listMessages(mailboxId)
    }

    suspend fun showMessage(mailboxId: String, messageId: String): Result<MessageDetailDto> = runSafe {
        hydrateCredentials()
        api.showMessage(mailboxId, messageId)
    }

    suspend fun deleteMailbox(mailboxId: String): Result<Unit> = runSafe {
        hydrateCredentials()
        api.deleteMailbox(mailboxId)
    }

    suspend fun login(email: String, password: String): Result<AuthResponse> = runSafe {
        hydrateCredentials()
        // If both Build values are blank, the trimmed name is an empty string.
        val deviceName = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        val auth = api.login(
            LoginRequest(
                email = email.trim(),
                password = password,
                deviceId = cachedDeviceId,
                deviceName = deviceName,
            ),
        )
        // The token is cached for immediate use and saved so that the next hydrateCredentials does
        // not reset it to the old value.
        cachedToken = auth.token
        sessionStore.saveToken(auth.token)
        auth
    }

    suspend fun register(
        name: String,
        email: String,
        password: String,
        confirm: String,
    ): Result<AuthResponse> = runSafe {
        hydrateCredentials()
        val deviceName = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        val auth = api.register(
            RegisterRequest(
                name = name.trim(),
                email = email.trim(),
                password = password,
                passwordConfirmation = confirm,
                deviceId = cachedDeviceId,
                deviceName = deviceName,
            ),
        )
        cachedToken = auth.token
        sessionStore.saveToken(auth.token)
        auth
    }

    suspend fun me(): Result<MeResponse> = runSafe {
        hydrateCredentials()
        api.me()
    }

    suspend fun generateTelegramLinkCode(): Result<TelegramLinkCodeResponse> = runSafe {
        hydrateCredentials()
        api.generateTelegramLinkCode()
    }

    suspend fun logout(): Result<Unit> = runSafe {
        hydrateCredentials()
        // A failed server logout is swallowed, so the local token is still cleared.
        runCatching { api.logout() }
        cachedToken = null
        sessionStore.saveToken(null)
    }

    suspend fun deleteAccount(): Result<Unit> = runSafe {
        hydrateCredentials()
        // If this throws, runSafe returns before the token and active mailbox are cleared, so both
        // are kept.
        api.deleteAccount(DeleteAccountRequest(confirm = true))
        cachedToken = null
        sessionStore.saveToken(null)
        sessionStore.saveActiveMailboxId(null)
    }

    // HTTP errors become the server's first validation message (or error/message); a 401 drops the stored token.
    private suspend fun <T> runSafe(block: suspend () -> T): Result<T> {
        return try {
            Result.success(block())
        } catch (e: HttpException) {
            val body = e.response()?.errorBody()?.string().orEmpty()
            // Errors {"email":["taken"]} gives "taken"; without errors it falls back to error,
            // then message. An unparseable body gives, for example, "HTTP 422".
            val msg = runCatching {
                ApiClientFactory.json.decodeFromString<ApiErrorResponse>(body)
            }.getOrNull()?.let { err -> err.errors?.values?.flatten()?.firstOrNull() ?: err.error ?: err.message }
                ?: "HTTP ${e.code()}"
            // Only a 401 clears the token, and only when one was cached.
            if (e.code() == 401 && cachedToken != null) {
                cachedToken = null
                sessionStore.saveToken(null)
            }
            Result.failure(IllegalStateException(msg))
        } catch (e: CancellationException) {
            // Cancellation is passed on, so the cancelled caller stops.
            throw e
        } catch (e: Throwable) {
            // Other throwables are returned unchanged.
            Result.failure(e)
        }
    }
}
