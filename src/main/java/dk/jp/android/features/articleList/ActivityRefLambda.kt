/*
 * Stores a weak reference to the article list activity in the consent manager's showFirstLayerRef
 * each time it is invoked.
 */
package dk.jp.android.features.articleList

import java.lang.ref.WeakReference
import consent.AbstractConsentManagement

class ActivityRefLambda(
    private val consent: AbstractConsentManagement,
    private val activity: ArticleListActivity
) {
    suspend operator fun invoke() {
        consent.showFirstLayerRef = WeakReference(activity)
    }
}
