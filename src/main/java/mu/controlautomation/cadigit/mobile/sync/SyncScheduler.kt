package mu.controlautomation.cadigit.mobile.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Pide que se intente mandar los pendientes.
 *
 * Usa un trabajo único con nombre, así que no se acumulan envíos paralelos.
 */
class SyncScheduler(context: Context) {

    /**
     * The application context keeps the scheduler from holding an Activity alive.
     */
    private val workManager = WorkManager.getInstance(context.applicationContext)

    fun requestSync(now: Boolean = false) {
        // Retry waits grow linearly with each attempt: 60 s, then 120 s, then 180 s.
        val request = OneTimeWorkRequestBuilder<SyncWorker>()
            .setBackoffCriteria(BackoffPolicy.LINEAR, 60, TimeUnit.SECONDS)
            .build()

        // Con "now" se reemplaza el trabajo que haya; si no, se encola detrás de él.
        val policy = if (now) {
            ExistingWorkPolicy.REPLACE
        } else {
            // If the queued work already failed or was cancelled, a fresh chain starts instead of
            // inheriting that failure.
            ExistingWorkPolicy.APPEND_OR_REPLACE
        }

        workManager.enqueueUniqueWork(WORK_NAME, policy, request)
    }

    /** ¿Hay un envío en marcha? */
    val isSyncing: Flow<Boolean> =
        workManager.getWorkInfosForUniqueWorkFlow(WORK_NAME)
            .map { works -> works.any { it.state == WorkInfo.State.RUNNING } }

    private companion object {
        const val WORK_NAME = "sync-readings"
    }
}
