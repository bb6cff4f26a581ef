/*
 * Runs the app's real network path against a local Python server started from
 * stubs/link/server.py. It covers a wrong password, login, measure refresh, saving a reading and
 * sending it. A daemon thread collects the server's combined output, and the test waits on those
 * lines, first for startup and last for the stored reading. The process is destroyed in finally
 * whatever the outcome.
 */
package mu.controlautomation.cadigit.mobile.data

import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import mu.controlautomation.cadigit.mobile.data.repository.LoginResult
import mu.controlautomation.cadigit.mobile.data.repository.RefreshResult
import mu.controlautomation.cadigit.mobile.data.repository.SyncOutcome
import mu.controlautomation.cadigit.mobile.domain.model.SyncStatus
import mu.controlautomation.cadigit.mobile.freshApp
import mu.controlautomation.cadigit.mobile.pumpUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The live path, through the app's own Retrofit client, against the stand-in in stubs/link. */
@RunWith(RobolectricTestRunner::class)
class LinkStandInTest {

    @Test
    fun logsInListsMeasuresAndSendsAReading() {
        // Binding port 0 yields a free port; the socket is closed at once so the script can bind
        // it.
        val port = ServerSocket(0).use { it.localPort }
        val server = ProcessBuilder("python3", "stubs/link/server.py", port.toString()).redirectErrorStream(true).start()
        val output = CopyOnWriteArrayList<String>()
        // A daemon thread, so a server that never ends its output cannot keep the JVM alive. The
        // thread-safe list lets this thread write while pumpUntil reads.
        Thread { server.inputStream.bufferedReader().forEachLine { output += it } }.apply { isDaemon = true }.start()
        try {
            pumpUntil { output.any { it.startsWith("CADIGIT Link stand-in") } }
            val container = freshApp().container
            val url = "http://127.0.0.1:$port"
            runBlocking {
                assertEquals(
                    LoginResult.Error("Identifiant ou mot de passe incorrect"),
                    container.authRepository.login(url, "operateur", "faux"),
                )
                assertEquals(LoginResult.Success, container.authRepository.login(url, "operateur", "releve2026"))
                // The script serves four usable measures and one without API key; "101" is the
                // measure the reading is saved against.
                assertEquals(RefreshResult.Success(count = 4, withoutApiKey = 1), container.measureRepository.refresh())
                val temperature = container.measureRepository.getMeasure("101")!!
                container.readingRepository.save(temperature, "65.5", null)
                assertEquals(SyncOutcome.SUCCESS, container.readingRepository.syncPending())
                // The saved reading appears under operator "7" and is the only one, now marked
                // SENT.
                assertEquals(SyncStatus.SENT, container.readingRepository.observeHistory("7").first().single().syncStatus)
            }
            // Waits for the server's own log line with the sensor code, showing the reading
            // reached the script, not only that the app marked it sent.
            pumpUntil { output.any { it.startsWith("stored") && "CHAUD-TEMP" in it } }
        } finally {
            server.destroy()
        }
    }
}
