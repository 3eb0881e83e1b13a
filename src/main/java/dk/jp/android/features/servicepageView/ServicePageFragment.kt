/*
 * Loads a service page for the url stored in the fragment arguments and renders its HTML body as
 * clickable text, with a progress indicator, an error/retry layout and link handling. onCreateView
 * starts fetchServicePage, which reads the url, shows progress, asks dataRepository for the page
 * and emits the outcome into servicePageState. A collector tied to the view lifecycle passes each
 * state to handleServicePageUpdate, which shows progress or content, or hands off to handleError.
 * The nullable binding field is the shared state: it is set in onCreateView and cleared in
 * onDestroyView, so every coroutine re-reads it or receives it as a parameter. Links tapped in the
 * rendered body are routed to openLink.
 */
package dk.jp.android.features.servicepageView

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.method.MovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import app.frontpage.sync.SyncResult as Resource
import app.image.ViewImageGetter as TextViewImageGetter
import app.sync.ArticleRepository2
import app.util.AnalyticsFacade
import app.util.asArticleListActivity
import app.util.LinkHighlightMovementMethod
import app.util.getFragmentSimpleName
import app.util.nonBlankOrNull
import app.util.openUriIfOnline
import app.util.setMissingInternetUniversal
import app.util.setTechnicalErrorUniversal
import app.util.showTechnicalErrorRetrySheet
import app.util.trimSpanned
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import dagger.hilt.android.AndroidEntryPoint
import dk.jp.android.entities.capi.servicePage.ServicePage
import dk.jp.android.features.shared.BaseFragment
import dk.jp.common.JPLog
import dk.jp.common.NetworkConnectivityMonitor
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import dk.jp.android.R.string as AppStringResources
import dk.jp.android.R.color as ColorResources
import databinding.ServicePageBinding
import java.net.URI
import java.net.URISyntaxException
import java.util.Locale

/**
 * Shows the HTML body of the service page loaded for the url given in the arguments.
 */
@AndroidEntryPoint(BaseFragment::class)
class ServicePageFragment : Hilt_ServicePageFragment() {

    /**
     * Checked with isInitialized before sending the page view, so tracking is skipped if injection
     * has not happened yet.
     */
    @Inject lateinit var jpTracking: AnalyticsFacade
    /**
     * fetchServicePage checks isInitialized before querying this repository.
     */
    @Inject lateinit var dataRepository: ArticleRepository2

    // ----------- UI ----------- //
    private var binding: ServicePageBinding? = null
    // ----------- :UI ----------- //

    private val servicePageState = MutableStateFlow(Resource.loading<ServicePage?>(null))

    /**
     * Every link tap in the body text passes its url to openLink, and openLink's Boolean is
     * returned to the listener.
     */
    private fun createMovementMethod(): MovementMethod = LinkHighlightMovementMethod.setOnLinkClickListener { url -> openLink(url) }

    /**
     * fetchServicePage treats a null result as nothing to load and returns without touching the
     * state.
     */
    fun getUrl(): String? = arguments?.getString(URL_KEY)?.nonBlankOrNull()

    private fun getTitle(): String? = arguments?.getString(TITLE_KEY)?.nonBlankOrNull()

    /**
     * Suspends the caller until the fetched page has been emitted, by resuming the continuation
     * only from inside the launched children. It is used for the initial load and as the retry
     * action of the error sheet.
     */
    private suspend fun fetchServicePage() = coroutineScope {
        suspendCancellableCoroutine<Unit> { continuation ->
            launch(Dispatchers.Main) {
                // With no url the continuation resumes at once, and servicePageState keeps
                // whatever it last held, which is the initial loading state on first use.
                val url = getUrl() ?: kotlin.run {
                    continuation.resume(Unit)
                    return@launch // early
                }

                // The binding is null once the view is destroyed, and then the progress update is
                // skipped.
                binding?.let { binding ->
                    binding.progressBar.visibility = View.VISIBLE
                    binding.errorLayout.visibility = View.GONE
                }

                // The repository call runs on IO as a child coroutine, so the surrounding
                // coroutineScope does not finish before it does.
                launch(Dispatchers.IO) {
                    if (!this@ServicePageFragment::dataRepository.isInitialized) return@launch // early

                    val servicePage = dataRepository.getServicePage(url)
                    // A null page becomes a failure resource and a page becomes a success
                    // resource; the collector renders either one.
                    if (servicePage == null) servicePageState.emit(Resource.failure(null))
                    else servicePageState.emit(Resource.success(servicePage))

                    // Resuming only after the emit means a caller awaiting fetchServicePage sees
                    // the new state already published.
                    continuation.resume(Unit)
                }
            }

            // Only a cancellation that carries a cause is logged to Crashlytics.
            continuation.invokeOnCancellation { t ->
                if (t != null) JPLog.logCrash(Firebase.crashlytics, getFragmentSimpleName(), t.fillInStackTrace())
            }
        }
    }

    /**
     * Picks the empty-content variant from connectivity at call time, missing internet when
     * offline and technical error otherwise. It then hides content and progress, shows the error
     * layout and logs an IllegalStateException built from message.
     */
    private suspend fun handleError(binding: ServicePageBinding, fragment: ServicePageFragment, message: String) = coroutineScope {
        suspendCancellableCoroutine<Unit> { continuation ->
            launch(Dispatchers.Main) {
                if (!NetworkConnectivityMonitor.instance.isConnected()) binding.constraintEmptyContent.setMissingInternetUniversal()
                else binding.constraintEmptyContent.setTechnicalErrorUniversal()

                binding.contentLayout.visibility = View.GONE
                binding.errorLayout.visibility = View.VISIBLE
                binding.progressBar.visibility = View.GONE

                // log
                JPLog.logCrash(
                    Firebase.crashlytics,
                    fragment.getFragmentSimpleName(),
                    IllegalStateException("handleError(): $message").fillInStackTrace()
                )
                continuation.resume(Unit)
            }

            continuation.invokeOnCancellation { throwable ->
                if (throwable != null) JPLog.logCrash(Firebase.crashlytics, fragment.getFragmentSimpleName(), throwable.fillInStackTrace())
            }
        }
    }

    /**
     * Maps one resource to the views on Main: LOADING shows only the progress bar, ERROR goes to
     * handleError, and SUCCESS renders the body or falls back to handleError. Each branch resumes
     * the continuation so the caller's suspension ends.
     */
    private suspend fun handleServicePageUpdate(binding: ServicePageBinding, resource: Resource<ServicePage?>) = coroutineScope {
        suspendCancellableCoroutine<Unit> { continuation ->
            launch(Dispatchers.Main) {
                when (resource.status) {

                    Resource.Status.LOADING -> {
                        binding.contentLayout.visibility = View.GONE
                        binding.errorLayout.visibility = View.GONE
                        binding.progressBar.visibility = View.VISIBLE
                        continuation.resume(Unit)
                    }

                    Resource.Status.ERROR -> {
                        handleError(binding, this@ServicePageFragment, "handleUpdatedServicePage(): status is ${resource.status}")
                        continuation.resume(Unit)
                    }

                    Resource.Status.SUCCESS -> {
                        val servicePage = resource.data
                        // A success whose bodyText is null, empty or whitespace-only, for example
                        // "  ", is shown as an error, and the content layout stays hidden.
                        if (servicePage == null || servicePage.bodyText.isNullOrBlank()) {
                            handleError(
                                binding,
                                this@ServicePageFragment,
                                "handleUpdatedServicePage():\n" +
                                "servicePage == null || servicePage.bodyText.isNullOrBlank(): " +
                                "$servicePage == null || ${servicePage?.bodyText.isNullOrBlank()}\n" +
                                "status is ${resource.status}"
                            )
                            continuation.resume(Unit)
                            return@launch // early
                        }

                        // The fallback branch resumes and leaves the views unchanged.
                        val body = servicePage.bodyText?.nonBlankOrNull() ?: kotlin.run {
                            continuation.resume(Unit)
                            return@launch // early
                        }

                        // Legacy HTML mode is used with an image getter bound to textBody and no
                        // tag handler, and trimSpanned is applied to the result.
                        val spanned = HtmlCompat.fromHtml(
                            body,
                            HtmlCompat.FROM_HTML_MODE_LEGACY,
                            TextViewImageGetter(binding.textBody),
                            null
                        ).trimSpanned()
                        binding.textBody.text = spanned
                        binding.textBody.movementMethod = createMovementMethod()

                        // The check is on the rendered text, so markup with no visible text, such
                        // as "<p></p>", still ends in handleError.
                        if (!binding.textBody.text.isNullOrBlank()) {
                            binding.contentLayout.visibility = View.VISIBLE
                            binding.errorLayout.visibility = View.GONE
                            binding.progressBar.visibility = View.GONE
                        } else handleError(
                            binding,
                            this@ServicePageFragment,
                            "handleUpdatedServicePage():\n" +
                            "text = ${binding.textBody.text}\n" +
                            "status is ${resource.status}"
                        )

                        // jp tracking
                        if (this@ServicePageFragment::jpTracking.isInitialized) {
                            // A page view is sent on Default after both the content branch and the
                            // blank-text error branch, using the literal class name when
                            // getFragmentSimpleName gives null.
                            launch(Dispatchers.Default) {
                                jpTracking.sendPageView(
                                    this@ServicePageFragment.getFragmentSimpleName() ?: "ServicePageFragment"
                                )
                            }
                        }
                        continuation.resume(Unit)
                    }
                }
            }

            continuation.invokeOnCancellation { throwable ->
                if (throwable != null) JPLog.logCrash(Firebase.crashlytics, getFragmentSimpleName(), throwable.fillInStackTrace())
            }
        }
    }

    /**
     * Returns false for a null or unparsable uri. Any uri that parses returns true, even when its
     * scheme matches no branch and nothing is opened.
     */
    private fun openLink(uriString: String?): Boolean {
        if (uriString == null) return false
        val uri: URI
        try {
            uri = URI(uriString)
        } catch (e: URISyntaxException) {
            JPLog.logInfoTagged(getFragmentSimpleName(), "Bad uri: $uriString", e)
            return false
        }

        // Lowercasing makes "HTTPS" match "https". When the scheme is null the elvis also yields
        // null, so the null branch is taken.
        when (uri.scheme?.lowercase(Locale.ROOT) ?: uri.scheme) {

            "http", "https" -> view?.context?.let { context ->
                openUriIfOnline(context, uriString)
            }

            null -> {
                // It's urls without scheme so let's assume it's http and hope that is the right guess
                view?.context?.let { context ->
                    openUriIfOnline(context, "http://$uriString")
                }
            }

            "mailto" -> {
                // SENDTO with bare "mailto:" data limits the chooser to mail apps, and the
                // recipient comes from the scheme-specific part, meaning the text after "mailto:".
                val intent = Intent(Intent.ACTION_SENDTO)
                intent.data = Uri.parse("mailto:")
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(uri.schemeSpecificPart))
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    // With no mail app installed, a snackbar names the scheme of the intent data,
                    // here "mailto".
                    intent.scheme?.let { scheme ->
                        asArticleListActivity()?.showSnackbarMessage(
                            resources.getString(AppStringResources.activity_not_found, scheme)
                        )
                    }
                }
            }
        }
        return true
    }

    /**
     * Inflates the layout, stores the binding and applies the section color and toolbar title. It
     * then wires the retry sheet, starts collecting servicePageState and triggers the first fetch.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // ----------- UI ----------- //
        val binding = ServicePageBinding.inflate(inflater, container, false)
        this.binding = binding // kept in a field to be accessible from coroutines
        asArticleListActivity()?.let { activity ->
            activity.lifecycleScope.launch(Dispatchers.Main) {
                activity.applySectionTheme(ContextCompat.getColor(binding.root.context, ColorResources.colorPrimary))
            }
        }

        // With a title, the toolbar shows it and gets false. Without one, the let yields null, so
        // the toolbar is updated with null and true.
        if (getTitle()?.let { title -> asArticleListActivity()?.updateToolbar(title, false) } == null) {
            asArticleListActivity()?.updateToolbar(null, true)
        }

        // The retry sheet gets a reference to fetchServicePage, so retrying reruns the whole
        // fetch.
        binding.constraintEmptyContent.showTechnicalErrorRetrySheet(AppStringResources.bottom_sheet_dialog_fragment_technical_error_universal, ::fetchServicePage)
        // ----------- :UI ----------- //

        // manage UI updates
        viewLifecycleOwner.lifecycleScope.launch {
            // The flow is gated on the fragment's STARTED state while collection lives in the view
            // scope. Because a StateFlow replays its latest value, returning to STARTED re-renders
            // the current state. Each emission gets its own Main coroutine, so collecting does not
            // wait for rendering.
            servicePageState.flowWithLifecycle(this@ServicePageFragment.lifecycle, Lifecycle.State.STARTED).collect { resource ->
                launch(Dispatchers.Main) {
                    this@ServicePageFragment.binding?.let { binding -> handleServicePageUpdate(binding, resource) }
                }
            }
        }

        // Launched in the fragment scope on every onCreateView, so each recreated view triggers a
        // fresh fetch.
        lifecycleScope.launch(Dispatchers.IO) {
            fetchServicePage()
        }
        return binding.root
    }

    override fun onDestroyView() {
        // Clearing the field makes pending coroutines that read it skip UI work on a view that is
        // gone.
        this.binding = null
        super.onDestroyView()
    }

    companion object {
        private const val URL_KEY = "url_key"
        private const val TITLE_KEY = "title_key"

        /**
         * A null title or url is stored as null, and a missing url later makes fetchServicePage
         * return without loading.
         */
        fun newInstance(title: String?, url: String?): ServicePageFragment = ServicePageFragment().apply {
            arguments = Bundle().apply {
                putString(TITLE_KEY, title)
                putString(URL_KEY, url)
            }
        }
    }
}
