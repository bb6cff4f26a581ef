/*
 * Watches the phone's default network as a flow of online and offline states, and turns network
 * exceptions into short French messages that name the server's host. The flow and describe both
 * read the same ConnectivityManager state through isOnline. As a result, an offline phone always
 * yields the offline message, whatever the exception.
 */
package mu.controlautomation.cadigit.mobile.data.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import mu.controlautomation.cadigit.mobile.data.remote.ServerUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** État du réseau du téléphone, et explication courte d'une erreur réseau. */
class NetworkMonitor(context: Context) {

    private val connectivity = context.applicationContext
        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /** true tant que le téléphone a un réseau avec accès à Internet. */
    val online: Flow<Boolean> = callbackFlow {
        // Every callback re-reads the active network instead of trusting its argument.
        // distinctUntilChanged then drops repeats, so onAvailable followed by
        // onCapabilitiesChanged, both online, emits a single true.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                trySend(isOnline())
            }

            override fun onLost(network: Network) {
                trySend(isOnline())
            }

            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                trySend(isOnline())
            }
        }
        // Emits the current state before registering, so a collector gets a value even if no
        // callback ever fires.
        trySend(isOnline())
        connectivity.registerDefaultNetworkCallback(callback)
        // Unregisters when the collector is cancelled; without this the callback would outlive the
        // flow.
        awaitClose { connectivity.unregisterNetworkCallback(callback) }
    }.distinctUntilChanged()

    fun isOnline(): Boolean {
        val network = connectivity.activeNetwork ?: return false
        return connectivity.getNetworkCapabilities(network)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    /** Cause d'une erreur réseau vers [url], sans ponctuation finale. */
    fun describe(e: IOException, url: String): String {
        if (!isOnline()) return OFFLINE
        // Only the host is named: a parsable address loses its scheme, port and path, while an
        // unparsable one is shown as typed.
        val host = ServerUrl.normalize(url).toHttpUrlOrNull()?.host ?: url
        return when (e) {
            is UnknownHostException -> "Serveur $host introuvable"
            is SocketTimeoutException -> "Le serveur $host ne répond pas"
            is ConnectException -> "Connexion refusée par $host"
            is SSLException -> "Connexion sécurisée impossible avec $host"
            else -> "Erreur réseau avec $host (${e.javaClass.simpleName})"
        }
    }

    private companion object {
        const val OFFLINE = "Téléphone hors réseau"
    }
}
