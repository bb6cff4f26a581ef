/*
 * STAND-IN FOR THE PHONE (not part of the app). It starts the app under Robolectric the way
 * Android would: CadigitApp from the manifest, then the launcher intent of the package. It lets the
 * app's own loops run for a number of seconds, can type a login like an operator would, prints the
 * texts the screen shows and writes a PNG screenshot.
 *
 *   mvn -q test -Dtest=PhoneLauncher -Dphone.seconds=5 \
 *       [-Dphone.server=demo -Dphone.login=operateur -Dphone.password=secret] [-Dphone.screenshot=screen.png]
 *       [-Dphone.log=1 to print the app's log]
 */
package mu.controlautomation.cadigit.mobile.phone

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Runs the app under Robolectric as one JUnit test. start() marks the network as having Internet,
 * launches the package's launcher activity and lets time pass through runFor. It can then fill the
 * login fields found by their text and click connect. Finally it prints the semantics texts and
 * saves a PNG of the decor view.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhoneLauncher {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        if (System.getProperty("phone.log") != null) ShadowLog.stream = System.out
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The phone is on a network with Internet access.
        val connectivity = checkNotNull(context.getSystemService(ConnectivityManager::class.java))
        // Unlike a real phone, the active network always reports Internet here, whatever the
        // host's connection.
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, internet)
        val launch = checkNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
        ActivityScenario.launch<Activity>(launch).use { scenario ->
            val seconds = System.getProperty("phone.seconds", "5").toLong()
            runFor(seconds)
            val server = System.getProperty("phone.server")
            if (server != null) {
                type("Serveur CADIGIT Link", server)
                type("Identifiant", System.getProperty("phone.login", ""))
                type("Mot de passe", System.getProperty("phone.password", ""))
                compose.onNodeWithText("Se connecter").performClick()
                runFor(seconds)
            }
            println("---- screen ----")
            screenTexts(compose.onAllNodes(isRoot(), useUnmergedTree = true)).forEach(::println)
            println("----------------")
            val file = File(System.getProperty("phone.screenshot", "target/screen.png")).absoluteFile
            scenario.onActivity { activity -> screenshot(activity, file) }
            println("screenshot: $file")
        }
    }

    /** Real time passes for the app's threads while the main looper's clock follows. */
    private fun runFor(seconds: Long) {
        // The main looper's clock jumps in 100 ms steps after each real sleep instead of running
        // continuously, so 5 seconds gives 50 steps.
        repeat((seconds * 10).toInt()) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.waitForIdle()
        }
    }

    private fun type(field: String, text: String) {
        compose.onNode(hasSetTextAction() and hasText(field)).performTextReplacement(text)
    }

    private fun screenTexts(roots: SemanticsNodeInteractionCollection): List<String> {
        val lines = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            val config = node.config
            config.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text }
            config.getOrNull(SemanticsProperties.EditableText)?.let { lines += "[${it.text}]" }
            config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { lines += "($it)" }
            node.children.forEach(::walk)
        }
        roots.fetchSemanticsNodes(atLeastOneRootRequired = false).forEach(::walk)
        return lines
    }

    private fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        if (view.width == 0 || view.height == 0) return
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
