package mapper

import dk.jp.android.entities.capi.menu.SectionsItem

/**
 * Keeps the podcast shows that can be opened, i.e. that have a url or an id. Null when none is
 * left, so the drawer skips the entry.
 */
fun openablePodcastShows(podcastShows: List<SectionsItem>): List<SectionsItem>? =
    podcastShows.filter { it.urlWithFallback != null }.takeIf { it.isNotEmpty() }
