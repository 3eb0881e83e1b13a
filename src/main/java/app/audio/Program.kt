package app.audio

/**
 * A podcast program on the audio API, named by the slug its URLs use.
 */
data class Program(val slug: String)
