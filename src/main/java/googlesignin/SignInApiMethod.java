/*
 * Base for the sign-in operations here. It binds each one to Auth.GOOGLE_SIGN_IN_API on the given
 * client.
 */
package googlesignin;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.internal.BaseImplementation;

public abstract class SignInApiMethod extends BaseImplementation.ApiMethodImpl {
    public SignInApiMethod(GoogleApiClient googleApiClient) {
        super(Auth.GOOGLE_SIGN_IN_API, googleApiClient);
    }

    @Override
    public final void setResult(Object result) {
        // Callbacks pass their result as an Object; any value that is not a Result throws
        // ClassCastException.
        super.setResult((Result) result);
    }
}
