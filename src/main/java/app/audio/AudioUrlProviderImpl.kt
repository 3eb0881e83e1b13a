package app.audio

/**
 * The app's audio URL provider: the interface's URL building, with no programs of its own (the
 * podcast menu's programs come from the backend menu).
 */
class AudioUrlProviderImpl : AudioUrlProvider {
    override val programs: List<Program> = emptyList()

    /** The system property `audio.host` points the audio API elsewhere (a stand-in on this machine). */
    override val apiHost: String
        get() = System.getProperty("audio.host") ?: super.apiHost
}
