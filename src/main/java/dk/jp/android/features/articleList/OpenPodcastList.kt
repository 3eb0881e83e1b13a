/*
 * Shows the podcast list for the given title and slug by replacing the activity's current
 * fragment.
 */
package dk.jp.android.features.articleList

import dk.jp.android.features.mediaPlayer.podcast.podcastList.PodcastListFragment

internal suspend fun ArticleListActivity.openPodcastList(title: String, slug: String) {
    replaceFragment(PodcastListFragment.newInstance(title, slug))
}
