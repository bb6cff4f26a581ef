package mu.controlautomation.cadigit.mobile

import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import mu.controlautomation.cadigit.mobile.ui.AppNavHost
import mu.controlautomation.cadigit.mobile.ui.login.LoginScreen
import mu.controlautomation.cadigit.mobile.ui.theme.CadigitTheme

class MainActivity : ComponentActivity() {

    private val viewModel: MainViewModel by viewModels { MainViewModel.Factory }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        closeWhenIdle()
        pingWhileOpen()
        // Barra de estado transparente con iconos claros.
        enableEdgeToEdge(statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT))
        setContent {
            CadigitTheme {
                when (viewModel.state.collectAsStateWithLifecycle().value) {
                    AppState.Loading -> Surface(Modifier.fillMaxSize()) {} // splash silencioso
                    AppState.LoggedOut -> LoginScreen()
                    AppState.LoggedIn -> AppNavHost()
                }
            }
        }
    }

    /**
     * Set when the activity object is created, so the idle countdown runs from construction until
     * the first touch or resume.
     */
    private var lastInteraction = SystemClock.elapsedRealtime()

    /** Cualquier toque del usuario reinicia el contador de inactividad. */
    override fun onUserInteraction() {
        super.onUserInteraction()
        lastInteraction = SystemClock.elapsedRealtime()
    }

    override fun onResume() {
        super.onResume()
        // Resetting here keeps time spent in the background from counting against the limit once
        // the user comes back.
        lastInteraction = SystemClock.elapsedRealtime()
    }

    /**
     * Sin actividad del usuario durante [IDLE_TIMEOUT_MS] o más se cierra la app entera
     * (no sólo la pantalla).
     */
    private fun closeWhenIdle() {
        lifecycleScope.launch {
            // Checked only every IDLE_CHECK_MS, so the app closes between 5:00 and 5:15 after the
            // last touch. This loop lives in lifecycleScope, so it keeps running while the app is
            // in the background.
            while (SystemClock.elapsedRealtime() - lastInteraction < IDLE_TIMEOUT_MS) {
                delay(IDLE_CHECK_MS)
            }
            // Cierra la actividad y quita la tarea de recientes.
            finishAndRemoveTask()
        }
    }

    /** Mientras la app está en primer plano, hace ping al servidor periódicamente. */
    private fun pingWhileOpen() {
        val authRepository = (application as CadigitApp).container.authRepository
        lifecycleScope.launch {
            // The loop is cancelled on stop and restarted on start, so a ping goes out right away
            // each time the app returns to the foreground.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    authRepository.ping()
                    delay(PING_INTERVAL_MS)
                }
            }
        }
    }

    private companion object {
        /** Tiempo sin tocar la pantalla antes de cerrar la app. */
        const val IDLE_TIMEOUT_MS = 5L * 60L * 1000L
        /** Cada cuánto se comprueba el límite. */
        const val IDLE_CHECK_MS = 15L * 1000L
        /** Cada cuánto se pinguea mientras la app está abierta. */
        const val PING_INTERVAL_MS = 90L * 1000L
    }
}
