/*
 * Sets up app-wide state once per process: it builds the single repository over the session store,
 * registers the inbox notification channel, and enqueues a periodic inbox sync that runs only with
 * a network connection. onCreate does these steps in order, so the repository is ready before any
 * component reads it.
 */
package vn.io.tempmail47

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import vn.io.tempmail47.data.TempMailRepository
import vn.io.tempmail47.data.local.SessionStore
import vn.io.tempmail47.worker.InboxSyncWorker

class TempMailApp : Application() {

    /**
     * Assigned only in onCreate, so reading it before then throws, and only this class can
     * reassign it.
     */
    lateinit var repository: TempMailRepository
        private set

    override fun onCreate() {
        super.onCreate()
        repository = TempMailRepository(SessionStore(this))
        createNotificationChannels()
        scheduleBackgroundInboxSync()
    }

    private fun createNotificationChannels() {
        // Notification channels exist only from API 26, so on older devices no channel is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val inbox = NotificationChannel(
                CHANNEL_INBOX,
                getString(R.string.notif_channel_inbox),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = getString(R.string.notif_channel_inbox_desc)
            }
            // Registering an existing channel ID again does not create a duplicate, so this is
            // harmless on every launch.
            getSystemService(NotificationManager::class.java).createNotificationChannel(inbox)
        }
    }

    fun scheduleBackgroundInboxSync() {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        // 15 minutes is the shortest interval WorkManager allows for periodic work
        val work = PeriodicWorkRequestBuilder<InboxSyncWorker>(
            PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS,
            TimeUnit.MILLISECONDS,
        )
            .setConstraints(constraints)
            .build()
        // KEEP leaves an already-queued job with this name untouched, so calling this on every
        // start does not restart its 15-minute timer.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            WORK_INBOX_SYNC,
            ExistingPeriodicWorkPolicy.KEEP,
            work,
        )
    }

    /**
     * Changing these IDs would leave the old channel or scheduled job in place beside a new one.
     */
    companion object {
        const val CHANNEL_INBOX = "tempmail_inbox"
        const val WORK_INBOX_SYNC = "tempmail_inbox_sync"
    }
}
