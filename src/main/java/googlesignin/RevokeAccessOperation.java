/*
 * Revokes access through the Google Sign-In API. doExecute sends a RevokeAccessCallback bound to
 * this operation, along with the client's zba() value, to the client's zbs service. That callback
 * later completes the operation with the returned Status.
 */
package googlesignin;

import com.google.android.gms.auth.api.signin.internal.zbe;
import com.google.android.gms.auth.api.signin.internal.zbs;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class RevokeAccessOperation extends SignInApiMethod {
    public RevokeAccessOperation(GoogleApiClient googleApiClient) {
        super(googleApiClient);
    }

    @Override
    public final Result createFailedResult(Status status) {
        // A Status is itself a Result, so a failure returns it unchanged.
        return status;
    }

    @Override
    public final void doExecute(Api.AnyClient anyClient) throws android.os.RemoteException {
        zbe signInClient = (zbe) anyClient;
        ((zbs) signInClient.getService()).zbc(new RevokeAccessCallback(this), signInClient.zba());
    }
}
