/*
 * Renders the navigation drawer from section items emitted by DrawerMenuViewModel and forwards
 * taps to the host activity through SectionSelectionListener. onAttach captures the host, and
 * onCreateView inflates the binding, wires the header buttons and, while the view is STARTED,
 * collects two flows. Menu emissions rebuild the whole menu in buildMenu, and user-access
 * emissions refresh the login item title and the header. buildMenu records each added entry in a
 * list whose index equals the menu item id, and both item selection and the login title update
 * look items up by that index.
 */
package dk.jp.android.features.drawerMenu

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewModelScope
import dk.jp.android.R.string as AppStringResources
import dk.jp.android.BuildFlags
import articles.SectionChangeType as SectionDisplayMode
import com.google.android.material.navigation.NavigationView
import dagger.hilt.android.AndroidEntryPoint
import databinding.DrawerHeaderBinding
import databinding.DrawerMenuBinding
import dk.jp.android.entities.capi.menu.SectionsItem
import dk.jp.common.JPLog
import dk.jp.jpauthmanager.entities.internal.UserAccessData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import mapper.openablePodcastShows
import app.util.asArticleListActivity
import app.util.getFragmentSimpleName
import app.util.getViewModelName
import app.util.nonBlankOrNull
import app.util.toVisibility
import viewmodel.DrawerMenuViewModel
import java.lang.ref.WeakReference

@AndroidEntryPoint(Fragment::class)
class DrawerMenuFragment : Hilt_DrawerMenuFragment() {

    /**
     * Marker the host must implement, or onAttach throws.
     */
    interface DrawerMenuListener

    /**
     * Callbacks the host receives for drawer actions; navigateToSection calls
     * handleSectionSelected with the default STANDARD mode for every type it has no special branch
     * for.
     */
    interface SectionSelectionListener {
        fun onLoginRequested()
        fun onRegisterRequested()
        fun onDebugMessage(message: String)
        fun onPodcastShowSelected(itemToNavigate: SectionsItem)
        fun onPodcastAudioSelected(itemToNavigate: SectionsItem)
        fun onServiceItemSelected(selItem: SectionsItem)
        fun onInAppBrowserRequested(section: SectionsItem)
        fun handleSectionSelected(
            itemToNavigate: SectionsItem,
            sectionMode: SectionDisplayMode = SectionDisplayMode.STANDARD
        )
    }

    private val viewModel by viewModels<DrawerMenuViewModel>()
    private var binding: DrawerMenuBinding? = null
    /**
     * Mirrors the built menu so that sectionItems[i] is the item whose menu id is i; stays empty
     * until the first buildMenu.
     */
    private var sectionItems: List<SectionsItem> = emptyList()
    /**
     * Held weakly and cleared in onDetach; every call goes through get(), so a missing host turns
     * each action into a no-op.
     */
    var listener: WeakReference<SectionSelectionListener>? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that is a DrawerMenuListener but not a SectionSelectionListener makes the
        // function return early and leaves listener unchanged, so taps do nothing.
        if (context is DrawerMenuListener) listener = WeakReference((context as? SectionSelectionListener) ?: return)
        else throw RuntimeException("$context must implement DrawerMenuListener").fillInStackTrace()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        viewModel.viewModelScope.launch(Dispatchers.Default) {
            JPLog.logDebug(
                getFragmentSimpleName(),
                "Initializing ${viewModel.getViewModelName()}"
            )
        }

        binding = DrawerMenuBinding.inflate(inflater, container, false)
        val navigationView = binding?.navigation!!
        // Header buttons are wired only when header view 0 binds as a DrawerHeaderBinding.
        val header = getHeaderBinding(navigationView)
        if (header != null) {
            header.loginButton.setOnClickListener(::onLoginClick)
            header.registerButton.setOnClickListener(::onRegisterClick)
            header.debugButton.apply {
                setOnClickListener(::onDebugMenuClick)
                // The build flag drives both visibility and enabled state, so release builds
                // cannot tap the debug button.
                val enabled = BuildFlags.debug_menu_enabled
                visibility = enabled.toVisibility()
                isEnabled = enabled
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Both collectors start each time the view reaches STARTED and are cancelled when it
            // stops, so the drawer is refreshed only while visible, and each value is applied on
            // the main thread.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Update drawer menu
                launch {
                    viewModel.menuItemsFlow.collect { listOfSectionItems: List<SectionsItem> ->
                        launch(Dispatchers.Main) {
                            buildMenu(listOfSectionItems)
                        }
                    }
                }

                // Update user status
                launch {
                    viewModel.userAccess.collect { userAccessData: UserAccessData ->
                        launch(Dispatchers.Main) {
                            updateUserAccess(userAccessData)
                        }
                    }
                }
            }
        }
        return binding?.root!!
    }

    private fun getHeaderBinding(navigationView: NavigationView): DrawerHeaderBinding? {
        // Any header view other than a LinearLayoutCompat yields null, and callers then skip
        // header work.
        return when (val headerView = navigationView.getHeaderView(0)) {
            is LinearLayoutCompat -> DrawerHeaderBinding.bind(headerView)
            else -> null
        }
    }

    override fun onDestroyView() {
        // Nulling the binding makes later buildMenu and updateUserAccess calls return early
        // instead of touching a destroyed view.
        binding = null
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        listener?.clear()
    }

    private fun onLoginClick(view: View) {
        listener?.get()?.onLoginRequested()
        asArticleListActivity()?.closeDrawer()
    }

    private fun onRegisterClick(view: View) {
        listener?.get()?.onRegisterRequested()
        asArticleListActivity()?.closeDrawer()
    }

    private fun onDebugMenuClick(view: View) {
        // Rechecks the flag, so the click does nothing even if the listener fires while the flag
        // is off.
        if (BuildFlags.debug_menu_enabled) {
            listener?.get()?.onDebugMessage("DEBUG")
            asArticleListActivity()?.closeDrawer()
        }
    }

    /**
     * Dispatches on the item type string: the three service page variants share one callback, and
     * blank_login goes to the view model rather than the host. The drawer is closed after every
     * branch.
     */
    private fun navigateToSection(itemToNavigate: SectionsItem) {
        // Some section types need special navigation, all others are regular sections
        when (itemToNavigate.type) {
            "service_page", "service_page_2", "service_page_3" -> listener?.get()
                ?.onServiceItemSelected(itemToNavigate)
            "podcast_show" -> listener?.get()?.onPodcastShowSelected(itemToNavigate)
            "blank_debug" -> listener?.get()?.onDebugMessage(itemToNavigate.getDisplayTitle(context).orEmpty())
            "blank_login" -> viewModel.onLoginSelected(asArticleListActivity())
            "inapp_browser" -> listener?.get()?.onInAppBrowserRequested(itemToNavigate)
            "podcast_jppolaudio" -> listener?.get()?.onPodcastAudioSelected(itemToNavigate)
            else -> listener?.get()?.handleSectionSelected(itemToNavigate)
        }
        asArticleListActivity()?.closeDrawer()
    }

    /**
     * Clears the menu and adds one entry per item, plus submenu children, assigning ids 0, 1, 2…
     * in the same order items are pushed into mirrorList.
     */
    private fun buildMenu(listOfSectionItems: List<SectionsItem>) {
        val navigationView = binding?.navigation ?: return
        val mirrorList = ArrayList<SectionsItem>()
        var id = 0
        var group = 0
        navigationView.menu.clear()
        val context = navigationView.context

        listOfSectionItems.forEachIndexed { idx, item ->
            // Prepare sub-menus:
            val prevItem = if (idx > 0) listOfSectionItems[idx - 1] else null
            // A new group starts after an item with children or when the view model asks for one.
            // For example, items A(no children), B(2 children), C: A is in group 0, B's header in
            // group 0 and its children in group 1, then C in group 2.
            if ((prevItem?.children?.isNotEmpty()) == true || viewModel.shouldIncrementGroup(prevItem)) {
                group++
            }

            // First check if we have a podcast audio here
            if (item.type == "podcast_jppolaudio") {
                // Only podcast_show children count; an audio item with null children is skipped
                // entirely and uses no id.
                val sortedPodcasts = item.children?.filter {
                    it.type == "podcast_show"
                } ?: return@forEachIndexed

                // The entry is added only if mapping yields a list. With exactly one openable
                // show, a tap navigates straight to that show; otherwise the audio item itself is
                // dispatched.
                openablePodcastShows(sortedPodcasts)?.let { mappedItems ->
                    navigationView.menu.add(group, id++, Menu.NONE, item.getDisplayTitle(context))

                    if (mappedItems.size == 1)
                        mirrorList.add(mappedItems[0])
                    else
                        mirrorList.add(item)
                }
            } else {
                if (item.children?.isNotEmpty() != true) {
                    navigationView.menu.add(group, id++, Menu.NONE, item.getDisplayTitle(context))
                    mirrorList.add(item)
                } else {
                    // group++ places the header in the current group and its children in the next
                    // one.
                    val subMenu = navigationView.menu.addSubMenu(
                        group++,
                        id++,
                        Menu.NONE,
                        item.getDisplayTitle(context)
                    ) ?: return@forEachIndexed
                    // The header is recorded too, so each child's id still matches its mirrorList
                    // index.
                    mirrorList.add(item)
                    item.children?.forEach {
                        subMenu.add(group, id++, Menu.NONE, it.getDisplayTitle(context))
                        mirrorList.add(it)
                    }
                }
            }
        }
        // keep the list for later use
        sectionItems = mirrorList
        // Reapplies the last known user access to the freshly built login item.
        updateUserAccess()

        navigationView.setNavigationItemSelectedListener {
            // The menu id is used directly as the mirrorList index.
            val itemToNavigate = mirrorList[it.itemId]
            navigateToSection(itemToNavigate)
            true
        }
    }

    private fun updateLoginMenuItem(userAccessData: UserAccessData) {
        // Only the first blank_login item is updated, and its SectionsItem title resource is
        // changed in place.
        sectionItems.firstOrNull { it.type == "blank_login" }?.let { loginItem ->
            // update the menu model title
            loginItem.titleStringResource =
                if (userAccessData.isLoggedIn) AppStringResources.logout else AppStringResources.login

            val title = loginItem.titleStringResource?.let { res -> getString(res) }
            // Now update the menu item on the drawer menu
            binding?.navigation?.menu?.findItem(sectionItems.indexOf(loginItem))?.title = title
        }
    }

    /**
     * Without an argument, the view model's current user access value is used; null leaves menu
     * and header untouched.
     */
    private fun updateUserAccess(userAccessData: UserAccessData? = viewModel.userAccess.value) {
        if (userAccessData == null) return
        updateLoginMenuItem(userAccessData)
        val navigationView = binding?.navigation ?: return
        getHeaderBinding(navigationView)?.let { bindUserHeader(it, userAccessData) }
    }

    private fun bindUserHeader(header: DrawerHeaderBinding, userAccessData: UserAccessData) {
        val userName = header.userName
        // Logged-in users see their name, or their email if the name is blank; logged-out users
        // get empty text.
        userName.text = if (userAccessData.isLoggedIn) {
            userAccessData.nameOfUser?.nonBlankOrNull()
                ?: userAccessData.emailOfUser
        } else null

        val userDivider = header.divider
        // The divider is hidden when there is no name text; when it is shown, the name view is
        // made visible, but it is never hidden here.
        userDivider.visibility = if (userName.text.isNullOrBlank()) {
            View.GONE
        } else {
            userName.visibility = View.VISIBLE
            View.VISIBLE
        }
        // The IP access indicator follows hasIPAccess regardless of login state.
        header.ipAccess.visibility = userAccessData.hasIPAccess.toVisibility()
    }
}
