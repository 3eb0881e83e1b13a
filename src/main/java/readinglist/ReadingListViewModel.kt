package readinglist

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.frontpage.sync.SyncResult
import app.sync.ArticleLoader
import auth.AuthManager
import dagger.hilt.android.lifecycle.HiltViewModel
import dk.jp.android.entities.bff.readingList.ReadingListWithOffset
import dk.jp.jpauthmanager.entities.internal.UserAccessData
import java.lang.ref.WeakReference
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/** The reading-list screen's data: pages from the reading-list source and the user's access. */
@HiltViewModel
class ReadingListViewModel @Inject constructor(
    private val accessChecker: AccessChecker,
    private val authManager: AuthManager,
) : ViewModel() {

    fun hasAccess(): Boolean = accessChecker.hasReadingListAccess()

    /** True while the user is logged in, so the no-access sheet hides its login button. */
    suspend fun accessStatus(): Boolean = authManager.observeAccessData().value.isLoggedIn

    suspend fun readAccessState(): AccessState = accessChecker.checkReadingListEmpty()

    /** The page arrives on itemsFlow(). */
    fun loadPage(pageOffset: Int, loadType: ArticleLoader) {
        viewModelScope.launch(Dispatchers.IO) {
            accessChecker.syncReadingList(pageOffset, loadType)
        }
    }

    fun itemsFlow(): Flow<SyncResult<ReadingListWithOffset>> = accessChecker.stateFlow()

    fun accessDataFlow(): Flow<UserAccessData?> = authManager.observeAccessData()

    /** The no-access sheet's login action. */
    suspend fun login(activityReference: WeakReference<out Activity>) {
        val activity = activityReference.get() ?: return
        authManager.login(WeakReference(activity))
    }
}
