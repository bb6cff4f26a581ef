package mu.controlautomation.cadigit.mobile.data.repository

import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.SerializationException
import mu.controlautomation.cadigit.mobile.data.local.MeasureDao
import mu.controlautomation.cadigit.mobile.data.local.toDomain
import mu.controlautomation.cadigit.mobile.data.network.NetworkMonitor
import mu.controlautomation.cadigit.mobile.data.remote.CadigitLinkApiProvider
import mu.controlautomation.cadigit.mobile.data.session.SessionStore
import mu.controlautomation.cadigit.mobile.domain.model.Measure
import retrofit2.HttpException

/**
 * Source unique de la liste des mesures.
 *
 * - [observeMeasures] lit le cache Room en continu.
 * - [refresh] tire la liste depuis CADIGIT Link et remplace le cache.
 */
class MeasureRepository(
    private val dao: MeasureDao,
    private val sessionStore: SessionStore,
    private val apiProvider: CadigitLinkApiProvider,
    private val networkMonitor: NetworkMonitor,
) {
    /** Flux du cache, converti en modèles du domaine. */
    fun observeMeasures(): Flow<List<Measure>> =
        dao.observeAll().map { entities -> entities.map { it.toDomain() } }

    /** Détail d'une mesure du cache, ou null si elle n'y figure pas. */
    suspend fun getMeasure(id: String): Measure? = dao.getById(id)?.toDomain()

    /**
     * Rafraîchit le cache depuis le serveur. Seules les mesures convertibles en entité
     * sont cachées ; celles sans clé d'API sont comptées à part.
     */
    suspend fun refresh(): RefreshResult {
        val session = sessionStore.current()
        if (session == null || session.expired) return RefreshResult.SessionExpired
        return try {
            val api = apiProvider.get(session.serverUrl)
            val measures = api.getMeasures(session.authorization)
            // The index is the position in the full server list, so it is kept even when earlier
            // items are dropped because toEntity returns null.
            val entities = measures.mapIndexedNotNull { index, measure -> measure.toEntity(index) }
            // This only runs once the fetch and conversion succeed, so any caught error leaves the
            // previous cache as it was. An empty server list empties the cache.
            dao.replaceAll(entities)
            // blockedCount covers every received measure, not just the cached ones, so the two
            // counts need not add up to the list size.
            RefreshResult.Success(
                measureCount = entities.size,
                blockedCount = measures.count { it.apiKey.isNullOrBlank() },
            )
        } catch (error: HttpException) {
            // A session-end message takes priority over the status code, so a server-closed
            // session clears the cache even when it arrives as a 401 or 404.
            val closed = error.sessionEndMessage()
            when {
                closed != null -> {
                    onSessionClosed(closed)
                    RefreshResult.SessionExpired
                }
                error.code() == 401 -> {
                    sessionStore.markExpired()
                    RefreshResult.SessionExpired
                }
                error.code() == 404 -> RefreshResult.Error(
                    "Ce serveur CADIGIT Link ne fournit pas encore la liste des mesures",
                )
                else -> RefreshResult.Error(
                    "Erreur du serveur (${error.code()}) : liste des mesures non actualisée",
                )
            }
        } catch (error: IOException) {
            RefreshResult.Error(
                "${networkMonitor.describe(error, session.serverUrl)} : liste des mesures non actualisée",
            )
        } catch (_: SerializationException) {
            RefreshResult.Error("Réponse inattendue du serveur")
        }
    }

    /**
     * Session fermée côté serveur : on vide le cache avant de clore la session
     * avec le message reçu.
     */
    suspend fun onSessionClosed(message: String) {
        // If clearing the cache throws, the session is not closed.
        dao.deleteAll()
        sessionStore.closeByLink(message)
    }
}
