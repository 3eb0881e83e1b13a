package app.util

import android.content.Context
import auth.AuthManager
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

/**
 * Helper class that is meant to get hold of relevant repositories
 */
class RepositoryHolder(applicationContext: Context) {

    /** Entry point that provides the repository. */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface RepositoryProvider {
        fun getRepository(): AuthManager
    }

    /**
     * Resolved once at construction through the RepositoryProvider entry point on the application
     * context.
     */
    val repository: AuthManager =
        EntryPointAccessors
                .fromApplication(applicationContext, RepositoryProvider::class.java)
                .getRepository()
}
