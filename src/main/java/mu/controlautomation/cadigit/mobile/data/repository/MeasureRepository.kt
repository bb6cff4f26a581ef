package mu.controlautomation.cadigit.mobile.data.repository

import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.SerializationException
import mu.controlautomation.cadigit.mobile.data.local.MeasureDao
import mu.controlautomation.cadigit.mobile.data.local.MeasureEntity
import mu.controlautomation.cadigit.mobile.data.local.toDomain
import mu.controlautomation.cadigit.mobile.data.network.NetworkMonitor
import mu.controlautomation.cadigit.mobile.data.remote.CadigitLinkApiProvider
import mu.controlautomation.cadigit.mobile.data.remote.dto.MeasureDto
import mu.controlautomation.cadigit.mobile.data.session.SessionStore
import mu.controlautomation.cadigit.mobile.domain.formatNumber
import mu.controlautomation.cadigit.mobile.domain.model.Choice
import mu.controlautomation.cadigit.mobile.domain.model.Measure
import mu.controlautomation.cadigit.mobile.domain.model.MeasureType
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
            // withoutApiKey covers every received measure, not just the cached ones, so the two
            // counts need not add up to the list size.
            RefreshResult.Success(
                count = entities.size,
                withoutApiKey = measures.count { it.apiKey.isNullOrBlank() },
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

/** Libellé du code métier CADIGIT Link quand l'option Mobile n'est pas incluse. */
const val MOBILE_OPTION_REQUIRED = "Mobile option required"

/**
 * Only reached for a 401, since every 403 has already returned a message earlier.
 */
private const val SESSION_CLOSED = "Mobile session closed"

/**
 * Traduit une réponse HTTP 401/403 en message précis à afficher à l'utilisateur
 * (option Mobile, compte désactivé, session fermée depuis CADIGIT Link),
 * ou null si l'erreur n'est pas dans la famille « session terminée ».
 */
fun HttpException.sessionEndMessage(): String? = when {
    code() != 401 && code() != 403 -> null
    else -> {
        // A missing or unreadable body becomes empty, leaving only the status code to decide.
        val detail = runCatching { response()?.errorBody()?.string() }.getOrNull().orEmpty()
        when {
            // Checked before the 403 branch, so a 403 carrying this code gets the option message,
            // not the disabled-account one.
            detail.contains(MOBILE_OPTION_REQUIRED) -> mobileOptionMessage(detail)
            code() == 403 -> "Votre compte a été désactivé dans CADIGIT Link."
            detail.contains(SESSION_CLOSED) ->
                "Votre session a été fermée depuis CADIGIT Link. Reconnectez-vous."
            else -> null
        }
    }
}

/**
 * Choisit le message selon la cause : un autre opérateur détient l'essai,
 * ou l'abonnement n'inclut pas l'option et l'essai est terminé.
 */
fun mobileOptionMessage(detail: String): String = when {
    // Any other detail, including an empty one, falls through to the trial-ended message.
    detail.contains("another operator") ->
        "L'abonnement ne comprend pas l'option Mobile : l'essai est réservé à un " +
            "autre opérateur. Contactez votre responsable."
    else ->
        "L'abonnement ne comprend pas l'option Mobile et l'essai de 20 h est terminé. " +
            "Contactez votre responsable."
}

/**
 * Convertit une mesure reçue de l'API en entité Room. Retourne null si la mesure est
 * invalide (type inconnu, choix sans aucun choix, clé API absente ou vide).
 */
internal fun MeasureDto.toEntity(sortOrder: Int): MeasureEntity? {
    // The type must match an enum name exactly, including case.
    val resolvedType = MeasureType.entries.find { it.name == type } ?: return null
    if (resolvedType == MeasureType.CHOICE && choices.isEmpty()) return null

    // Une mesure sans clé API est ignorée.
    val apiKey = apiKey?.takeIf { it.isNotBlank() } ?: return null

    // Arguments are positional, so their order must follow the MeasureEntity constructor.
    return MeasureEntity(
        id.toString(),
        sensorCode,
        label,
        description,
        group,
        unit,
        resolvedType,
        min,
        max,
        decimals,
        choices.map { Choice(it.value.formatNumber(), it.label) },
        sortOrder,
        apiKey,
    )
}
