/*
 * Suspend function object that, when invoked, stores the given menu, even null, as the
 * repository's parsed menu cache.
 */
package app.sync

import dk.jp.android.entities.capi.menu.Menu
import kotlinx.coroutines.CoroutineScope

class MenuSyncCoroutine(
	private val repository: MedWatchRepository,
	private val menu: Menu?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repository.parsedMenuCache = menu
    }
}
