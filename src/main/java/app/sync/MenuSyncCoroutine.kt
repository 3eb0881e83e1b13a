package app.sync

import app.sync.MedWatchRepository as ContentRepository
import dk.jp.android.entities.capi.menu.Menu
import kotlinx.coroutines.CoroutineScope

/**
 * Sets the menu given at construction, inside whatever scope launches it.
 */
class MenuSyncCoroutine(
	private val repository: ContentRepository,
	private val menu: Menu?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repository.parsedMenuCache = menu
    }
}
