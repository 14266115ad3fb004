/*
 * Builds the Retrofit client for TempMailApi. Every request carries the device id and, when signed
 * in, the bearer token, both read from the providers at request time. The base URL is the system
 * property tempmail.api.base_url, so a run can point the app at another server.
 */
package vn.io.tempmail47.data.remote

import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

object ApiClientFactory {
    const val BASE_URL_PROPERTY = "tempmail.api.base_url"
    private const val DEFAULT_BASE_URL = "https://site.example/api/v1/"

    /** Defaults are sent too, so that DeleteAccountRequest carries its confirm flag. */
    val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    fun create(deviceIdProvider: () -> String, tokenProvider: () -> String?): TempMailApi {
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request().newBuilder()
                    .header("Accept", "application/json")
                    .header("X-Device-Id", deviceIdProvider())
                tokenProvider()?.let { request.header("Authorization", "Bearer $it") }
                chain.proceed(request.build())
            }
            .build()
        return Retrofit.Builder()
            .baseUrl(System.getProperty(BASE_URL_PROPERTY) ?: DEFAULT_BASE_URL)
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(TempMailApi::class.java)
    }
}
