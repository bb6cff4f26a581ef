/*
 * Drives the whole app under Robolectric. Each test gets a fresh CadigitApp, optionally signs in
 * directly through its repositories or a TestLink server, then launches MainActivity and checks
 * the screens through the Compose test rule. Screens are found by visible French text and content
 * descriptions, so changing those strings breaks these tests. Time-dependent jobs are driven by
 * advancing the shadow clock or the main looper rather than by waiting.
 */
package mu.controlautomation.cadigit.mobile

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import mu.controlautomation.cadigit.mobile.data.session.Session
import mu.controlautomation.cadigit.mobile.data.session.sessionDataStore
import okhttp3.mockwebserver.MockResponse
import mu.controlautomation.cadigit.mobile.domain.model.SyncStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/** One test a job of the app, through MainActivity as CadigitApp builds it. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {

    /**
     * An empty rule, because ActivityScenario launches the activity inside each test and a test
     * may launch it twice.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var app: CadigitApp

    @Before
    fun setUp() {
        app = freshApp()
    }

    /**
     * Signs in to the built-in demo through the repository, skipping the form, and blocks until
     * done.
     */
    private fun demoLogin() = runBlocking { app.container.authRepository.login("demo", "marie", "pw") }

    /**
     * Closes the scenario after the block, so a second launch in the same test starts a new
     * activity.
     */
    private fun <T> launched(block: (ActivityScenario<MainActivity>) -> T): T =
        ActivityScenario.launch(MainActivity::class.java).use(block)

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Items sit behind the button described as "Menu", so the test waits for the item to be drawn
     * before clicking it.
     */
    private fun menu(item: String) {
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.waitForText(item)
        click(item)
    }

    @Test
    fun startShowsLoginWithoutSessionAndMeasuresWithOne() {
        // With no stored session, the login form appears.
        launched { compose.waitForText("Se connecter") }
        demoLogin()
        // A new launch after signing in reads the stored session and opens the demo measures.
        launched { compose.waitForText("Niveau cuve fioul") }
    }

    @Test
    fun loginChecksTheFormThenOpensTheDemoMeasures() {
        launched {
            compose.waitForText("Se connecter")
            compose.field("Identifiant").performTextReplacement("marie")
            // Tapping with only the login filled must fail on the empty server address.
            click("Se connecter")
            compose.waitForText("Veuillez saisir l'adresse du serveur CADIGIT Link")
            // The word demo selects the built-in demo API, so no network is needed.
            compose.field("Serveur CADIGIT Link").performTextReplacement("demo")
            compose.field("Mot de passe").performTextReplacement("secret")
            click("Se connecter")
            compose.waitForText("Niveau cuve fioul")
        }
    }

    @Test
    fun measuresAreGroupedAndSearchedOnLabelCodeAndGroup() {
        demoLogin()
        launched {
            compose.waitForText("Bâtiment A")
            val search = compose.onNode(hasSetTextAction())
            // The search matches a label word, then a code fragment, then a group name; a whole
            // group disappears when nothing in it matches.
            search.performTextReplacement("pompe")
            compose.waitForText("Compteur horaire pompe")
            assertFalse(compose.shows("Compteur électrique général"))
            search.performTextReplacement("air-pres")
            compose.waitForText("Pression réseau air comprimé")
            search.performTextReplacement("station")
            compose.waitForText("Observations de ronde")
            assertFalse(compose.shows("Bâtiment A"))
        }
    }

    @Test
    fun readingEntryChecksTheValueThenSavesAndGoesBack() {
        demoLogin()
        launched {
            compose.waitForText("Bâtiment A")
            // Searching by code narrows the list to one measure.
            compose.onNode(hasSetTextAction()).performTextReplacement("CF-01")
            compose.waitForText("Température chambre froide n°1")
            click("Température chambre froide n°1")
            // The limits text comes from constraintText for a RANGE measure.
            compose.waitForText("Entre -25 et -15 °C")
            // A comma decimal above the -15 maximum must be refused with a message.
            compose.field("Valeur").performTextReplacement("18,5")
            click("Enregistrer")
            compose.waitForText("La valeur doit être inférieure ou égale à -15")
            // Flipping the sign gives -18.5, which is in range; after the screen closes, the saved
            // value is shown with a dot.
            click("±")
            click("Enregistrer")
            compose.waitForText("-18.5 °C")
        }
        // The stored history for measure id 1 holds exactly the one normalized value.
        val saved = runBlocking { app.container.readingRepository.observeHistory("1").first() }
        assertEquals(listOf("-18.5"), saved.map { it.value })
    }

    @Test
    fun historyRetriesARejectedReadingAndDeletesAnUnsentOne() {
        TestLink().use { link ->
            var reject = true
            // TEMP is refused until the retry; NOTE is never answered, so it stays unsent.
            link.result = { i, item ->
                when {
                    // null means no result entry for that item, which here applies to every item
                    // except TEMP.
                    item["sensorCode"]?.jsonPrimitive?.content != "TEMP" -> null
                    // TEMP is rejected with a 422 detail until reject is turned off.
                    reject -> """{"index":$i,"status":"rejected","code":422,"detail":"Valeur hors plage"}"""
                    else -> """{"index":$i,"status":"stored"}"""
                }
            }
            loginOn(app, link)
            val repository = app.container.readingRepository
            runBlocking {
                val measures = app.container.measureRepository.observeMeasures().first()
                repository.save(measures.first { it.code == "TEMP" }, "300", null)
                // One second apart, so NOTE is strictly newer; the newest-first order used by the
                // Actions index depends on this.
                ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
                repository.save(measures.first { it.code == "NOTE" }, "Porte ouverte", null)
                // A single upload leaves TEMP refused and NOTE unanswered before the screen opens.
                repository.syncPending()
            }
            launched {
                compose.waitForText("Note de ronde")
                compose.onNodeWithContentDescription("Mes relevés").performClick()
                compose.waitForText("Refusé : Valeur hors plage")
                compose.waitForText("Pas de réponse du serveur pour ce relevé")
                // Switched before the retry, so the server now stores TEMP.
                reject = false
                // Newest first: NOTE, then TEMP.
                compose.onAllNodesWithContentDescription("Actions")[1].performClick()
                compose.waitForText("Réessayer l'envoi")
                click("Réessayer l'envoi")
                compose.waitForText("Envoyé")
                // onNode needs a single match, so once TEMP is sent only NOTE still has an Actions
                // button.
                compose.onNodeWithContentDescription("Actions").performClick()
                compose.waitForText("Supprimer")
                click("Supprimer")
                compose.waitForText("Supprimer ce relevé ?")
                // The second tap confirms the deletion in the dialog.
                click("Supprimer")
                pumpUntil(compose = compose) { !compose.shows("Porte ouverte") }
            }
        }
    }

    @Test
    fun logoutConfirmsWithThePendingCountAndKeepsServerAndLogin() {
        TestLink().use { link ->
            link.sendStatus = 503
            loginOn(app, link)
            // Saved while uploads answer 503, so the reading stays pending for the logout dialog's
            // count.
            runBlocking {
                val note = app.container.measureRepository.observeMeasures().first().first { it.code == "NOTE" }
                app.container.readingRepository.save(note, "RAS", null)
            }
            launched {
                compose.waitForText("Note de ronde")
                menu("Déconnexion")
                compose.waitForText("1 relevé(s) n'ont pas encore été envoyés")
                click("Déconnecter")
                compose.waitForText("Se connecter")
                // After logout, the form still holds the last login and the server address.
                compose.waitForText("operateur")
                assertTrue(compose.shows(link.url))
                // The logout request may reach the server after the screen changes, so the test
                // pumps until it arrives.
                pumpUntil { "/api/mobile/logout" in link.paths }
            }
        }
    }

    @Test
    fun pingRefusedMarksTheSessionExpiredUntilReconnect() {
        TestLink().use { link ->
            loginOn(app, link)
            // Every session call now answers 401 without a body, which must mark the session
            // expired rather than closed.
            link.sessionAnswer = MockResponse().setResponseCode(401)
            launched {
                compose.waitForText("Session expirée")
                click("Se reconnecter")
                compose.waitForText("Se connecter")
            }
        }
    }

    @Test
    fun sessionClosedByTheServerLeavesItsMessageOnLoginOnce() {
        TestLink().use { link ->
            loginOn(app, link)
            // A 401 carrying this detail means the server closed the session, which shows its own
            // message.
            link.sessionAnswer = MockResponse().setResponseCode(401).setBody("""{"detail":"Mobile session closed"}""")
            launched { compose.waitForText("Votre session a été fermée depuis CADIGIT Link") }
            // Closing the session also clears the stored measures.
            assertTrue(runBlocking { app.container.measureRepository.observeMeasures().first() }.isEmpty())
            // A second launch must not repeat the message, because consumeClosedByLink hands it
            // out only once.
            launched {
                compose.waitForText("Se connecter")
                assertFalse(compose.shows("Votre session a été fermée"))
            }
        }
    }

    @Test
    fun sessionEndsEightHoursAfterLogin() {
        demoLogin()
        runBlocking {
            // Backdates the login by the full session duration, so the session counts as ended
            // when it is read.
            app.sessionDataStore.edit {
                it[longPreferencesKey("login_at")] = System.currentTimeMillis() - Session.DURATION_MS
            }
        }
        launched {
            compose.waitForText("Se connecter")
            // Besides showing the form, the app must clear the stored session.
            pumpUntil { runBlocking { app.container.sessionStore.current() } == null }
        }
    }

    @Test
    fun updateBannerDownloadsAndHidesOnLaterUntilAnotherVersion() {
        demoLogin()
        val store = app.container.sessionStore
        // Announces version 0.6.0 as available, which shows the update banner.
        runBlocking { store.setUpdate("0.6.0", "https://example.test/app.apk", true) }
        launched {
            compose.waitForText("(0.6.0)")
            click("Télécharger")
            // Download must start a VIEW intent on the announced address.
            val download = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, download.action)
            assertEquals("https://example.test/app.apk", download.dataString)
            // Later hides the banner for this version only; announcing another version shows it
            // again.
            click("Plus tard")
            pumpUntil(compose = compose) { !compose.shows("(0.6.0)") }
            runBlocking { store.setUpdate("0.7.0", "https://example.test/app.apk", true) }
            compose.waitForText("(0.7.0)")
        }
    }

    @Test
    fun appClosesAfterFiveMinutesWithoutATouch() {
        launched { scenario ->
            compose.waitForText("Se connecter")
            // After four idle minutes on the main looper the activity must still be running, and
            // after two more it must be finishing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4))
            scenario.onActivity { assertFalse(it.isFinishing) }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }

    @Test
    fun connectionBannerFollowsTheNetwork() {
        demoLogin()
        launched {
            compose.waitForText("Niveau cuve fioul")
            // Going offline must show the banner, and coming back online must hide it.
            setOnline(app, false)
            compose.waitForText("Hors réseau")
            setOnline(app, true)
            pumpUntil(compose = compose) { !compose.shows("Hors réseau") }
        }
    }
}
