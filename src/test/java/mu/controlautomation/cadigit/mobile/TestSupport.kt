/*
 * Shared helpers for the Robolectric tests. freshApp resets process-wide state and goes online,
 * setOnline switches the shadowed network, and pumpUntil advances the main looper while background
 * threads run. The Compose helpers find text or fields and report what the screen shows on
 * failure. TestLink is a MockWebServer answering the app's mobile endpoints from volatile fields
 * that a test may change mid-test, and it records every path and measurement batch. Tests call
 * freshApp first, then open a TestLink and log in through loginOn or the repositories.
 */
package mu.controlautomation.cadigit.mobile

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import java.io.Closeable
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import mu.controlautomation.cadigit.mobile.data.session.sessionDataStore
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The test's CadigitApp with no session. WorkManager and the session DataStore are process-wide
 * singletons that would otherwise carry the previous test's Application and data.
 */
fun freshApp(): CadigitApp {
    val app = ApplicationProvider.getApplicationContext<CadigitApp>()
    // Clears WorkManager's static default instance by reflection, so the next use builds one for
    // this test's Application rather than the previous test's.
    WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
    WorkManagerImpl.setDelegate(null)
    // Empties the session DataStore before the test starts, so no login, session flag or cached
    // state carries over.
    runBlocking { app.sessionDataStore.edit { it.clear() } }
    setOnline(app, true)
    return app
}

fun setOnline(context: Context, online: Boolean) {
    val connectivity = checkNotNull(context.getSystemService(ConnectivityManager::class.java))
    // Offline is modelled as an active network whose capabilities lack INTERNET, not as a missing
    // network.
    val capabilities = ShadowNetworkCapabilities.newInstance()
    if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
}

/** Lets the app's clock and threads run until [done] holds, at most [seconds] of app time. */
fun pumpUntil(seconds: Int = 30, compose: ComposeTestRule? = null, done: () -> Boolean) {
    // Each round idles the main looper by 100 ms, so seconds counts looper time. The default 30
    // gives 300 rounds and about 4.5 s of real sleep, which lets worker and IO threads make
    // progress.
    repeat(seconds * 10) {
        if (done()) return
        Thread.sleep(15)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        compose?.waitForIdle()
    }
    // done is checked once more after the last round. If it still fails, check throws
    // IllegalStateException naming the limit.
    check(done()) { "not reached in $seconds s" }
}

fun ComposeTestRule.shows(text: String): Boolean =
    onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.waitForText(text: String) {
    // On timeout the failure is rethrown as an AssertionError listing every text under every root.
    // Passing false means no root at all gives an empty list, not a further error.
    runCatching { pumpUntil(compose = this) { shows(text) } }.onFailure {
        val screen = onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(false)
            .flatMap { root -> root.texts() }
        throw AssertionError("\"$text\" not shown; the screen shows $screen")
    }
}

/**
 * Gathers a node's own text values first, then its children's, depth first.
 */
private fun SemanticsNode.texts(): List<String> =
    config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + children.flatMap { it.texts() }

/**
 * Matches a node that accepts text input and has label among its texts.
 */
fun ComposeTestRule.field(label: String): SemanticsNodeInteraction = onNode(hasSetTextAction() and hasText(label))

/** A CADIGIT Link answered by MockWebServer; the test sets its measures and its answers. */
class TestLink : Closeable {
    private val server = MockWebServer()
    // The dispatcher writes these from MockWebServer's threads while the test reads them, hence
    // the copy-on-write lists and volatile fields.
    val paths = CopyOnWriteArrayList<String>()
    // Each pair holds the X-Api-Key header and the parsed items of one POST to measurements. It is
    // recorded before any cut or error status, so failed sends appear too.
    val sent = CopyOnWriteArrayList<Pair<String?, JsonArray>>()

    @Volatile var measures = MEASURES
    /** When set, the answer to ping and measures in place of the usual ones. */
    @Volatile var sessionAnswer: MockResponse? = null
    // Login answer whose user id 7 tests read back as the session's operatorId; update_available
    // true yields an update notice.
    @Volatile var login = MockResponse().setBody(
        """{"access_token":"tok-1","user":{"id":7,"username":"operateur"},
           "mobile_app":{"version":"0.6.0","download_url":"https://example.test/app.apk","update_available":true}}""",
    )
    @Volatile var sendStatus = 200
    /** Sends under this API key lose their connection. */
    @Volatile var cutKey: String? = null

    /** JSON result for the item at index, or null to leave it unanswered. */
    @Volatile var result: (Int, JsonObject) -> String? = { index, _ -> """{"index":$index,"status":"stored"}""" }

    val url: String get() = server.url("/").toString()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                paths += request.path.orEmpty()
                return when (request.path) {
                    "/api/mobile/login" -> login
                    "/api/mobile/ping" -> sessionAnswer ?: MockResponse().setBody("""{"status":"ok"}""")
                    "/api/mobile/logout" -> MockResponse().setBody("""{"status":"ok"}""")
                    "/api/mobile/measures" -> sessionAnswer ?: MockResponse().setBody(measures)
                    "/api/measurements" -> {
                        val items = Json.parseToJsonElement(request.body.readUtf8()).jsonArray
                        sent += request.getHeader("X-Api-Key") to items
                        // A request under cutKey is read in full, then its socket is dropped with
                        // no answer.
                        if (request.getHeader("X-Api-Key") == cutKey) return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                        if (sendStatus != 200) return MockResponse().setResponseCode(sendStatus)
                        // Items for which result gives null are left out, so the app receives
                        // fewer results than the items it sent.
                        val results = items.mapIndexedNotNull { i, item -> result(i, item.jsonObject) }
                        MockResponse().setBody("""{"results":[${results.joinToString(",")}]}""")
                    }
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start()
    }

    // After shutdown the port refuses connections, which tests use to produce the
    // connection-refused messages.
    override fun close() = server.shutdown()

    companion object {
        // Three measures: two carry keys k1 and k2, and the third has a blank apiKey. A refresh
        // therefore stores two and counts one without key.
        const val MEASURES = """[
            {"id":1,"sensorCode":"TEMP","label":"Température four","group":"Cuisine","unit":"°C","type":"RANGE","min":-20,"max":250,"decimals":1,"apiKey":"k1"},
            {"id":2,"sensorCode":"NOTE","label":"Note de ronde","type":"FREE_TEXT","apiKey":"k2"},
            {"id":3,"sensorCode":"PH","label":"pH","type":"FREE_NUMBER","apiKey":" "}
        ]"""
    }
}

/** Logs [app] in on [link] and caches its measures. */
fun loginOn(app: CadigitApp, link: TestLink) = runBlocking {
    // The results of login and refresh are ignored; tests that check them call the repositories
    // directly.
    app.container.authRepository.login(link.url, "operateur", "pw")
    app.container.measureRepository.refresh()
}
