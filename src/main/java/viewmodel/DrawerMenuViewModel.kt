package viewmodel

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.menu.MenuChangedListener
import app.sync.ArticleRepository2
import auth.AuthManager
import dagger.hilt.android.lifecycle.HiltViewModel
import dk.jp.android.entities.capi.menu.Menu
import dk.jp.android.entities.capi.menu.SectionsItem
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.jpauthmanager.entities.internal.UserAccessData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import javax.inject.Inject

/**
 * The drawer's sections, from the repository's menu and each menu it stores later, and the user's
 * access data for the header and the login entry.
 */
@HiltViewModel
class DrawerMenuViewModel @Inject constructor(
    private val authManager: AuthManager,
    dataRepository: ArticleRepository2,
) : ViewModel() {

    private val menu = MutableStateFlow<Menu?>(null)

    // The repository holds its listener weakly, so the view model keeps it alive.
    private val menuChangedListener = MenuChangedListener { menu.value = it }

    /** The top-level sections of the latest menu; empty while there is none. */
    val menuItemsFlow: Flow<List<SectionsItem>> = menu.map { it?.sections.orEmpty() }

    val userAccess: StateFlow<UserAccessData> = authManager.observeAccessData()

    init {
        dataRepository.setMenuChangedListener(WeakReference(menuChangedListener))
        menu.value = dataRepository.menu
    }

    /**
     * True when the section after prevItem in the current menu is of another kind (its type up to
     * the first underscore, so "service_page_2" is a "service" entry): each kind gets its own group,
     * and the NavigationView draws a divider between groups.
     */
    fun shouldIncrementGroup(prevItem: SectionsItem?): Boolean {
        val sections = menu.value?.sections ?: return false
        val index = sections.indexOfFirst { it === prevItem }
        if (index < 0) return false
        val next = sections.getOrNull(index + 1) ?: return false
        return prevItem.kind() != next.kind()
    }

    private fun SectionsItem?.kind(): String? = this?.type?.substringBefore('_')

    /** The login entry logs in, or logs out while logged in (its title then reads "logout"). */
    fun onLoginSelected(activity: ArticleListActivity?) {
        val callingActivity = WeakReference<Activity>(activity ?: return)
        viewModelScope.launch {
            if (userAccess.value.isLoggedIn) authManager.logout(callingActivity)
            else authManager.login(callingActivity)
        }
    }
}
