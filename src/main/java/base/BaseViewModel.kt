package base

import androidx.lifecycle.ViewModel
import auth.AuthManager

/** Base of the app's view models: the signed-in state they act on comes from the auth manager. */
abstract class BaseViewModel(val authManager: AuthManager) : ViewModel()
