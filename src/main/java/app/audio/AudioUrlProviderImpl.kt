package app.audio

/**
 * The app's audio URL provider: the interface's URL building, with no programs of its own (the
 * podcast menu's programs come from the backend menu).
 */
class AudioUrlProviderImpl : AudioUrlProvider {
    override val programs: List<Program> = emptyList()
}
