/*
 * Callback for a sign-out call. zbc completes its SignOutOperation with the returned Status as the
 * result.
 */
package googlesignin;

import com.google.android.gms.auth.api.signin.internal.zba;
import com.google.android.gms.common.api.Status;

public final class SignOutCallback extends zba {
    public final SignOutOperation operation;

    public SignOutCallback(SignOutOperation signOutOperation) {
        this.operation = signOutOperation;
    }

    @Override
    public final void zbc(Status status) {
        operation.setResult(status);
    }
}
