/*
 * Exercises syncPending on readingRepository against a TestLink. Readings are saved through the
 * repository and sent in batches, then the history is read back for each reading's status and
 * message. The link's result, sendStatus and cutKey shape each answer, and its sent list shows how
 * batches were split by API key. One test instead goes through the real SyncScheduler and
 * WorkManager on the demo login, pumping the looper until the worker has marked the reading sent.
 */
package mu.controlautomation.cadigit.mobile.data

import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import mu.controlautomation.cadigit.mobile.CadigitApp
import mu.controlautomation.cadigit.mobile.TestLink
import mu.controlautomation.cadigit.mobile.data.repository.SyncOutcome
import mu.controlautomation.cadigit.mobile.domain.model.Reading
import mu.controlautomation.cadigit.mobile.domain.model.SyncStatus
import mu.controlautomation.cadigit.mobile.freshApp
import mu.controlautomation.cadigit.mobile.loginOn
import mu.controlautomation.cadigit.mobile.pumpUntil
import mu.controlautomation.cadigit.mobile.setOnline
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

/** Sending the outbox: the worker, batches by API key, results by index, failures. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {

    private lateinit var app: CadigitApp

    @Before
    fun setUp() {
        app = freshApp()
    }

    private val readings get() = app.container.readingRepository

    /**
     * Saves each value under the cached measure with that code. The clock moves one second between
     * saves, so each reading gets a later time than the previous one.
     */
    private fun save(code: String, vararg values: String) = runBlocking {
        val measure = app.container.measureRepository.observeMeasures().first().first { it.code == code }
        values.forEach {
            readings.save(measure, it, null)
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        }
    }

    /**
     * Operator "7" is the user id in TestLink's login answer.
     */
    private fun history(operatorId: String = "7"): List<Reading> =
        runBlocking { readings.observeHistory(operatorId).first() }

    private fun sync() = runBlocking { readings.syncPending() }

    @Test
    fun syncWorkerSendsThePendingReadingsOfTheDemo() {
        runBlocking {
            // This login uses "demo" as the address and no TestLink; its readings are read back
            // under operator "1".
            app.container.authRepository.login("demo", "marie", "pw")
            app.container.measureRepository.refresh()
        }
        save("ELEC-GEN", "1234.5")
        // Queues the worker, then lets pumpUntil advance the looper until WorkManager has run it.
        app.container.syncScheduler.requestSync(now = true)
        pumpUntil { history("1").single().syncStatus == SyncStatus.SENT }
    }

    @Test
    fun eachResultIsAppliedToTheReadingAtItsIndex() {
        TestLink().use { link ->
            link.result = { i, item ->
                when (item["value"]?.jsonPrimitive?.doubleOrNull) {
                    1.0 -> """{"index":$i,"status":"stored"}"""
                    2.0 -> """{"index":$i,"status":"rejected","code":422,"detail":"Hors plage"}"""
                    3.0 -> """{"index":$i,"status":"rejected","code":409,"detail":"ReadingId already stored"}"""
                    4.0 -> """{"index":$i,"status":"rejected","code":500}"""
                    else -> null
                }
            }
            loginOn(app, link)
            save("TEMP", "1", "2", "3", "4", "5")
            // Partial results still give SUCCESS; the outcome belongs to the call and the status
            // to each reading.
            assertEquals(SyncOutcome.SUCCESS, sync())
            val byValue = history().associate { it.value to (it.syncStatus to it.syncMessage) }
            assertEquals(SyncStatus.SENT to null, byValue["1"])
            assertEquals(SyncStatus.REJECTED to "Hors plage", byValue["2"])
            // A 409 for an already stored readingId ends the reading as SENT with no message.
            assertEquals(SyncStatus.SENT to null, byValue["3"])
            // Without a detail, the rejection message is built from the code. The unanswered
            // reading stays PENDING with its own message.
            assertEquals(SyncStatus.REJECTED to "Refusé par CADIGIT Link (500)", byValue["4"])
            assertEquals(SyncStatus.PENDING to "Pas de réponse du serveur pour ce relevé", byValue["5"])
            // All five readings share key k1 and go in one batch.
            val (key, items) = link.sent.single()
            assertEquals("k1", key)
            val first = items[0].toString()
            listOf(""""sensorCode":"TEMP"""", """"value":1.0""", """"unitCode":"°C"""", """"userName":"operateur"""")
                .forEach { assert(it in first) { "$it missing in $first" } }
            // Each item's readingId is the saved reading's localId.
            assertEquals(history().first { it.value == "1" }.localId, items[0].jsonObject["readingId"]?.jsonPrimitive?.content)
        }
    }

    @Test
    fun readingsGoInBatchesOfAHundredForEachApiKey() {
        TestLink().use { link ->
            loginOn(app, link)
            // 150 TEMP values and one NOTE give k1 batches of 100 and 50, then k2 its single item,
            // in that order.
            save("TEMP", *Array(150) { "$it" })
            save("NOTE", "RAS")
            assertEquals(SyncOutcome.SUCCESS, sync())
            assertEquals(
                listOf("k1" to 100, "k1" to 50, "k2" to 1),
                link.sent.map { (key, items) -> key to items.size },
            )
            // A FREE_TEXT reading is sent as textValue.
            assert(""""textValue":"RAS"""" in link.sent.last().second[0].toString())
            assert(history().all { it.syncStatus == SyncStatus.SENT })
        }
    }

    @Test
    fun aLostConnectionLeavesTheReadingsAlreadySentAsSent() {
        TestLink().use { link ->
            loginOn(app, link)
            save("TEMP", "1")
            save("NOTE", "RAS")
            // The k1 batch is answered before the k2 one is cut, so the TEMP reading stays SENT
            // while the note stays pending for a retry.
            link.cutKey = "k2"
            assertEquals(SyncOutcome.RETRY_LATER, sync())
            assertEquals(
                mapOf("1" to SyncStatus.SENT, "RAS" to SyncStatus.PENDING),
                history().associate { it.value to it.syncStatus },
            )
        }
    }

    @Test
    fun failedSendsLeaveTheReadingsPendingWithAMessage() {
        TestLink().use { link ->
            loginOn(app, link)
            // With an empty outbox, syncPending reports NOTHING_TO_SEND.
            assertEquals(SyncOutcome.NOTHING_TO_SEND, sync())
            save("TEMP", "1")
            // Each failure must return RETRY_LATER and leave the reading PENDING; the returned
            // message is the one stored on the reading.
            fun messageAfterSync(): String? {
                assertEquals(SyncOutcome.RETRY_LATER, sync())
                return history().single().also { assertEquals(SyncStatus.PENDING, it.syncStatus) }.syncMessage
            }
            // A 401 on send points to the API key, while 503 and 500 get distinct texts that both
            // promise a retry.
            link.sendStatus = 401
            assertEquals("Clé API refusée par CADIGIT Link : actualisez la liste des mesures", messageAfterSync())
            link.sendStatus = 503
            assertEquals("Serveur CADIGIT Link indisponible (503), nouvel essai automatique", messageAfterSync())
            link.sendStatus = 500
            assertEquals("Erreur du serveur (500), nouvel essai automatique", messageAfterSync())
            link.sendStatus = 200
            // "oops" makes the results array unparsable, so the whole answer is treated as
            // unexpected.
            link.result = { _, _ -> "oops" }
            assertEquals("Réponse inattendue du serveur, nouvel essai automatique", messageAfterSync())
            // A closed server gives the connection-refused text; once the phone is offline, the
            // offline text replaces it.
            link.close()
            assertEquals("Connexion refusée par localhost, nouvel essai automatique", messageAfterSync())
            setOnline(app, false)
            assertEquals("Téléphone hors réseau, envoi automatique au retour du réseau", messageAfterSync())
        }
    }
}
