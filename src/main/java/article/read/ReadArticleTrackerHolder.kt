package article.read

import android.content.Context
import app.di.ServiceLocator

/**
 * Convenience wrapper that resolves the tracker using the [ServiceLocator].
 */
class ReadArticleTrackerHolder(applicationContext: Context) {
    /**
     * Resolved once at construction, so later ServiceLocator changes are not picked up.
     */
    val tracker: Analytics = ServiceLocator.get(
        applicationContext,
        TrackerComponent::class.java
    ).provideTracker()

    interface TrackerComponent {
        fun provideTracker(): Analytics
    }
}
