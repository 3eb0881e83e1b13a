package navigation

import javax.inject.Inject

/** Injected into the main activity; it holds no state of its own. */
class Navigator @Inject constructor()
