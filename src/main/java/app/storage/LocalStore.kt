package app.storage

import android.content.Context

/**
 * The app's local store; AppModule provides one per process. Nothing reads from it yet, so it has
 * no members beyond its constructor.
 */
class LocalStore(context: Context)
