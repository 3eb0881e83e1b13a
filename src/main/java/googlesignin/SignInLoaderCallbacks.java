/*
 * Loader callbacks for SignInHubActivity. When a loader over every GoogleApiClient finishes, the
 * activity returns its stored result code and data to its caller and closes.
 */
package googlesignin;

import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivityAccess;
import com.google.android.gms.auth.api.signin.internal.zbc;
import com.google.android.gms.auth.api.signin.internal.zbv;
import com.google.android.gms.common.api.GoogleApiClient;

public final class SignInLoaderCallbacks implements LoaderManager.LoaderCallbacks {
    public final SignInHubActivity activity;

    public SignInLoaderCallbacks(SignInHubActivity signInHubActivity, zbv source) {
        this.activity = signInHubActivity;
    }

    @Override
    public final Loader onCreateLoader(int id, Bundle bundle) {
        // The id and bundle are ignored; the zbc loader always covers every client from
        // GoogleApiClient.getAllClients().
        return new zbc(activity, GoogleApiClient.getAllClients());
    }

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        // The result comes from the activity through SignInHubActivityAccess. setResult must run
        // before finish so the caller receives it.
        activity.setResult(SignInHubActivityAccess.resultCode(activity), SignInHubActivityAccess.resultData(activity));
        this.activity.finish();
    }

    @Override
    public final void onLoaderReset(Loader loader) {
    }
}
