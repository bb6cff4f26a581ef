package mu.controlautomation.cadigit.mobile.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import mu.controlautomation.cadigit.mobile.CadigitApp
import mu.controlautomation.cadigit.mobile.data.repository.SyncOutcome

/**
 * El trabajador que manda las lecturas pendientes.
 *
 * Si hay que reintentar, WorkManager lo vuelve a correr con la espera configurada
 * en [SyncScheduler].
 */
class SyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val container = (applicationContext as CadigitApp).container
        return when (container.readingRepository.syncPending()) {
            // An empty queue counts as success, so no retry is scheduled.
            SyncOutcome.SUCCESS, SyncOutcome.NOTHING_TO_SEND -> Result.success()
            // WorkManager reruns this worker after the linear backoff set in SyncScheduler.
            SyncOutcome.RETRY_LATER -> Result.retry()
        }
    }
}
