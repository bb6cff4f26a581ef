/*
 * Chooses between the built-in demo API and a Retrofit client for the typed address. All real
 * clients share one OkHttpClient, but each get call builds a fresh Retrofit instance.
 */
package mu.controlautomation.cadigit.mobile.data.remote

import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Donne l'API du serveur saisi : la démonstration intégrée pour « demo », sinon un client
 * Retrofit sur l'adresse normalisée (IllegalArgumentException si elle est invalide).
 */
class CadigitLinkApiProvider(private val json: Json, debug: Boolean) {

    /**
     * A connect attempt gives up after 15 s and a read after 30 s; both surface as
     * SocketTimeoutException.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .apply {
            // BASIC level logs only the request and response lines, not headers, so the
            // Authorization and X-Api-Key values are not logged.
            if (debug) addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
        }
        .build()

    fun get(serverUrl: String): CadigitLinkApi {
        if (ServerUrl.isDemo(serverUrl)) return FakeCadigitLinkApi
        return Retrofit.Builder()
            .baseUrl(ServerUrl.normalize(serverUrl))
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(CadigitLinkApi::class.java)
    }
}
