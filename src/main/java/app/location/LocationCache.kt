package app.location

/** Keeps the user's location as an encoded string; null when nothing is stored. */
interface LocationCache {
    fun getInjectedLocation(): String?

    fun getLocation(): String?

    fun setLocation(location: String)
}
