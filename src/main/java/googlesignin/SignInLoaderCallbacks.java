package googlesignin;

import android.os.Bundle;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.auth.api.signin.internal.zbc;
import com.google.android.gms.auth.api.signin.internal.zbv;
import com.google.android.gms.common.api.GoogleApiClient;

public final class SignInLoaderCallbacks implements b2.a_2.a_3 {
    public final SignInHubActivity activity;

    public SignInLoaderCallbacks(SignInHubActivity signInHubActivity, zbv source) {
        this.activity = signInHubActivity;
    }

    /**
     * Every loader id gets the same loader, built over all clients.
     */
    @Override
    public final c2.b_2 c(int id, Bundle bundle) {
        return new zbc(activity, GoogleApiClient.getAllClients());
    }

    /**
     * The loader data is not read. The activity finishes with the result code and intent it
     * already holds.
     */
    @Override
    public final void a(c2.b_2 loader, Object data) {
        activity.setResult(SignInHubActivity.P(activity), SignInHubActivity.Q(activity));
        this.activity.finish();
    }

    @Override
    public final void b(c2.b_2 loader) {
    }
}
