/*
 * Supplies the activity's view model store as a function, reading it again on every invocation.
 */
package dk.jp.android.features.articleList

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider(
    private val activity: ComponentActivity
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
