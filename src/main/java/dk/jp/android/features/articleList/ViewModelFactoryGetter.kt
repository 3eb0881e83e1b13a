/*
 * Returns the activity's default view model provider factory each time it is invoked, without
 * caching it.
 */
package dk.jp.android.features.articleList

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class ViewModelFactoryGetter(
    private val activity: ComponentActivity
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
