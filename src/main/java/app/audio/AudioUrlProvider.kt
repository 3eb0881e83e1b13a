/*
 * Builds HttpUrls for an audio content API from program slugs and clip ids, given directly or
 * parsed out of Omny embed URLs. getPlaylistUrl and getClipUrl first pull the ids out with a
 * case-insensitive regex, then hand them to getProgramUrl or buildClipUrl, and getClipAccessUrl
 * adds an access segment to the clip URL. Each path returns null instead of a URL when an id is
 * blank or the embed URL does not match. The host depends on the build type, and apiHost defaults
 * to it but may be overridden by an implementation.
 */
package app.audio

import app.config.AppEnvironment
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dk.jp.android.BuildConfig
import dk.jp.common.JPLog
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

interface AudioUrlProvider {

    val apiHost: String
        get() = audioHost

    val programs: List<Program>

    fun getProgramUrl(programSlug: String): HttpUrl? {
        if (programSlug.isBlank()) return null
        return "https://$apiHost/v1/content/programs/$programSlug?includeClips=true&ascending=false".toHttpUrl()
    }

    fun getPlaylistUrl(url: String): HttpUrl? {
        val programSlug = parseOmnyPlaylistId(url) ?: return null
        return this.getProgramUrl(programSlug)
    }

    fun getClipUrl(url: String): HttpUrl? {
        val (programSlug, clipId) = parseOmnyClipIds(url) ?: return null
        return this.buildClipUrl(
            programSlug = programSlug,
            clipId = clipId,
        )
    }

    /** A clip's access answer (JPPolAudioAccessClip), which names its audio. */
    fun getClipAccessUrl(programSlug: String, clipId: String): HttpUrl? =
        buildClipUrl(programSlug, clipId)?.newBuilder()?.addPathSegment("access")?.build()

    /**
     * A getter, so the build type is checked on each access; debug and in-house builds share the
     * test host.
     */
    private val audioHost: String
        get() = when (AppEnvironment.fromBuildType(BuildConfig.BUILD_TYPE)) {
            AppEnvironment.DEBUG, AppEnvironment.INHOUSE -> "test-audio.newsapp.example"
            AppEnvironment.RELEASE -> "audio.newsapp.example"
        }

    private fun buildClipUrl(
        programSlug: String,
        clipId: String,
    ): HttpUrl? {
        if (programSlug.isBlank()) return null
        if (clipId.isBlank()) return null
        return "https://$apiHost/v1/content/programs/$programSlug/clips/$clipId".toHttpUrl()
    }

    private fun parseOmnyPlaylistId(url: String): String? {
        //Omny Embeds begin with the following string:
        //"https://omny.fm/shows/<<PROGRAM SLUG>>/playlists/podcast/embed?style=clean&h=144&desc=1&cover=0"
        //We are interested in the <<PROGRAM SLUG>>
        return try {
            val result = Regex("https://omny.fm/shows/([^/]*)/playlists/podcast/embed", RegexOption.IGNORE_CASE).find(url)
            result?.destructured?.component1()
        } catch (e: Exception) {
            // Any exception is reported to Crashlytics and turned into null, so callers only ever
            // see a missing URL.
            JPLog.logCrash(
                crashlytics = Firebase.crashlytics,
                tag = this.simpleClassName,
                throwable = e,
                message = "getOmnyStudioProgramFromId is failing for url: $url"
            )
            null
        }
    }

    /**
     * Returns a Pair(programSlug, clipId)
     *
     */
    private fun parseOmnyClipIds(url: String): Pair<String, String>? {
        //Omny Embeds begin with the following string:
        //https://omny.fm/shows/<<PROGRAM SLUG>>/<<CLIP ID>>/embed?style=cover&amp;autoplay=false&amp;sz=360x180
        //We are interested in the <<PROGRAM SLUG>> AND <<CLIP ID>>
        return try {
            // Exactly two segments must sit between shows and embed, so a playlist embed
            // (news/playlists/podcast/embed) does not match and yields null.
            val result = Regex("https://omny.fm/shows/([^/]*)/([^/]*)/embed", RegexOption.IGNORE_CASE).find(url)
            result?.destructured?.let { (programSlug, clipId) -> programSlug to clipId }
        } catch (e: Exception) {
            JPLog.logCrash(
                crashlytics = Firebase.crashlytics,
                tag = this.simpleClassName,
                throwable = e,
                message = "getOmnyStudioProgramAndClipFromId is failing for url: $url"
            )
            null
        }
    }

    /**
     * Uses the runtime class of the implementing object, so the Crashlytics tag names that class
     * rather than the interface.
     */
    private val simpleClassName: String
        get() = this::class.java.simpleName
}
