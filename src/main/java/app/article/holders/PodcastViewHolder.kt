/*
 * Awaits a deferred podcast program and, once it is stored as JSON in the Room database under its
 * slug, shows its image and title and opens it on click. When the program comes back null, the row
 * shows a logo and a retry label instead. Tapping it asks the retry function for a fresh Deferred
 * and runs the same path again. Waiting happens on the Default dispatcher, storing on IO and all
 * view changes on Main, all inside coroutineScope. Content of any other type is only logged.
 */
package app.article.holders

import android.view.View
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import app.serialization.CacheHit
import app.content.items.ContentInterface
import app.content.items.DeferredPodcastListContentItem
import dk.jp.android.features.roomStorage.JPRoomDatabase
import app.database.entity.ProgramRecord
import app.databinding.ItemPodcastBinding
import app.image.loadImage
import app.util.AppServices
import app.util.coroutineScope
import dk.jp.android.R
import dk.jp.android.entities.audio.jppolAudio.program.JPPolAudioProgram
import dk.jp.common.JPLog
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString

class PodcastViewHolder constructor(view: View) : ArticleContentHolder(view) {
    private val binding = ItemPodcastBinding.bind(itemView)

    override fun bindContent(content: ContentInterface) {
        when(content) {
            is DeferredPodcastListContentItem -> loadProgram(content.podcastList, content.failureCallback)
            else -> JPLog.logDebug(TAG, "Unknown content type: ${content::class.java.simpleName}")
        }
    }

    /**
     * The view is filled in only after the program has been stored. If the service lookup,
     * encoding or insert fails, the progress indicator stays as it was and no click listener is
     * set.
     */
    private fun bindProgram(program: JPPolAudioProgram) {

        coroutineScope.launch(Dispatchers.Main) {

            // Non-null only when the program was stored successfully.
            val stored = withContext(Dispatchers.IO) {
                try {
                    // Perform long running operation in background.
                    val applicationContext =  itemView.context.applicationContext

                    val appServices = AppServices(applicationContext)

                    // If the service is not a CacheHit, the thrown exception is caught by the
                    // outer catch below, so stored becomes null.
                    val cacheHit: CacheHit = appServices.service as? CacheHit ?: throw java.lang.IllegalArgumentException().fillInStackTrace()

                    // run makes encodeToString use cacheHit.json, so the program is serialized
                    // with that Json configuration. An encoding failure is logged and gives null
                    // instead of propagating.
                    val json = cacheHit.json.run {
                        try {
                            encodeToString(program)
                        } catch (e: Exception) {
                            JPLog.logCrash(null, null, e, "")
                            null
                        }
                    }

                    if(json != null) {
                        val record = ProgramRecord(program.programSlug, json)
                        val programDatabase =
                            JPRoomDatabase.getInstance(itemView.context.applicationContext)
                        programDatabase.programDao().insert(record)
                        // Unit marks success. Null from either branch tells the caller to skip the
                        // view update.
                        Unit
                    } else {
                        null
                    }

                } catch (e: Exception) {
                    JPLog.logCrash(Firebase.crashlytics, TAG, e.fillInStackTrace(), "")
                    null
                }
            }

            if (stored != null) {
                // Main dispatcher.
                withContext(Dispatchers.Main) {

                    val label = program.title
                    val slug = program.programSlug

                    binding.ivPodcastImage.loadImage(program.imageUrl)
                    binding.progress.visibility = View.GONE
                    binding.tvLabel.text = label

                    // label and slug are captured once here, so the click opens the program bound
                    // in this call.
                    itemView.setOnClickListener {
                        getHostActivity()?.openProgram(label, slug)
                    }
                }
            }
        }
    }

    /**
     * retry builds a fresh Deferred for each retry, because a completed Deferred keeps returning the
     * same null result.
     */
    private fun loadProgram(podcastList: Deferred<JPPolAudioProgram?>, retry: () -> Deferred<JPPolAudioProgram?>) {
        coroutineScope.launch(Dispatchers.Default) {
            try {
                // The progress indicator is shown through a child coroutine on Main while this one
                // goes on on Default. The await below can therefore start before the indicator is
                // visible.
                launch(Dispatchers.Main) {
                    binding.progress.visibility = View.VISIBLE
                }

                // An exception thrown by await lands in the catch below, where it is only logged.
                val program = podcastList.await()
                if (program == null) {
                    launch(Dispatchers.Main) {
                        binding.ivPodcastImage.setImageResource(R.drawable.ic_logo_simple)
                        binding.progress.visibility = View.GONE
                        binding.tvLabel.text = itemView.context.getString(R.string.retry_button)
                        // retry is passed on again so that retry can be repeated any number of
                        // times.
                        itemView.setOnClickListener { loadProgram(retry.invoke(), retry) }
                    }

                } else {
                    // bindProgram launches its own coroutine, so this one ends without waiting for
                    // the storage step.
                    bindProgram(program)
                }

            } catch (e: Exception) {
                JPLog.logDebug(TAG, e.toString())
                JPLog.logCrash(Firebase.crashlytics, TAG, e.fillInStackTrace())
            }

        }
    }

    companion object {

        private val TAG = PodcastViewHolder::class.java.simpleName

        /**
         * Gives callers outside the class access to the private TAG.
         */
        fun getTag() : String {
            return TAG
        }
    }
}
