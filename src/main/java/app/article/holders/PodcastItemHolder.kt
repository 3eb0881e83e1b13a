package app.article.holders

import android.view.View
import app.content.items.ContentInterface
import app.content.items.DeferredPodcastEpisodeContentItem
import app.databinding.PodcastItemBinding
import app.image.loadImage
import app.util.coroutineScope
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.android.R
import dk.jp.android.entities.audio.jppolAudio.clip.JPPolAudioClip
import dk.jp.common.JPLog
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.async
import androidx.lifecycle.lifecycleScope
import dk.jp.android.entities.capi.menu.SectionsItem
import dk.jp.android.features.articleList.downloadProgram
import dk.jp.android.features.articleList.loadProgramAndOpen
import kotlinx.coroutines.withContext

/**
 * One podcast episode embedded in an article: its image and title once downloaded; a tap opens
 * its program (downloaded and stored first, as the episode list reads it from the database). A
 * failed download turns the item into a retry button.
 */
open class PodcastItemHolder(view: View) : ArticleContentHolder(view) {

    private val binding = PodcastItemBinding.bind(itemView)

    /** The playback state the article screen last reported, or null when none. */
    private var playbackState: Int? = null

    override fun bindContent(content: ContentInterface) {
        val item = content as DeferredPodcastEpisodeContentItem
        loadEpisode(item.episodeCreator, item.failureCallback)
    }

    /** Marks the item while the article screen reports a playback state. */
    fun updatePosition(state: Int?) {
        playbackState = state
        itemView.isActivated = state != null
    }

    private fun loadEpisode(episode: Deferred<JPPolAudioClip?>, retry: () -> Deferred<JPPolAudioClip?>) {
        coroutineScope.launch(Dispatchers.Main) {
            binding.progress.visibility = View.VISIBLE
            val clip = try {
                withContext(Dispatchers.Default) { episode.await() }
            } catch (e: Exception) {
                JPLog.logCrash(Firebase.crashlytics, TAG, e.fillInStackTrace())
                null
            }
            binding.progress.visibility = View.GONE
            if (clip == null) {
                binding.ivEpisodeImage.setImageResource(R.drawable.ic_logo_simple)
                binding.tvTitle.text = itemView.context.getString(R.string.retry_button)
                itemView.setOnClickListener { loadEpisode(retry(), retry) }
            } else {
                binding.ivEpisodeImage.loadImage(clip.imageUrl)
                binding.tvTitle.text = clip.title
                itemView.setOnClickListener { onEpisodeSelected(clip) }
            }
        }
    }

    protected open fun onEpisodeSelected(clip: JPPolAudioClip) {
        val activity = getHostActivity() ?: return
        val url = activity.audioUrlProvider.getProgramUrl(clip.programSlug.orEmpty()) ?: return
        // The program is stored in the database, off the main thread
        activity.lifecycleScope.launch(Dispatchers.IO) {
            async { null.downloadProgram(url) }.loadProgramAndOpen(activity, SectionsItem(title = clip.programTitle))
        }
    }

    companion object {
        private val TAG = PodcastItemHolder::class.java.simpleName
    }
}
