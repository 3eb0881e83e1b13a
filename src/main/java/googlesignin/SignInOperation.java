/*
 * Signs in through the Google Sign-In API. doExecute passes the options and a SignInCallback bound
 * to this operation to the client's zbs service. That callback later reads context and options
 * back from the public fields.
 */
package googlesignin;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.internal.zbe;
import com.google.android.gms.auth.api.signin.internal.zbs;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class SignInOperation extends SignInApiMethod {
    /**
     * SignInCallback reads this when a sign-in returns an account.
     */
    public final Context context;
    public final GoogleSignInOptions options;

    public SignInOperation(GoogleApiClient googleApiClient, Context context, GoogleSignInOptions googleSignInOptions) {
        super(googleApiClient);
        this.context = context;
        this.options = googleSignInOptions;
    }

    @Override
    public final Result createFailedResult(Status status) {
        // A failure result carries a null account, the same shape SignInCallback builds when no
        // account comes back.
        return new GoogleSignInResult(null, status);
    }

    @Override
    public final void doExecute(Api.AnyClient anyClient) throws android.os.RemoteException {
        ((zbs) ((zbe) anyClient).getService()).zbe(new SignInCallback(this), options);
    }
}
