package mu.controlautomation.cadigit.mobile.data.session

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

// Préférences de session.
internal val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "session")
