package app.util

import androidx.lifecycle.u0_2

/**
 * This uses the runtime class, so a subclass reports its own simple name.
 */
val u0_2.viewModelName: String
get() = javaClass.simpleName
