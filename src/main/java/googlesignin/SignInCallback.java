/*
 * Callback for a sign-in call. zbd completes the SignInOperation with a GoogleSignInResult built
 * from the account and the Status.
 */
package googlesignin;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.internal.zba;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.Status;

public final class SignInCallback extends zba {
    public final SignInOperation operation;

    public SignInCallback(SignInOperation operation) {
        this.operation = operation;
    }

    @Override
    public final void zbd(GoogleSignInAccount googleSignInAccount, Status status) {
        // A non-null account is first passed, with the operation's options, to
        // zbn.zbc(context).zbe. A null account skips that step, and the result then holds null.
        if (googleSignInAccount != null) {
            zbn.zbc(operation.context).zbe(operation.options, googleSignInAccount);
        }
        operation.setResult(new GoogleSignInResult(googleSignInAccount, status));
    }
}
