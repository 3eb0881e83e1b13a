// Not a stand-in: play-services-auth is served here. A bridge to SignInHubActivity's accessors
// zba (result code) and zbb (result intent), which the library copy googlesignin/SignInLoaderCallbacks
// (the library's zbw) calls from outside the library. They are synthetic, package-private methods
// that javac can't call, so the bridge calls them by reflection.
package com.google.android.gms.auth.api.signin.internal;

import android.content.Intent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class SignInHubActivityAccess {
    private SignInHubActivityAccess() {
    }

    public static int resultCode(SignInHubActivity activity) {
        return (Integer) call("zba", activity);
    }

    public static Intent resultData(SignInHubActivity activity) {
        return (Intent) call("zbb", activity);
    }

    private static Object call(String accessor, SignInHubActivity activity) {
        try {
            Method method = SignInHubActivity.class.getDeclaredMethod(accessor, SignInHubActivity.class);
            method.setAccessible(true);
            return method.invoke(null, activity);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("SignInHubActivity." + accessor, e);
        }
    }
}
