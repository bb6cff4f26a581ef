/*
 * Builds the app's shared dependencies once per container. One JSON configuration feeds the API
 * provider, and one database supplies the DAOs. The same session store, API provider and network
 * monitor are passed to every repository. The extension below reaches this container through the
 * application object so ViewModel factories can read it.
 */
package mu.controlautomation.cadigit.mobile

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import kotlinx.serialization.json.Json
import mu.controlautomation.cadigit.mobile.data.local.AppDatabase
import mu.controlautomation.cadigit.mobile.data.network.NetworkMonitor
import mu.controlautomation.cadigit.mobile.data.remote.CadigitLinkApiProvider
import mu.controlautomation.cadigit.mobile.data.repository.AuthRepository
import mu.controlautomation.cadigit.mobile.data.repository.MeasureRepository
import mu.controlautomation.cadigit.mobile.data.repository.ReadingRepository
import mu.controlautomation.cadigit.mobile.data.session.SessionStore
import mu.controlautomation.cadigit.mobile.sync.SyncScheduler

/**
 * Composición manual de las dependencias de la app. Se obtiene a través de [CadigitApp]
 * y la consumen las fábricas de ViewModel.
 */
class AppContainer(context: Context) {
    /**
     * Unknown fields in server JSON are ignored rather than failing decoding, and null values are
     * left out when encoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    private val database = AppDatabase.build(context)
    private val apiProvider = CadigitLinkApiProvider(json, BuildConfig.DEBUG)

    val sessionStore = SessionStore(context)
    val syncScheduler = SyncScheduler(context)
    val networkMonitor = NetworkMonitor(context)

    val measureRepository = MeasureRepository(
        dao = database.measureDao(),
        sessionStore = sessionStore,
        apiProvider = apiProvider,
        networkMonitor = networkMonitor,
    )

    /**
     * This takes measureRepository, so it must stay declared below it, because Kotlin initializes
     * properties in declaration order.
     */
    val authRepository = AuthRepository(
        sessionStore = sessionStore,
        apiProvider = apiProvider,
        networkMonitor = networkMonitor,
        measureRepository = measureRepository,
    )

    /**
     * Uses measureDao from the same database instance that backs measureRepository.
     */
    val readingRepository = ReadingRepository(
        dao = database.readingDao(),
        measureDao = database.measureDao(),
        sessionStore = sessionStore,
        apiProvider = apiProvider,
        networkMonitor = networkMonitor,
    )
}

/** Acceso al contenedor de dependencias desde cualquier creación de ViewModel. */
val CreationExtras.appContainer: AppContainer
    get() = (this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as CadigitApp).container
