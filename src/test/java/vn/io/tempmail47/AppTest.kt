package vn.io.tempmail47

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import vn.io.tempmail47.data.remote.ApiClientFactory
import vn.io.tempmail47.stubs.TempMailStubServer

/** Runs the app as the host does, against the stand-in server, with a new server state and session per test. */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()

    protected val app: TempMailApp get() = ApplicationProvider.getApplicationContext()
    protected val store get() = app.repository.sessionStore

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @Before
    fun resetServerAndSession() {
        stub.reset()
        resetSession()
    }

    /**
     * The session DataStore is one per process, so it outlives each test's Application, and it runs
     * an edit's transform in the caller's context. The activities are closed and the main looper is
     * run until a last reset has gone through, so that no edit is left waiting on a looper that
     * Robolectric clears between tests.
     */
    @After
    fun closeActivitiesAndSettleSession() {
        scenarios.forEach { it.close() }
        resetSession()
    }

    private fun resetSession() {
        val done = thread {
            runBlocking {
                store.saveToken(null)
                store.saveActiveMailboxId(null)
                store.saveDarkMode("system")
                store.saveBackgroundSyncEnabled(true)
            }
        }
        while (done.isAlive) {
            shadowOf(Looper.getMainLooper()).idle()
            done.join(5)
        }
    }

    protected fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }

    protected fun assertBrowserOpened(url: String) {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(url, intent.dataString)
    }

    protected fun waitForText(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** The snackbar covers the foot of the screen until it goes. */
    protected fun waitForSnackbarToGo() = compose.waitUntil(10_000) {
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.Dismiss)).fetchSemanticsNodes().isEmpty()
    }

    protected fun click(text: String) {
        val inScrollingList = hasText(text) and hasAnyAncestor(hasScrollAction())
        if (compose.onAllNodes(inScrollingList).fetchSemanticsNodes().isNotEmpty()) compose.onNode(inScrollingList).performScrollTo()
        compose.onNodeWithText(text).performClick()
    }

    companion object {
        val stub = TempMailStubServer().start()

        @JvmStatic
        @BeforeClass
        fun pointAppAtStub() {
            System.setProperty(ApiClientFactory.BASE_URL_PROPERTY, stub.baseUrl)
        }
    }
}
