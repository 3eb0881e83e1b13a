/*
 * Client builder whose buildClient never returns a client.
 */
package signinclient;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.signin.internal.SignInClientImpl;
import com.google.android.gms.signin.zac;

public final class SignInClientBuilderStub extends Api.AbstractClientBuilder {
    // Building a client through this builder always fails.
    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object apiOptions, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener) {
        // The cast to zac runs first, so an options object of another type throws
        // ClassCastException. Otherwise throw null raises NullPointerException.
        zac signInConfig = (zac) apiOptions;
        throw null;
    }
}
