package mu.controlautomation.cadigit.mobile.data.session

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * DataStore allows one active instance per file, so the delegate stays at top level and is not
 * created per call.
 */
val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "session")

/** Persisted session + last-login defaults (server URL, login). */
class SessionStore(context: Context) {

    private val dataStore: DataStore<Preferences> = context.applicationContext.sessionDataStore

    // Read errors fall back to empty preferences; anything else is rethrown.
    private val preferences: Flow<Preferences> = dataStore.data
        .catch { e -> if (e is IOException) emit(emptyPreferences()) else throw e }

    val session: Flow<Session?> = preferences
        .map { p ->
            val token = p[Keys.TOKEN] ?: return@map null
            val operatorId = p[Keys.OPERATOR_ID] ?: return@map null
            // A session saved without login_at counts as signed out.
            val loginAt = p[Keys.LOGIN_AT] ?: return@map null
            Session(
                serverUrl = p[Keys.SERVER_URL].orEmpty(),
                login = p[Keys.LOGIN].orEmpty(),
                token = token,
                operatorId = operatorId,
                operatorName = p[Keys.OPERATOR_NAME].orEmpty(),
                expired = p[Keys.EXPIRED] ?: false,
                loginAt = loginAt,
            )
        }

    /**
     * Pending update notice — `null` when no newer release is known, or when
     * the operator dismissed the banner for this release.
     */
    val updateNotice: Flow<UpdateNotice?> = preferences
        .map { p ->
            val version = p[Keys.UPDATE_VERSION] ?: return@map null
            val url = p[Keys.UPDATE_URL] ?: return@map null
            // Dismissal only hides the notice. Version and URL stay stored.
            if (p[Keys.UPDATE_DISMISSED] == true) null else UpdateNotice(version, url)
        }

    /** Pre-filled values for the login screen (the last successful login). */
    val loginDefaults: Flow<LoginDefaults> = preferences
        .map { p -> LoginDefaults(p[Keys.SERVER_URL], p[Keys.LOGIN]) }

    suspend fun current(): Session? = session.first()

    suspend fun save(serverUrl: String, login: String, token: String, operatorId: String, operatorName: String) {
        dataStore.edit {
            it[Keys.SERVER_URL] = serverUrl
            it[Keys.LOGIN] = login
            it[Keys.TOKEN] = token
            it[Keys.OPERATOR_ID] = operatorId
            it[Keys.OPERATOR_NAME] = operatorName
            it[Keys.EXPIRED] = false
            it[Keys.LOGIN_AT] = System.currentTimeMillis()
            // A fresh login shows the update notice again.
            it.remove(Keys.UPDATE_DISMISSED)
        }
    }

    /** Store (or clear) the pending update notice. */
    suspend fun setUpdate(version: String?, downloadUrl: String?, available: Boolean) {
        dataStore.edit {
            if (available && !version.isNullOrBlank() && !downloadUrl.isNullOrBlank()) {
                // Dismissal resets only when the version changes. Re-sending the same version
                // keeps a dismissed banner hidden.
                if (it[Keys.UPDATE_VERSION] != version) it.remove(Keys.UPDATE_DISMISSED)
                it[Keys.UPDATE_VERSION] = version
                it[Keys.UPDATE_URL] = downloadUrl
            } else {
                // If the update is unavailable or the version or URL is null or blank, all three
                // update keys are dropped.
                it.remove(Keys.UPDATE_VERSION)
                it.remove(Keys.UPDATE_URL)
                it.remove(Keys.UPDATE_DISMISSED)
            }
        }
    }

    /** The operator dismissed the banner — hide it until the next release. */
    suspend fun dismissUpdate() {
        dataStore.edit { it[Keys.UPDATE_DISMISSED] = true }
    }

    /** Marks the current session as expired. */
    suspend fun markExpired() {
        // The token stays, so session still emits a non-null Session with expired = true. Without
        // a stored session, this flag alone is ignored by session.
        dataStore.edit { it[Keys.EXPIRED] = true }
    }

    /**
     * Drops the session and stores [message], to be shown once on the
     * freshly cleared Login screen.
     */
    suspend fun closeByLink(message: String) {
        // The message is stored before the session goes, so the Login screen finds it, and only
        // while a session is stored, so a closure reported twice (ping and refresh) shows once.
        // clear() never touches CLOSED_BY_LINK.
        dataStore.edit { if (it[Keys.TOKEN] != null) it[Keys.CLOSED_BY_LINK] = message }
        clear()
    }

    /** One-shot read (null when nothing pending); clears the message afterwards. */
    suspend fun consumeClosedByLink(): String? {
        var message: String? = null
        // The read and the remove happen in one edit transaction, so each stored message is
        // returned at most once.
        dataStore.edit {
            message = it[Keys.CLOSED_BY_LINK]
            it.remove(Keys.CLOSED_BY_LINK)
        }
        return message
    }

    suspend fun clear() {
        dataStore.edit {
            it.remove(Keys.TOKEN)
            it.remove(Keys.OPERATOR_ID)
            it.remove(Keys.OPERATOR_NAME)
            it.remove(Keys.EXPIRED)
            it.remove(Keys.LOGIN_AT)
            // Server URL + login are kept to pre-fill the login form.
        }
    }

    // session maps a missing URL to "", so here a blank URL is also returned as null.
    suspend fun serverUrl(): String? = preferences.first()[Keys.SERVER_URL]?.takeIf { it.isNotBlank() }

    // These strings are the on-disk key names. Renaming one drops the value already stored under
    // it.
    private object Keys {
        val SERVER_URL = stringPreferencesKey("server_url")
        val LOGIN = stringPreferencesKey("login")
        val TOKEN = stringPreferencesKey("token")
        val OPERATOR_ID = stringPreferencesKey("operator_id")
        val OPERATOR_NAME = stringPreferencesKey("operator_name")
        val EXPIRED = booleanPreferencesKey("expired")
        val LOGIN_AT = longPreferencesKey("login_at")
        val CLOSED_BY_LINK = stringPreferencesKey("closed_by_link_message")
        val UPDATE_VERSION = stringPreferencesKey("update_version")
        val UPDATE_URL = stringPreferencesKey("update_url")
        val UPDATE_DISMISSED = booleanPreferencesKey("update_dismissed")
    }
}
