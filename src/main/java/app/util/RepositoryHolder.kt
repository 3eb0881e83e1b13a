package app.util

import android.content.Context
import auth.AuthManager

/**
 * Helper class that is meant to get hold of relevant repositories
 */
class RepositoryHolder(applicationContext: Context) {

    /** Entry point that provides the repository. */
    interface RepositoryProvider {
        fun getRepository(): AuthManager
    }

    /**
     * Resolved once at construction through the RepositoryProvider entry point on the application
     * context.
     */
    val repository: AuthManager =
        dh.a_2
                .a(applicationContext, RepositoryProvider::class.java)
                .getRepository()
}
