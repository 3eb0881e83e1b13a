package article.read

import android.content.Context
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

/**
 * Convenience wrapper that resolves the tracker from the application-level Hilt entry point.
 */
class ReadArticleTrackerHolder(applicationContext: Context) {
    /**
     * Resolved once at construction.
     */
    val tracker: ReadArticleTracker = EntryPointAccessors.fromApplication(
        applicationContext,
        TrackerComponent::class.java
    ).provideTracker()

    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface TrackerComponent {
        fun provideTracker(): ReadArticleTracker
    }
}
