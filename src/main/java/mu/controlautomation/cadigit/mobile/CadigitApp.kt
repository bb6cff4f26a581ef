/*
 * Keeps one app container per process, created lazily on first access. It also gives WorkManager a
 * default configuration so that WorkManager initializes on demand.
 */
package mu.controlautomation.cadigit.mobile

import android.app.Application
import androidx.work.Configuration

/**
 * Application declared in the manifest: holds the [AppContainer] and gives WorkManager its
 * configuration, so WorkManager starts on demand instead of through a content provider.
 */
class CadigitApp : Application(), Configuration.Provider {

    /** Built on first use, once per process. */
    val container: AppContainer by lazy { AppContainer(this) }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
