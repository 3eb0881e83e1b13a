/*
 * Waits for a downloaded program, stores its JSON in the activity's database keyed by program
 * slug, and opens it in the activity. A program is opened only after the insert succeeds; a null
 * program, a failed encode, a non-CacheHit lookup or a failed insert all lead to the loading error
 * dialog. Exceptions from awaiting or from opening are logged instead, and no dialog is shown for
 * them.
 */
package dk.jp.android.features.articleList

import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import app.database.entity.ProgramRecord
import dk.jp.android.entities.audio.jppolAudio.program.JPPolAudioProgram
import dk.jp.android.entities.capi.menu.SectionsItem
import dk.jp.common.JPLog
import app.article.holders.PodcastViewHolder
import kotlinx.coroutines.Deferred
import kotlinx.serialization.encodeToString
import app.util.getActivityName
import dk.jp.android.R
import app.serialization.CacheHit

/** Awaits the program, stores it in the database and opens it; shows an error dialog otherwise. */
internal suspend fun Deferred<JPPolAudioProgram?>.loadProgramAndOpen(
    activity: ArticleListActivity,
    sectionsItem: SectionsItem,
) {
    try {
        // opened is Unit only when the program was both cached and opened; a null program or any
        // failed caching step leaves it null, which triggers the dialog below.
        val opened = this
            .await()
            ?.let { jpPolAudioProgram ->
                val cached = try {
                    // Every failure from here through the insert makes cached null rather than
                    // escaping to the outer catch.
                    val cacheLookup = activity.cacheLookup
                    if (cacheLookup !is CacheHit) {
                        throw IllegalArgumentException().fillInStackTrace()
                    }
                    val serializer = cacheLookup.json
                    val jsonString = try {
                        serializer.encodeToString(jpPolAudioProgram)
                    } catch (exception: Exception) {
                        // Encoding errors are logged with no Crashlytics instance or tag and yield
                        // null, which skips the insert.
                        JPLog.logCrash(crashlytics = null, tag = null, exception, message = "")
                        null
                    }
                    if (jsonString != null) {
                        activity.database.programDao().insert(
                            ProgramRecord(jpPolAudioProgram.programSlug, jsonString)
                        )
                        Unit
                    } else {
                        null
                    }
                } catch (exception: Exception) {
                    JPLog.logCrash(
                        Firebase.crashlytics,
                        PodcastViewHolder.getTag(),
                        exception.fillInStackTrace(),
                        "",
                    )
                    null
                }

                if (cached != null) {
                    // The section's display title is used first; the program's own title is used
                    // only when that is null.
                    activity.openProgram(
                        title = sectionsItem.getDisplayTitle(activity) ?: jpPolAudioProgram.title,
                        slug = jpPolAudioProgram.programSlug,
                    )
                    Unit
                } else {
                    null
                }
            }

        if (opened == null) {
            activity.showLoadingErrorDialog(R.string.loading_no_internet)
        }
    } catch (exception: Exception) {
        JPLog.logWarning(getActivityName(activity), "$exception")

        Firebase.crashlytics
            .also {
                JPLog.logCrash(
                    crashlytics = it,
                    tag = getActivityName(activity),
                    throwable = exception.fillInStackTrace(),
                )
            }
    }
}
