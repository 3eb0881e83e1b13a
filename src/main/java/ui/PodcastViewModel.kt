/*
 * Loads a stored audio program by id and publishes its episodes as content items through a
 * StateFlow. loadProgram reads and decodes the program on the IO dispatcher and logs any failure
 * as a crash, leaving the program null. It emits the episode list from viewModelScope only when a
 * program was decoded, so a failed load leaves the previous list in episodesFlow.
 */
package ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dagger.hilt.android.lifecycle.HiltViewModel
import dk.jp.android.entities.audio.jppolAudio.program.JPPolAudioProgram
import dk.jp.android.features.roomStorage.JPRoomDatabase
import dk.jp.common.JPLog
import app.content.items.DeferredPodcastEpisodeContentItem
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.util.getViewModelName
import app.serialization.CacheHit
import app.serialization.SerializationInterface as CacheLookup
import javax.inject.Inject

@HiltViewModel
class PodcastViewModel @Inject constructor(
    private val database: JPRoomDatabase,
    private val serializer : CacheLookup,
) : ViewModel() {

    private val _episodes: MutableStateFlow<List<DeferredPodcastEpisodeContentItem>> = MutableStateFlow(value = listOf())
    /**
     * Read-only view of _episodes, which starts as an empty list.
     */
    val episodesFlow: StateFlow<List<DeferredPodcastEpisodeContentItem>> get() = _episodes

    /**
     * Suspends until the database read and decode finish, but the emit runs in a separate
     * coroutine, so the flow may not hold the new list yet when this returns.
     */
    suspend fun loadProgram(id : String){
        val program : JPPolAudioProgram? = try{
            withContext(Dispatchers.IO) {
                // When no row exists for the id, the program is null and nothing is logged.
                val entity = database.programDao().getProgram(id)
                var result : JPPolAudioProgram? = null
                if (entity != null) {
                    val programJson : String? = entity.json
                    // only a JSON backed lookup can decode the stored program
                    if (serializer !is CacheHit) {
                        // This throw is caught by the outer catch, so the load ends with a crash
                        // report and a null program.
                        throw IllegalArgumentException().fillInStackTrace()
                    }
                    val json = serializer.json
                    // Null or blank JSON skips decoding and leaves result null.
                    if (!programJson.isNullOrBlank()) {
                        try {
                            result = json.decodeFromString<JPPolAudioProgram>(programJson)
                        }catch(e : Exception){
                            // Decode errors are logged here with no crashlytics instance or tag
                            // and do not reach the outer catch; result stays null.
                            JPLog.logCrash(crashlytics = null, tag = null, throwable = e, message = "")
                        }
                    }
                }
                result
            }
        }catch(e : Exception) {
            JPLog.logCrash(
                    crashlytics = Firebase.crashlytics,
                    tag = getViewModelName(),
                    throwable = e.fillInStackTrace(),
                    message = ""
                )
            null
        }
        program?.let{
            // Each clip is wrapped in an already completed deferred, and the lambda returns a new
            // completed deferred holding the same clip, so neither one waits.
            it.podcastEpisodes.map{ clip ->
                DeferredPodcastEpisodeContentItem(
                    CompletableDeferred(clip)
                ){
                    CompletableDeferred(clip)
                }
            }
        }?.let {
            // A program with no episodes still emits an empty list, which replaces the list shown
            // before.
            viewModelScope.launch(Dispatchers.Default) {
                _episodes.emit(value = it)
            }
        }
    }
}
