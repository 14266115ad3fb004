/*
 * Tests of how the repository turns server refusals into the message of a failed Result, and of
 * dropping the stored token on a 401. Each case matches a body shape that the stub sends. The last
 * case points a new repository at a bare local HttpServer that answers 502 with no body.
 */
package vn.io.tempmail47

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import vn.io.tempmail47.data.TempMailRepository
import vn.io.tempmail47.data.remote.ApiClientFactory

class TempMailRepositoryTest : AppTest() {
    private val repository get() = app.repository

    /**
     * This gives the message of a failed Result, or null when the call succeeded.
     */
    private fun <T> kotlin.Result<T>.refusal() = exceptionOrNull()?.message

    @Test
    fun refusalsReadAsTheServersMessage() = runBlocking {
        // validation errors: the first message
        assertEquals("The email must be a valid email address.", repository.register("Ana", "ana", "short", "x").refusal())
        // no errors: "error"
        assertEquals("The domain vip47.test is locked for your plan.", repository.createMailbox(domainId = 3).refusal())
        // A guest asking for a custom local part on an unlocked domain is refused by plan, not by
        // domain.
        assertEquals("Custom addresses need a member plan.", repository.createMailbox(domainId = 1, localPart = "ana").refusal())
        // neither: "message"
        assertEquals("Unauthenticated.", repository.me().refusal())
        // no readable body: the status
        val bare = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // A length of -1 sends no body, so only the status is left to report.
            createContext("/") { it.sendResponseHeaders(502, -1); it.close() }
            start()
        }
        try {
            // The property is set before the repository is built. It is restored in finally, so
            // later tests reach the stub again.
            System.setProperty(ApiClientFactory.BASE_URL_PROPERTY, "http://127.0.0.1:${bare.address.port}/")
            assertEquals("HTTP 502", TempMailRepository(store).bootstrap().refusal())
        } finally {
            System.setProperty(ApiClientFactory.BASE_URL_PROPERTY, stub.baseUrl)
            bare.stop(0)
        }
    }

    @Test
    fun anUnauthorizedAnswerDropsTheStoredToken() = runBlocking {
        repository.register("Ana", "ana@example.test", "secret-pass", "secret-pass").getOrThrow()
        assertNotNull(store.currentSession().bearerToken)
        // Resetting the stub forgets every token, so the next call with the stored one is answered
        // 401.
        stub.reset()
        assertEquals("Unauthenticated.", repository.listMailboxes().refusal())
        assertNull(store.currentSession().bearerToken)
        // With the token gone, the call goes out as a guest, who has no mailboxes after the reset.
        assertEquals(emptyList<Any>(), repository.listMailboxes().getOrThrow())
    }
}
