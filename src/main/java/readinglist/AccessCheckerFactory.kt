package readinglist

import android.content.Context
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

/** Looks up the app's one reading-list source for code that Hilt does not inject. */
class AccessCheckerFactory(private val context: Context) {

    fun create(): AccessChecker =
        EntryPointAccessors.fromApplication(context, AccessCheckerProvider::class.java).accessChecker()

    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface AccessCheckerProvider {
        fun accessChecker(): AccessChecker
    }
}
