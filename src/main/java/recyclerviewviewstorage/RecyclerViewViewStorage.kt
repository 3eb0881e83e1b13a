package recyclerviewviewstorage

/**
 * Keeps one AdContainer per adapter position, so a row's view (and a loaded ad) survives holder
 * recycling. Used from the main thread only.
 */
class RecyclerViewViewStorage {

    private val views = HashMap<Int, AdContainer>()

    /** A view stored before at this position is destroyed. */
    fun store(position: Int, view: AdContainer) {
        val previous = views.put(position, view)
        if (previous != null && previous !== view) {
            previous.destroy()
        }
    }

    operator fun get(position: Int): AdContainer? = views[position]

    /**
     * Takes back a view a detached row held. A view that is no longer stored at that position
     * belongs to replaced content and is destroyed; a stored one is paused until it is shown again.
     */
    fun putBack(position: Int, view: AdContainer) {
        if (views[position] === view) {
            view.pause()
        } else {
            view.destroy()
        }
    }

    /** Destroys and forgets every view, for new content. */
    fun clear() {
        views.values.forEach { it.destroy() }
        views.clear()
    }

    /** Destroys and forgets every view when the list goes away. */
    fun release() {
        clear()
    }

    /** Asks every view to load again where it shows nothing. */
    fun refresh() {
        views.values.forEach { it.refresh() }
    }

    /** Pauses every view, when the screen goes away. */
    fun pause() {
        views.values.forEach { it.pause() }
    }

    /** Resumes every view, when the screen comes back. */
    fun reload() {
        views.values.forEach { it.resume() }
    }
}
