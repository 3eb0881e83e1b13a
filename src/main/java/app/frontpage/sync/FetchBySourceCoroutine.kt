package app.frontpage.sync

import app.sync.ArticleLoader
import dk.jp.android.entities.jobAds.JobAd
import kotlinx.coroutines.coroutineScope
import okhttp3.HttpUrl
import okhttp3.Request

/**
 * Loads job ads according to [source]. `OFFLINE` reads the cache,
 * `ONLINE`/`INITIAL` request the jobs endpoint, and the fallback
 * variants try one source first and use the other one when the first
 * yields no data.
 */
suspend fun fetchBySource(
    source: ArticleLoader,
    repository: ReadingListRepository
): FetchResult<List<JobAd>> = when (source) {
    // Runs the cache read in a child scope, so this call returns only after that read has resumed.
    ArticleLoader.OFFLINE -> coroutineScope { readCache(repository.database, repository, this) }
    ArticleLoader.ONLINE, ArticleLoader.INITIAL -> {
        // The query parameter siteName is fixed to "medwatch"; only the host comes from the
        // repository config.
        val url = HttpUrl.Builder()
            .scheme("https")
            .host(repository.bffHostProvider.host)
            .addPathSegment("jobs")
            .addQueryParameter("siteName", "medwatch")
            .build()
        coroutineScope {
            // The fetched ads are stored for OFFLINE; with no ads there is no second try.
            FetchAllCoroutine(
                url = url,
                builder = Request.Builder(),
                spec = ReadingListRepository.RequestSpec(ReadingListRepository.HttpMethod.GET, null),
                repository = repository,
                cached = false,
                onData = ListProcessCoroutine(repository)::invoke,
                retry = { null },
            ).run(this)
        }
    }
    ArticleLoader.OFFLINE_WITH_FALLBACK -> {
        val offline = fetchBySource(ArticleLoader.OFFLINE, repository)
        // The second source is tried only when the first gives null data, whatever its status.
        if (offline.data != null) offline else fetchBySource(ArticleLoader.ONLINE, repository)
    }
    ArticleLoader.ONLINE_WITH_FALLBACK -> {
        val online = fetchBySource(ArticleLoader.ONLINE, repository)
        if (online.data != null) online else fetchBySource(ArticleLoader.OFFLINE, repository)
    }
    // AUTOMATIC takes the same path as ONLINE_WITH_FALLBACK.
    ArticleLoader.AUTOMATIC -> {
        val online = fetchBySource(ArticleLoader.ONLINE, repository)
        if (online.data != null) online else fetchBySource(ArticleLoader.OFFLINE, repository)
    }
}
