package mu.controlautomation.cadigit.mobile.data.repository

import android.util.Log
import java.io.IOException
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerializationException
import mu.controlautomation.cadigit.mobile.data.local.MeasureDao
import mu.controlautomation.cadigit.mobile.data.local.ReadingDao
import mu.controlautomation.cadigit.mobile.data.local.ReadingEntity
import mu.controlautomation.cadigit.mobile.data.local.toDomain
import mu.controlautomation.cadigit.mobile.data.network.NetworkMonitor
import mu.controlautomation.cadigit.mobile.data.remote.CadigitLinkApiProvider
import mu.controlautomation.cadigit.mobile.data.remote.dto.MeasurementResultDto
import mu.controlautomation.cadigit.mobile.data.remote.dto.StandardMeasurementDto
import mu.controlautomation.cadigit.mobile.data.session.SessionStore
import mu.controlautomation.cadigit.mobile.domain.model.Measure
import mu.controlautomation.cadigit.mobile.domain.model.MeasureType
import mu.controlautomation.cadigit.mobile.domain.model.Reading
import mu.controlautomation.cadigit.mobile.domain.model.SyncStatus
import retrofit2.HttpException

/**
 * Saisie des relevés et boîte d'envoi.
 *
 * Le relevé est écrit sur le téléphone sans toucher le réseau, puis envoyé
 * plus tard vers CADIGIT Link, par lots. La réponse est appliquée relevé par
 * relevé : chaque relevé suit son propre cycle [SyncStatus].
 */
class ReadingRepository(
    private val dao: ReadingDao,
    private val measureDao: MeasureDao,
    private val sessionStore: SessionStore,
    private val apiProvider: CadigitLinkApiProvider,
    private val networkMonitor: NetworkMonitor,
) {
    /**
     * Empêche deux synchronisations simultanées d'envoyer le même relevé
     * deux fois.
     */
    private val syncMutex = Mutex()

    /** Historique local complet de l'opérateur. */
    fun observeHistory(operatorId: String): Flow<List<Reading>> =
        dao.observeForOperator(operatorId).map { list -> list.map { it.toDomain() } }

    /** Nombre de relevés en attente, qui alimente le badge de synchronisation. */
    fun observePendingCount(operatorId: String): Flow<Int> = dao.observePendingCount(operatorId)

    /** Problème de synchronisation signalé sur les relevés en attente. */
    fun observePendingProblem(operatorId: String): Flow<String?> =
        dao.observePendingProblem(operatorId)

    /** Dernier relevé par mesure, pour la liste des mesures. */
    fun observeLatestByMeasure(): Flow<Map<String, Reading>> =
        dao.observeLatestPerMeasure().map { list -> list.associate { it.measureId to it.toDomain() } }

    suspend fun getLatest(measureId: String): Reading? =
        dao.getLatest(measureId)?.toDomain()

    /**
     * Enregistre un relevé : la valeur saisie est stockée brute, à côté de sa
     * forme affichée. Le relevé est marqué [SyncStatus.PENDING].
     */
    suspend fun save(measure: Measure, value: String, comment: String?) {
        // Throws IllegalStateException when no operator is signed in or the measure is not in the
        // local database. Nothing is inserted in that case.
        val session = checkNotNull(sessionStore.current()) { "Aucun opérateur connecté" }
        // Code capteur, type et clé API sont relus en base pour la mesure.
        val freshMeasure = checkNotNull(measureDao.getById(measure.id)) { "Mesure inconnue : ${measure.id}" }
        dao.insert(
            ReadingEntity(
                // Identifiant local du relevé, repris comme identifiant externe à l'envoi.
                localId = UUID.randomUUID().toString(),
                measureId = measure.id,
                sensorCode = freshMeasure.code,
                measureType = freshMeasure.type,
                apiKey = freshMeasure.apiKey,
                measureLabel = measure.label,
                value = value,
                displayValue = measure.displayValue(value),
                unit = measure.unit,
                comment = comment,
                takenAt = System.currentTimeMillis(),
                operatorId = session.operatorId,
                operatorLogin = session.login,
                syncStatus = SyncStatus.PENDING,
            ),
        )
    }

    /** Relance un relevé refusé : il repasse au statut « en attente ». */
    suspend fun retry(localId: String) {
        dao.resetRejected(localId)
    }

    /** Supprime un relevé non envoyé. */
    suspend fun delete(localId: String) {
        dao.deleteUnsent(localId)
    }

    /**
     * Envoie tous les relevés en attente vers CADIGIT Link, par lots de [BATCH_SIZE]
     * regroupés par clé API. Une erreur de réseau ou du serveur laisse les relevés
     * en attente avec un message pour l'opérateur.
     */
    suspend fun syncPending(): SyncOutcome = syncMutex.withLock {
        // The lock is held for the whole send, including network calls, so a second call waits and
        // then reads the outbox again.
        try {
            sendPending()
        } catch (e: CancellationException) {
            // L'annulation doit se propager.
            throw e
        } catch (e: Exception) {
            // Filet pour toute exception imprévue : les relevés restent en attente
            // avec un message court.
            Log.e(TAG, "Échec de l'envoi des relevés", e)
            // The outbox is read again here because the exception may occur before the local
            // pending list exists.
            val pending = dao.getPending()
            dao.setSyncMessage(
                ids = pending.map { it.localId },
                message = "Erreur pendant l'envoi (${e.javaClass.simpleName}), nouvel essai automatique",
            )
            SyncOutcome.RETRY_LATER
        }
    }

    private suspend fun sendPending(): SyncOutcome {
        val pending = dao.getPending()
        // Returning here, before any URL or network check, lets an empty outbox report
        // NOTHING_TO_SEND even without a server.
        if (pending.isEmpty()) return SyncOutcome.NOTHING_TO_SEND
        // Without a server URL, or with one the provider rejects, the readings stay pending and
        // get no message.
        val url = sessionStore.serverUrl() ?: return SyncOutcome.RETRY_LATER
        val api = try {
            apiProvider.get(url)
        } catch (e: IllegalArgumentException) {
            return SyncOutcome.RETRY_LATER
        }

        // Clé courante de la mesure si elle est connue, sinon celle enregistrée
        // avec le relevé.
        val currentKeyByMeasureId = measureDao.getApiKeys().associate { it.id to it.apiKey }

        // Only a failed batch lowers this result. Rejected or unanswered readings still allow
        // SUCCESS.
        var outcome = SyncOutcome.SUCCESS
        // Readings are grouped by key because each request carries a single API key. The current
        // key from the measures table wins over the stored one, so refreshing the measures after a
        // 401 takes effect on the next sync.
        pending.groupBy { currentKeyByMeasureId[it.measureId] ?: it.apiKey }
            .forEach { (apiKey, forThisKey) ->
                for (batch in forThisKey.chunked(BATCH_SIZE)) {
                    val batchIds = batch.map { it.localId }
                    try {
                        val response = api.sendMeasurements(
                            apiKey = apiKey,
                            measurements = batch.map { it.toDto() },
                        )

                        // Réponse appliquée relevé par relevé via l'index.
                        val resultByIndex = response.results.associateBy { it.index }
                        applyResults(batch, resultByIndex)
                    } catch (e: HttpException) {
                        // Le lot reste en attente ; le message dépend du code HTTP
                        // et les lots restants de cette clé ne sont pas envoyés.
                        val message = when (e.code()) {
                            // The key refused is the one sent for the whole group, so every
                            // reading in this batch gets the same message.
                            401 -> "Clé API refusée par CADIGIT Link : actualisez la liste des mesures"
                            502, 503, 504 -> "Serveur CADIGIT Link indisponible (${e.code()}), nouvel essai automatique"
                            else -> "Erreur du serveur (${e.code()}), nouvel essai automatique"
                        }
                        dao.setSyncMessage(batchIds, message)
                        outcome = SyncOutcome.RETRY_LATER
                        // break skips only the remaining batches of this key. The other keys are
                        // still sent, but the overall result stays RETRY_LATER.
                        break
                    } catch (e: SerializationException) {
                        // Réponse illisible : le lot reste en attente.
                        dao.setSyncMessage(batchIds, "Réponse inattendue du serveur, nouvel essai automatique")
                        outcome = SyncOutcome.RETRY_LATER
                        break
                    } catch (e: IOException) {
                        // Problème réseau ou serveur injoignable : tout est reporté.
                        val cause = networkMonitor.describe(e, url)
                        // The offline wording is chosen only if describe returns exactly this
                        // string.
                        val reason = if (cause == "Téléphone hors réseau") {
                            "$cause, envoi automatique au retour du réseau"
                        } else {
                            "$cause, nouvel essai automatique"
                        }
                        // On a network error the message goes on every reading still unsent (the
                        // outbox is read again, so batches already sent stay SENT), and the return
                        // also stops the remaining API keys.
                        dao.setSyncMessage(dao.getPending().map { it.localId }, reason)
                        return SyncOutcome.RETRY_LATER
                    }
                }
            }
        return outcome
    }

    /**
     * Applique la réponse du lot relevé par relevé.
     *
     * `stored` aboutit à [SyncStatus.SENT], un refus à [SyncStatus.REJECTED]
     * avec le `detail` visible par l'opérateur ; un relevé sans résultat dans
     * la réponse reste en attente avec un message.
     */
    private suspend fun applyResults(
        batch: List<ReadingEntity>,
        resultByIndex: Map<Int, MeasurementResultDto>,
    ) {
        val sentIds = mutableListOf<String>()
        val unansweredIds = mutableListOf<String>()
        // The index is the reading's 0-based position in this batch, and toDto() keeps the batch
        // order. A result for index 3 applies to the fourth reading of this batch, not of the
        // whole send.
        batch.forEachIndexed { index, reading ->
            val result = resultByIndex[index]
            when {
                result == null -> unansweredIds += reading.localId
                result.status == "stored" -> sentIds += reading.localId
                // Un conflit 409 portant sur le ReadingId compte comme un relevé
                // déjà enregistré.
                result.code == 409 &&
                    result.detail?.contains("ReadingId") == true -> sentIds += reading.localId
                else -> dao.markRejected(
                    id = reading.localId,
                    message = result.detail ?: "Refusé par CADIGIT Link (${result.code ?: "?"})",
                )
            }
        }
        if (sentIds.isNotEmpty()) {
            // All readings accepted in this batch get one shared send timestamp in a single call.
            dao.markSent(sentIds, System.currentTimeMillis())
        }
        if (unansweredIds.isNotEmpty()) {
            dao.setSyncMessage(unansweredIds, "Pas de réponse du serveur pour ce relevé")
        }
    }

    /** Forme du DTO CADIGIT Link pour l'envoi d'un relevé. */
    private fun ReadingEntity.toDto() = StandardMeasurementDto(
        sensorCode = sensorCode,
        // Valeur numérique, sauf pour une mesure en texte libre.
        value = if (measureType == MeasureType.FREE_TEXT) null else value.toDouble(),
        textValue = if (measureType == MeasureType.FREE_TEXT) value else null,
        comment = comment,
        unitCode = unit,
        // Horodatage de la prise de mesure, pas de l'envoi.
        dateTime = Instant.ofEpochMilli(takenAt).toString(),
        readingId = localId,
        userName = operatorLogin,
    )

    /**
     * With 250 pending readings under one key, the batches hold 100, 100 and 50 readings.
     */
    private companion object {
        /** Nombre maximal de relevés par envoi. */
        const val BATCH_SIZE = 100
        const val TAG = "ReadingRepository"
    }
}
