/*
 * Stores playback sessions and uploads them for analytics. Collectors started in init copy the API
 * key, client info and environment from storage into fields, and the environment also builds the
 * uploader and the logger. initialize persists those values, then repairs an open session, marks
 * and prunes sessions, and sends the marked ones. A failing coroutine does not cancel its siblings
 * because the scope uses a SupervisorJob.
 */
package app.session

import android.content.Context
import android.os.Build
import app.analytics2.AnalyticsPrefs
import app.analytics2.PlaybackStore
import app.analytics2.SessionUploader
import app.model.ClientInfo
import app.model.DeviceInfo
import logging.Logger
import app.model.Environment
import core.SendResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

class SessionManager(context: Context) {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  /**
   * Replaced once an environment is collected, and the flag is true only for Environment.TEST.
   */
  private var logger = Logger.create(false)
  private val sessionRepository = PlaybackStore.create(context)
  /**
   * Set only by the environment collector, so flushSessions checks it before use.
   */
  private lateinit var analyticsRepository: SessionUploader
  private val localStorage = AnalyticsPrefs.create(context)

  private lateinit var apiKey: String
  private var clientInfo: ClientInfo? = null
  private val deviceInfo = DeviceInfo("Android", Build.VERSION.RELEASE, Build.MODEL)

  private val lock = Any()

  suspend fun deleteEmptySessions() {
    logger.debug("deleteEmptySessions")

    sessionRepository.pruneEmptySessions()
  }

  suspend fun endAllSessions() {
    logger.debug("endAllSessions")

    sessionRepository.markAllSessions()
  }

  suspend fun endIncompleteSessions() {
    val sessions = sessionRepository.getSessions() ?: return

    // Only the first session with an open event is repaired.
    val session = sessions.firstOrNull { sess -> sess.events.any { it.isOpen } } ?: return
    // If no playback time is stored, the session is left unchanged.
    val time = sessionRepository.playbackTimeFlow.first() ?: return
    val activeEntry = session.events.first { it.isOpen }
    // Milliseconds become fractional seconds, so 90500 gives 90.5.
    val updatedEntry = activeEntry.copy(time = time.timestamp, seconds = time.durationMillis / 1000.0)
    // The entry is replaced by id, and the updated one moves to the end of the list.
    val updatedSession = session.copy(events = session.events.filterNot { it.id == updatedEntry.id } + updatedEntry)

    sessionRepository.savePlaybackSession(updatedSession)

    logger.debug("Ended incomplete session: $session")
    logger.debug("New completed session: $updatedSession")
  }

  suspend fun flushSessions() {
    // The API key and the environment arrive asynchronously from storage, so this returns until
    // both have been collected.
    if (!::apiKey.isInitialized || !::analyticsRepository.isInitialized) return

    logger.debug("flushSessions")

    val sessions = sessionRepository.getSessions() ?: return

    // ifEmpty returns from the function when no session is marked.
    val sessionsToFlush = sessions.filter { it.marked }.ifEmpty { return }

    logger.debug("Sessions to flush: " + sessionsToFlush.joinToString("\n") { it.id })

    val status = analyticsRepository.sendSessions(sessionsToFlush, apiKey)

    when (status) {
      // Sessions are removed only on Success, and any other result keeps them stored.
      SendResult.Success -> sessionRepository.removeSessions(sessionsToFlush.map { it.id })
      else -> logger.error("API Error: $status")
    }
  }

  fun initialize(
    apiKey: String,
    clientInfo: ClientInfo,
    environment: Environment,
  ) {
    // The steps run in sequence in one coroutine, and flushing comes last so it sees the sessions
    // marked by endAllSessions.
    scope.launch {
      localStorage.setApiKey(apiKey)
      sessionRepository.saveClientInfo(clientInfo)
      sessionRepository.saveEnvironment(environment)

      endIncompleteSessions()
      endAllSessions()
      deleteEmptySessions()
      flushSessions()
    }
  }

  init {
    scope.launch {
      localStorage
        .apiKeyState
        .filterNotNull()
        .distinctUntilChanged()
        .collect { key ->
          apiKey = key
        }
    }

    scope.launch {
      sessionRepository
        .clientInfoFlow
        .filterNotNull()
        .distinctUntilChanged()
        .collect {
          clientInfo = it
        }
    }

    scope.launch {
      sessionRepository
        .environmentFlow
        .filterNotNull()
        .distinctUntilChanged()
        .collect {
          // A new uploader is built for each distinct environment.
          analyticsRepository = SessionUploader(it)
          logger = Logger.create(it == Environment.TEST)
          logger.debug("Init AnalyticsManager")
        }
    }
  }
}
