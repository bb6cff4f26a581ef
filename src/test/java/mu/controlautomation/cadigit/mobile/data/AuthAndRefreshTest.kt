/*
 * Drives authRepository and measureRepository of a fresh app against a TestLink, changing the
 * link's answers between calls. After each call it asserts the LoginResult, RefreshResult or
 * stored session. Login failures run from input checks, through each HTTP status, to a closed
 * server and an offline phone. Ping and refresh are checked for what they keep or drop from the
 * session and the measure cache. Order matters inside each test: the link is closed and the phone
 * set offline only at the end, because every later call would fail.
 */
package mu.controlautomation.cadigit.mobile.data

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import mu.controlautomation.cadigit.mobile.CadigitApp
import mu.controlautomation.cadigit.mobile.TestLink
import mu.controlautomation.cadigit.mobile.data.repository.LoginResult
import mu.controlautomation.cadigit.mobile.data.repository.RefreshResult
import mu.controlautomation.cadigit.mobile.data.repository.mobileOptionMessage
import mu.controlautomation.cadigit.mobile.data.session.UpdateNotice
import mu.controlautomation.cadigit.mobile.freshApp
import mu.controlautomation.cadigit.mobile.loginOn
import mu.controlautomation.cadigit.mobile.setOnline
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Login, ping and measure refresh against a served CADIGIT Link. */
@RunWith(RobolectricTestRunner::class)
class AuthAndRefreshTest {

    private lateinit var app: CadigitApp

    @Before
    fun setUp() {
        // A fresh app per test keeps sessions and WorkManager from earlier tests out.
        app = freshApp()
    }

    private val store get() = app.container.sessionStore

    @Test
    fun loginStoresTheSessionOrGivesTheMessageOfEachFailure() {
        TestLink().use { link ->
            val auth = app.container.authRepository
            fun login(url: String = link.url, user: String = "operateur") = runBlocking { auth.login(url, user, "pw") }
            // The username is stored trimmed, and the session takes its operatorId from the login
            // answer's user id.
            assertEquals(LoginResult.Success, login(user = " operateur "))
            val session = runBlocking { store.current() }!!
            assertEquals(listOf("operateur", "7", "tok-1"), listOf(session.login, session.operatorId, session.token))
            // update_available true in the login answer stores an UpdateNotice with the version
            // and download address.
            assertEquals(UpdateNotice("0.6.0", "https://example.test/app.apk"), runBlocking { store.updateNotice.first() })

            // A blank server address and a blank username are each refused with their own message.
            assertEquals(LoginResult.Error("Veuillez saisir l'adresse du serveur CADIGIT Link"), login(url = " "))
            assertEquals(LoginResult.Error("Veuillez saisir votre identifiant et votre mot de passe"), login(user = " "))
            // A 403 body is passed whole to mobileOptionMessage, while a 403 without body means a
            // disabled account. A parsable answer without the expected fields ("{}") counts as an
            // unexpected response.
            val option = "Mobile option required: trial held by another operator"
            listOf(
                MockResponse().setResponseCode(401) to "Identifiant ou mot de passe incorrect",
                MockResponse().setResponseCode(403) to "Ce compte est désactivé",
                MockResponse().setResponseCode(403).setBody(option) to mobileOptionMessage(option),
                MockResponse().setResponseCode(404) to "CADIGIT Link introuvable à cette adresse",
                MockResponse().setResponseCode(500) to "Erreur du serveur (500)",
                MockResponse().setBody("{}") to "Réponse inattendue du serveur",
            ).forEach { (answer, message) ->
                link.login = answer
                assertEquals(LoginResult.Error(message), login())
            }
            // An address containing a space is refused as invalid even while the link is up.
            assertEquals(LoginResult.Error("Adresse du serveur invalide"), login(url = "serveur cadigit"))
            // Closing the server leaves its port refusing connections; the message names the host,
            // localhost.
            link.close()
            assertEquals(
                LoginResult.Error("Connexion refusée par localhost. Vérifiez l'adresse du serveur."),
                login(),
            )
            // With the server gone and the phone offline, the offline message is the one returned.
            setOnline(app, false)
            assertEquals(
                LoginResult.Error("Téléphone hors réseau : connectez le téléphone au Wi-Fi ou aux données mobiles"),
                login(),
            )
        }
    }

    @Test
    fun pingFollowsTheUpdateAndLeavesTheSessionOnOtherErrors() {
        TestLink().use { link ->
            loginOn(app, link)
            // A 500 on ping leaves the session stored and not expired.
            link.sessionAnswer = MockResponse().setResponseCode(500)
            runBlocking { app.container.authRepository.ping() }
            assertFalse(runBlocking { store.current() }!!.expired)
            // An ok ping with update_available false clears the stored notice.
            link.sessionAnswer = MockResponse().setBody("""{"status":"ok","mobile_app":{"update_available":false}}""")
            runBlocking { app.container.authRepository.ping() }
            assertNull(runBlocking { store.updateNotice.first() })
            // A 403 on ping removes the session and leaves the disabled-account message for
            // consumeClosedByLink to return.
            link.sessionAnswer = MockResponse().setResponseCode(403)
            runBlocking { app.container.authRepository.ping() }
            assertNull(runBlocking { store.current() })
            assertEquals("Votre compte a été désactivé dans CADIGIT Link.", runBlocking { store.consumeClosedByLink() })
        }
    }

    @Test
    fun refreshCountsMeasuresWithoutApiKeyAndKeepsTheCacheOnErrors() {
        TestLink().use { link ->
            runBlocking { app.container.authRepository.login(link.url, "operateur", "pw") }
            val measures = app.container.measureRepository
            // Of the three served measures, the one with a blank key is counted in withoutApiKey
            // and not in count.
            assertEquals(RefreshResult.Success(count = 2, withoutApiKey = 1), runBlocking { measures.refresh() })
            // sessionAnswer also answers the measures path, so each answer reaches refresh. "[{}]"
            // is a list whose only item lacks the required fields.
            listOf(
                MockResponse().setResponseCode(404) to "Ce serveur CADIGIT Link ne fournit pas encore la liste des mesures",
                MockResponse().setResponseCode(500) to "Erreur du serveur (500) : liste des mesures non actualisée",
                MockResponse().setBody("[{}]") to "Réponse inattendue du serveur",
            ).forEach { (answer, message) ->
                link.sessionAnswer = answer
                assertEquals(RefreshResult.Error(message), runBlocking { measures.refresh() })
            }
            link.close()
            assertEquals(
                RefreshResult.Error("Connexion refusée par localhost : liste des mesures non actualisée"),
                runBlocking { measures.refresh() },
            )
            // After every failed refresh, the two measures from the first one are still cached.
            assertEquals(2, runBlocking { measures.observeMeasures().first() }.size)
            // Once the session is marked expired, refresh reports SessionExpired and the session
            // stays stored, still expired.
            runBlocking { store.markExpired() }
            assertEquals(RefreshResult.SessionExpired, runBlocking { measures.refresh() })
            assertTrue(runBlocking { store.current() }!!.expired)
        }
    }
}
