/*
 * Callback for a revoke-access call. zbb passes the returned Status to its RevokeAccessOperation.
 */
package googlesignin;

import com.google.android.gms.auth.api.signin.internal.zba;
import com.google.android.gms.common.api.Status;

public final class RevokeAccessCallback extends zba {
    public final RevokeAccessOperation operation;

    public RevokeAccessCallback(RevokeAccessOperation revokeAccessOperation) {
        this.operation = revokeAccessOperation;
    }

    @Override
    public final void zbb(Status status) {
        // The Status itself becomes the operation's result.
        operation.setResult(status);
    }
}
