package mu.controlautomation.cadigit.mobile.data.repository

import android.os.Build
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.SerializationException
import mu.controlautomation.cadigit.mobile.data.network.NetworkMonitor
import mu.controlautomation.cadigit.mobile.data.remote.CadigitLinkApiProvider
import mu.controlautomation.cadigit.mobile.data.remote.dto.LoginRequest
import mu.controlautomation.cadigit.mobile.data.session.SessionStore
import retrofit2.HttpException

/**
 * Connexion, vérification et déconnexion de la session auprès du serveur
 * CADIGIT Link.
 */
class AuthRepository(
    private val sessionStore: SessionStore,
    private val apiProvider: CadigitLinkApiProvider,
    private val networkMonitor: NetworkMonitor,
    private val measureRepository: MeasureRepository,
) {

    // Portée des tâches d'arrière-plan qui survivent à l'appelant (déconnexion serveur).
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    suspend fun login(serverUrl: String, login: String, password: String): LoginResult {
        val base = serverUrl.trim()
        val user = login.trim()
        if (base.isEmpty()) return LoginResult.Error("Veuillez saisir l'adresse du serveur CADIGIT Link")
        // The password is checked but not trimmed, so leading or trailing spaces are sent as
        // typed.
        if (user.isEmpty() || password.isEmpty()) {
            return LoginResult.Error("Veuillez saisir votre identifiant et votre mot de passe")
        }

        return try {
            val api = apiProvider.get(base)
            val response = api.login(
                LoginRequest(
                    username = user,
                    password = password,
                    client = MOBILE_SOURCE,
                    device = deviceName(),
                    appVersion = "0.5.2",
                ),
            )

            // The stored username comes from the server's response, not from the text typed in.
            sessionStore.save(
                serverUrl = base,
                login = response.user.username,
                token = response.accessToken,
                operatorId = response.user.id.toString(),
                operatorName = response.user.username,
            )
            // Mémorise la mise à jour annoncée par le serveur, le cas échéant.
            response.mobileApp?.let {
                sessionStore.setUpdate(it.version, it.downloadUrl, it.updateAvailable)
            }
            LoginResult.Success
        } catch (e: HttpException) {
            val detail = if (e.code() == 403) {
                // The error body is read only for 403, where its text decides the message. Any
                // failure while reading it counts as an empty detail.
                runCatching { e.response()?.errorBody()?.string().orEmpty() }.getOrDefault("")
            } else {
                ""
            }
            LoginResult.Error(
                when (e.code()) {
                    401 -> "Identifiant ou mot de passe incorrect"
                    // The match is on this exact English text in the body; a 403 without it is
                    // treated as a disabled account.
                    403 -> if (detail.contains("Mobile option required")) {
                        mobileOptionMessage(detail)
                    } else {
                        "Ce compte est désactivé"
                    }
                    404 -> "CADIGIT Link introuvable à cette adresse"
                    else -> "Erreur du serveur (${e.code()})"
                },
            )
        } catch (e: IOException) {
            // Problème de réseau : message adapté selon la connectivité du téléphone.
            val reason = networkMonitor.describe(e, base)
            // This compares against the exact text returned by describe(), so that wording must
            // stay in step with NetworkMonitor.
            val advice = if (reason == "Téléphone hors réseau") {
                "$reason : connectez le téléphone au Wi-Fi ou aux données mobiles"
            } else {
                "$reason. Vérifiez l'adresse du serveur."
            }
            LoginResult.Error(advice)
        } catch (e: SerializationException) {
            LoginResult.Error("Réponse inattendue du serveur")
        } catch (e: IllegalArgumentException) {
            // Base URL invalide selon Retrofit (espaces internes, caractères non autorisés).
            LoginResult.Error("Adresse du serveur invalide")
        }
    }

    /**
     * Vérification légère de la session mémorisée : met à jour les
     * informations de mise à jour annoncées par le serveur, et réagit à une
     * session close ou expirée côté serveur.
     */
    suspend fun ping() {
        val session = sessionStore.current() ?: return
        if (session.isOver()) return // session déjà terminée : rien à vérifier
        try {
            val api = apiProvider.get(session.serverUrl)
            val ping = api.ping(session.authorization)
            ping.mobileApp?.let { sessionStore.setUpdate(it.version, it.downloadUrl, it.updateAvailable) }
        } catch (e: HttpException) {
            val closure = e.sessionEndMessage()
            // A server closure message takes precedence over the 401 check, so a closed session is
            // reported through onSessionClosed and not marked expired.
            if (closure != null) {
                // Le serveur a clos la session : son message est transmis tel quel.
                measureRepository.onSessionClosed(closure)
            } else if (e.code() == 401 && !session.expired) {
                // It is marked only once; a session already flagged expired is left untouched.
                sessionStore.markExpired()
            }
            // Autres codes HTTP : sans conséquence ici.
        } catch (e: IOException) {
            // Hors ligne : pas de marquage.
        } catch (e: SerializationException) {
            // Contrat non conforme : rien à faire ici.
        } catch (e: IllegalArgumentException) {
            // Session stockée invalide : rien à faire ici.
        }
    }

    /**
     * Déconnexion locale immédiate : le jeton est effacé de cet appareil
     * sans attendre le réseau. La notification au serveur part en
     * arrière-plan, au mieux (avec un délai maximal), et ses échecs sont ignorés.
     */
    suspend fun logout() {
        val session = sessionStore.current()
        // The session is read before clearing because current() is no longer usable afterwards;
        // clearing first means the token leaves the device even if the server is never reached.
        sessionStore.clear()
        // An expired session is not sent to the server, since its token is already refused there.
        if (session != null && !session.expired) {
            // This runs in the repository's own scope, so it outlives the caller. runCatching
            // swallows every failure, including the timeout after 15 s.
            scope.launch {
                runCatching {
                    withTimeout(LOGOUT_TIMEOUT_MS) {
                        val api = apiProvider.get(session.serverUrl)
                        api.logout(session.authorization)
                    }
                }
            }
        }
    }

    private companion object {
        // Source annoncée au serveur lors de la connexion.
        const val MOBILE_SOURCE = "mobile"
        const val LOGOUT_TIMEOUT_MS = 15_000L

        /** Nom d'appareil envoyé au serveur à la connexion. */
        fun deviceName(): String {
            val manufacturer = Build.MANUFACTURER.orEmpty()
                .replaceFirstChar { it.uppercase() }
            val model = Build.MODEL.orEmpty()
            // Éviter "Google Google Pixel 8" : ne préfixe que s'il manque au modèle.
            return if (model.startsWith(manufacturer, ignoreCase = true)) {
                model
            } else {
                "$manufacturer $model".trim()
            }
        }
    }
}
