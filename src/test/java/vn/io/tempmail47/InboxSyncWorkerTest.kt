/*
 * Tests of InboxSyncWorker. doWork is called directly through TestListenableWorkerBuilder, against
 * the stub server. A mail delivered to the active mailbox must give exactly one notification, on
 * the inbox channel, that opens MainActivity. A second run for the same newest mail posts nothing.
 * No active mailbox, or sync turned off, gives success and no notification, and an unknown mailbox
 * id gives a retry.
 */
package vn.io.tempmail47

import android.app.NotificationManager
import android.content.Context
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import vn.io.tempmail47.worker.InboxSyncWorker

class InboxSyncWorkerTest : AppTest() {
    private val notificationManager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Because doWork is called directly, its Result comes back here and WorkManager never acts on
     * it.
     */
    private fun runWorker() = runBlocking { TestListenableWorkerBuilder<InboxSyncWorker>(app).build().doWork() }

    /** Creates the active mailbox through the repository, as the app does, and delivers a mail to it. */
    private fun activeMailboxWithMail() = runBlocking {
        val mailbox = app.repository.createMailbox().getOrThrow()
        stub.deliver(mailbox.address, "news@example.test", "Welcome", "Hello there")
    }

    @Test
    fun startEnqueuesThePeriodicSync() {
        // TempMailApp enqueues the unique periodic work on start, so it exists before the test
        // does anything.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(TempMailApp.WORK_INBOX_SYNC).get()
        assertEquals(1, work.size)
    }

    @Test
    fun newMailIsNotifiedOnce() {
        activeMailboxWithMail()
        assertEquals(Result.success(), runWorker())
        val notification = shadowOf(notificationManager).allNotifications.single()
        assertEquals(TempMailApp.CHANNEL_INBOX, notification.channelId)
        assertEquals("news@example.test", shadowOf(notification).contentTitle)
        assertEquals("Welcome", shadowOf(notification).contentText)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        // Cancelling matters because a repost under the same id would replace this notification
        // and still leave one. An empty list afterwards can only mean the second run posted
        // nothing.
        notificationManager.cancelAll()
        assertEquals(Result.success(), runWorker())
        assertTrue(shadowOf(notificationManager).allNotifications.isEmpty())
    }

    @Test
    fun nothingWithoutAnActiveMailboxOrWithSyncOff() {
        // This runs before any mailbox exists, so no active mailbox id is stored yet.
        assertEquals(Result.success(), runWorker())
        activeMailboxWithMail()
        runBlocking { store.saveBackgroundSyncEnabled(false) }
        assertEquals(Result.success(), runWorker())
        assertTrue(shadowOf(notificationManager).allNotifications.isEmpty())
    }

    @Test
    fun aFailedCallAsksForARetry() {
        // The stub answers 404 for a mailbox the device does not own. listMessages then fails, and
        // the worker asks for a retry.
        runBlocking { store.saveActiveMailboxId("mbx_unknown") }
        assertEquals(Result.retry(), runWorker())
    }
}
