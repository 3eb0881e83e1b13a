/*
 * Persists playback tracking data in one Preferences DataStore, keeping sessions, playback time
 * and client info as JSON strings under their own keys and the environment as its name. Reads go
 * through four small Flow wrappers whose Mapper re-maps every Preferences snapshot, turning a
 * missing or undecodable value into null rather than an error. Session writes are
 * read-modify-write inside dataStore.edit: the whole map under "playback_sessions" is decoded,
 * changed and encoded back, so each change rewrites all sessions. The key strings are repeated in
 * readers and writers and must match exactly.
 */
package app.analytics2

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import app.model.ClientInfo
import app.model.Environment
import app.model.PlaybackSession
import app.model.PlaybackTime
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Persistent preferences store for playback tracking data.
 * Holds sessions, playback time, client info, and environment.
 */
class PlaybackStore private constructor(context: Context) {

    /**
     * Each create call builds a new PlaybackStore, so every instance gets its own
     * getDataStore(context) lookup.
     */
    companion object Factory {
        fun create(context: Context): PlaybackStore = PlaybackStore(context)
    }

    /**
     * Every flow and write below goes through this single DataStore.
     */
    private val dataStore: DataStore<Preferences> = getDataStore(context)

    /**
     * Flow of all stored playback sessions, keyed by session id.
     */
    private val sessionsFlow: Flow<Map<String, PlaybackSession>?> = SessionsFlow(dataStore.data)
    /**
     * These three flows are public, while the sessions flow stays private and is read only through
     * getSessions.
     */
    val playbackTimeFlow: Flow<PlaybackTime?> = PlaybackTimeFlow(dataStore.data)
    val clientInfoFlow: Flow<ClientInfo?> = ClientInfoFlow(dataStore.data)
    val environmentFlow: Flow<Environment> = EnvironmentFlow(dataStore.data)

    /**
     * Maps preferences to the stored PlaybackSession map.
     */
    private class SessionsFlow(
        private val dataFlow: Flow<Preferences>
    ) : Flow<Map<String, PlaybackSession>?> {
        // Each collect subscribes to dataStore.data again, so the flow is cold: a collector gets
        // the current snapshot and then one mapped value per later change.
        override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Map<String, PlaybackSession>?>) {
            dataFlow.collect(Mapper(collector))
        }

        private class Mapper(
            private val collector: kotlinx.coroutines.flow.FlowCollector<Map<String, PlaybackSession>?>
        ) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
            override suspend fun emit(value: Preferences) {
                // Only the read and decode sit inside the try, so an exception thrown downstream
                // by collector.emit still propagates. A stored string that is not a valid JSON map
                // emits null, and the next valid write emits a map again because the upstream flow
                // keeps running.
                val sessions = try {
                    val jsonString = value[stringPreferencesKey("playback_sessions")]
                    jsonString?.let { Json.decodeFromString<Map<String, PlaybackSession>?>(it) }
                } catch (e: Exception) {
                    null
                }
                collector.emit(sessions)
            }
        }
    }

    /**
     * Maps preferences to the stored PlaybackTime.
     */
    private class PlaybackTimeFlow(
        private val dataFlow: Flow<Preferences>
    ) : Flow<PlaybackTime?> {
        override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<PlaybackTime?>) {
            dataFlow.collect(Mapper(collector))
        }

        private class Mapper(
            private val collector: kotlinx.coroutines.flow.FlowCollector<PlaybackTime?>
        ) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
            override suspend fun emit(value: Preferences) {
                // A missing "playback_time" key skips decoding and emits null, just as a corrupt
                // value does.
                val time = try {
                    val jsonString = value[stringPreferencesKey("playback_time")]
                    jsonString?.let { Json.decodeFromString<PlaybackTime?>(it) }
                } catch (e: Exception) {
                    null
                }
                collector.emit(time)
            }
        }
    }

    /**
     * Maps preferences to the stored ClientInfo.
     */
    private class ClientInfoFlow(
        private val dataFlow: Flow<Preferences>
    ) : Flow<ClientInfo?> {
        override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<ClientInfo?>) {
            dataFlow.collect(Mapper(collector))
        }

        private class Mapper(
            private val collector: kotlinx.coroutines.flow.FlowCollector<ClientInfo?>
        ) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
            override suspend fun emit(value: Preferences) {
                // This follows the same pattern as the other mappers: an absent or undecodable
                // "client_info" emits null.
                val clientInfo = try {
                    val jsonString = value[stringPreferencesKey("client_info")]
                    jsonString?.let { Json.decodeFromString<ClientInfo?>(it) }
                } catch (e: Exception) {
                    null
                }
                collector.emit(clientInfo)
            }
        }
    }

    /**
     * Maps preferences to the stored Environment.
     */
    private class EnvironmentFlow(
        private val dataFlow: Flow<Preferences>
    ) : Flow<Environment> {
        override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Environment>) {
            dataFlow.collect(Mapper(collector))
        }

        private class Mapper(
            private val collector: kotlinx.coroutines.flow.FlowCollector<Environment>
        ) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
            override suspend fun emit(value: Preferences) {
                // There is no try here. An absent key passes null to Environment.fromName, and
                // whatever that returns or throws reaches the collector.
                val environment = Environment.fromName(value[stringPreferencesKey("environment")])
                collector.emit(environment)
            }
        }
    }

    /**
     * Saves a playback session.
     */
    suspend fun savePlaybackSession(session: PlaybackSession) {
        // The edit block runs as one read-modify-write transaction, so decoding, changing and
        // encoding the map cannot interleave with another write to the same store.
        dataStore.edit { preferences ->
            val currentSessions = mutableMapOf<String, PlaybackSession>()
            // When the stored JSON cannot be decoded, the map starts empty, so the write below
            // replaces all earlier sessions with just this one.
            try {
                val jsonString = preferences[stringPreferencesKey("playback_sessions")]
                jsonString?.let {
                    val sessions = Json.decodeFromString<Map<String, PlaybackSession>>(it)
                    currentSessions.putAll(sessions)
                }
            } catch (e: Exception) {
                // Ignore parse errors, start fresh
            }

            // Sessions are keyed by id. If {a} is stored, saving id b gives {a, b}, while saving
            // id a again replaces the old a.
            currentSessions[session.id] = session

            // If encoding fails, preferences are left untouched, so the edit keeps the previous
            // JSON.
            try {
                val jsonString = Json.encodeToString<Map<String, PlaybackSession>>(currentSessions)
                preferences[stringPreferencesKey("playback_sessions")] = jsonString
            } catch (e: Exception) {
                // Keep the stored value when encoding fails
            }
        }
    }

    /**
     * Saves the last playback time, which closes a session's open entry at the next start.
     */
    suspend fun savePlaybackTime(time: PlaybackTime) {
        // There is no try here, so an exception from encodeToString leaves edit and reaches the
        // caller, and nothing is written.
        dataStore.edit { preferences ->
            preferences[stringPreferencesKey("playback_time")] = Json.encodeToString(time)
        }
    }

    /**
     * Saves client info.
     */
    suspend fun saveClientInfo(clientInfo: ClientInfo) {
        dataStore.edit { preferences ->
            try {
                val jsonString = Json.encodeToString(clientInfo)
                preferences[stringPreferencesKey("client_info")] = jsonString
            } catch (e: Exception) {
                // Keep the stored value when encoding fails
            }
        }
    }

    /**
     * Saves environment by its name.
     */
    suspend fun saveEnvironment(environment: Environment) {
        dataStore.edit { preferences ->
            try {
                // Only the name string is stored, and EnvironmentFlow turns it back into an
                // Environment through Environment.fromName.
                preferences[stringPreferencesKey("environment")] = environment.name
            } catch (e: Exception) {
                // Keep the stored value when writing fails
            }
        }
    }

    /**
     * Gets all playback sessions.
     */
    suspend fun getSessions(): Collection<PlaybackSession>? {
        // first takes one snapshot and stops collecting, so this reflects the store at call time
        // only.
        val sessions = sessionsFlow.first()
        // This returns null when the key is absent or unreadable, and an empty collection when an
        // empty map is stored.
        return sessions?.values
    }

    /**
     * Marks every stored session.
     */
    suspend fun markAllSessions() {
        dataStore.edit { preferences ->
            val sessions = mutableMapOf<String, PlaybackSession>()
            // Unreadable JSON leaves the map empty, and the empty map is then written back over
            // the stored value.
            try {
                val jsonString = preferences[stringPreferencesKey("playback_sessions")]
                jsonString?.let {
                    sessions.putAll(Json.decodeFromString<Map<String, PlaybackSession>>(it))
                }
            } catch (e: Exception) {
                // Unreadable data counts as no sessions
            }

            // This sets marked on the decoded objects themselves and rebuilds a map with the same
            // keys. For example, {a, b} is written back as {a, b} with both flagged true.
            val updated = sessions.map { (key, session) ->
                session.marked = true
                key to session
            }.toMap()

            try {
                val jsonString = Json.encodeToString<Map<String, PlaybackSession>>(updated)
                preferences[stringPreferencesKey("playback_sessions")] = jsonString
            } catch (e: Exception) {
                // Keep the stored value when encoding fails
            }
        }
    }

    /**
     * Removes specific sessions by key.
     */
    suspend fun removeSessions(keys: List<String>) {
        dataStore.edit { preferences ->
            val sessions = mutableMapOf<String, PlaybackSession>()
            // As in markAllSessions, unreadable JSON results in an empty map being written.
            try {
                val jsonString = preferences[stringPreferencesKey("playback_sessions")]
                jsonString?.let {
                    val existing = Json.decodeFromString<Map<String, PlaybackSession>>(it)
                    for (key in existing.keys) {
                        // keys is scanned linearly for each stored key, and keys that match no
                        // session are ignored. With a, b and c stored and keys [b, x], a and c
                        // remain.
                        if (key !in keys) {
                            // The !! holds because key was taken from existing.keys.
                            sessions[key] = existing[key]!!
                        }
                    }
                }
            } catch (e: Exception) {
                // Unreadable data counts as no sessions
            }

            try {
                val jsonString = Json.encodeToString<Map<String, PlaybackSession>>(sessions)
                preferences[stringPreferencesKey("playback_sessions")] = jsonString
            } catch (e: Exception) {
                // Keep the stored value when encoding fails
            }
        }
    }

    /**
     * Prunes sessions whose event collection is empty.
     */
    suspend fun pruneEmptySessions() {
        dataStore.edit { preferences ->
            val sessions = mutableMapOf<String, PlaybackSession>()
            try {
                val jsonString = preferences[stringPreferencesKey("playback_sessions")]
                jsonString?.let {
                    val existing = Json.decodeFromString<Map<String, PlaybackSession>>(it)
                    for ((key, session) in existing) {
                        // Only sessions with at least one event survive. With a holding two events
                        // and b holding none, only a is written back.
                        if (session.events.isNotEmpty()) {
                            sessions[key] = session
                        }
                    }
                }
            } catch (e: Exception) {
                // Unreadable data counts as no sessions
            }

            // The filtered map replaces the stored one entirely, and an encoding failure keeps the
            // old value.
            try {
                val jsonString = Json.encodeToString<Map<String, PlaybackSession>>(sessions)
                preferences[stringPreferencesKey("playback_sessions")] = jsonString
            } catch (e: Exception) {
                // Keep the stored value when encoding fails
            }
        }
    }
}
