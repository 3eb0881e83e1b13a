package app.util

import androidx.lifecycle.ViewModel

/**
 * Returns the runtime subclass's simple name, not "ViewModel".
 */
fun ViewModel.getViewModelName(): String = javaClass.simpleName
