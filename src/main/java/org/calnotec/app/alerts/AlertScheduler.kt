/*
 * Keeps the background price check scheduled through WorkManager. apply either cancels the unique
 * periodic job or enqueues a 15-minute periodic AlertWorker that needs a network connection.
 * runOnce queues a separate one-off AlertWorker run flagged for report mode.
 */
package org.calnotec.app.alerts

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

/** Enqueues/cancels the periodic background check. */
object AlertScheduler {
    private const val WORK_NAME = "ocp-price-alerts"

    fun apply(ctx: Context, enabled: Boolean) {
        val wm = WorkManager.getInstance(ctx.applicationContext)
        if (!enabled) {
            wm.cancelUniqueWork(WORK_NAME)
            return
        }
        val req = PeriodicWorkRequestBuilder<AlertWorker>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP leaves an already-enqueued periodic job untouched, so calling apply(true) again
        // does not restart its 15-minute timer.
        wm.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, req)
    }

    /** One-off background check in report mode. */
    fun runOnce(ctx: Context) {
        val req = OneTimeWorkRequestBuilder<AlertWorker>()
            .setInputData(workDataOf(AlertWorker.KEY_REPORT to true))
            .build()
        // The one-off job has its own unique name, so it never replaces the periodic job, while
        // REPLACE cancels an earlier one-off check that has not finished.
        WorkManager.getInstance(ctx.applicationContext)
            .enqueueUniqueWork("$WORK_NAME-now", ExistingWorkPolicy.REPLACE, req)
    }
}
