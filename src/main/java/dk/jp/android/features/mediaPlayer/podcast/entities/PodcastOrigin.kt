package dk.jp.android.features.mediaPlayer.podcast.entities

/** The audio service a podcast menu entry's programs come from. */
enum class PodcastOrigin {
    /** The publisher's own audio API (programs listed by Omny playlist embeds). */
    JPPOL_AUDIO,
}
