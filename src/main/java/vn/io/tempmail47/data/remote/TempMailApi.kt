/*
 * Retrofit description of the temp-mail API; paths are relative to ApiClientFactory's base URL.
 */
package vn.io.tempmail47.data.remote

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.Path
import vn.io.tempmail47.data.model.AuthResponse
import vn.io.tempmail47.data.model.BootstrapResponse
import vn.io.tempmail47.data.model.CreateMailboxRequest
import vn.io.tempmail47.data.model.CreateMailboxResponse
import vn.io.tempmail47.data.model.DeleteAccountRequest
import vn.io.tempmail47.data.model.LoginRequest
import vn.io.tempmail47.data.model.MailboxesResponse
import vn.io.tempmail47.data.model.MeResponse
import vn.io.tempmail47.data.model.MessageDetailDto
import vn.io.tempmail47.data.model.MessagesResponse
import vn.io.tempmail47.data.model.RegisterRequest
import vn.io.tempmail47.data.model.TelegramLinkCodeResponse

/**
 * Each call is a suspend function that returns the decoded body. Retrofit throws an HttpException
 * on a non-2xx response, so callers must catch failures rather than check a status.
 */
interface TempMailApi {
    @GET("bootstrap")
    suspend fun bootstrap(): BootstrapResponse

    @GET("mailboxes")
    suspend fun listMailboxes(): MailboxesResponse

    @POST("mailboxes")
    suspend fun createMailbox(@Body request: CreateMailboxRequest): CreateMailboxResponse

    @GET("mailboxes/{mailboxId}/messages")
    suspend fun listMessages(@Path("mailboxId") mailboxId: String): MessagesResponse

    /**
     * Both ids become path segments, and Retrofit URL-encodes them.
     */
    @GET("mailboxes/{mailboxId}/messages/{messageId}")
    suspend fun showMessage(@Path("mailboxId") mailboxId: String, @Path("messageId") messageId: String): MessageDetailDto

    /**
     * The return type is Unit, so any response body is discarded. Only success or failure matters.
     */
    @DELETE("mailboxes/{mailboxId}")
    suspend fun deleteMailbox(@Path("mailboxId") mailboxId: String)

    @POST("auth/login")
    suspend fun login(@Body request: LoginRequest): AuthResponse

    @POST("auth/register")
    suspend fun register(@Body request: RegisterRequest): AuthResponse

    @GET("me")
    suspend fun me(): MeResponse

    /**
     * A POST with no request body. The bearer token added by ApiClientFactory identifies the
     * member.
     */
    @POST("telegram/link-code")
    suspend fun generateTelegramLinkCode(): TelegramLinkCodeResponse

    @POST("auth/logout")
    suspend fun logout()

    @HTTP(method = "DELETE", path = "account", hasBody = true)
    suspend fun deleteAccount(@Body request: DeleteAccountRequest)
}
