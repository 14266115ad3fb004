/*
 * Periodic background check of the active mailbox, enqueued by TempMailApp. When sync is on and a
 * mailbox is active, it lists that mailbox's messages and, when the newest one is not the last one
 * notified (or already seen in the app), posts one notification for it and remembers its id.
 * Nothing to do is a success; a failed call asks WorkManager to retry later.
 */
package vn.io.tempmail47.worker

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import vn.io.tempmail47.MainActivity
import vn.io.tempmail47.R
import vn.io.tempmail47.TempMailApp

class InboxSyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val repository = (applicationContext as TempMailApp).repository
        val session = repository.sessionStore.currentSession()
        val mailboxId = session.activeMailboxId
        if (!session.backgroundSyncEnabled || mailboxId == null) return Result.success()
        val newest = repository.listMessages(mailboxId).getOrElse { return Result.retry() }
            .messages.firstOrNull() ?: return Result.success()
        if (newest.id == session.lastNotifiedMessageId) return Result.success()

        val open = PendingIntent.getActivity(
            applicationContext,
            0,
            Intent(applicationContext, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(applicationContext, TempMailApp.CHANNEL_INBOX)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(newest.sender)
            .setContentText(newest.subject)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(applicationContext).notify(newest.id.hashCode(), notification)
        repository.sessionStore.saveLastNotifiedMessageId(newest.id)
        return Result.success()
    }
}
