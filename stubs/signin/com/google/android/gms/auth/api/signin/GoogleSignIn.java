/*
 * Stand-in for Google Play services' sign-in entry point (play-services-auth), which needs Google
 * Play services and Google's sign-in service. Only the members that GoogleSignInHelper calls; the
 * tasks are the real ones from play-services-tasks.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    /** The status code of a sign-in the user cancelled. */
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {}

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        // The activity argument is ignored in this stub, while the real client is bound to the
        // activity passed in.
        return new GoogleSignInClient(options);
    }

    /** The account named by the result's "idToken" extra; without one, a cancelled sign-in. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        // This stub reads only an "idToken" extra and treats any intent without one, null
        // included, as cancelled; the real method reads the sign-in result that Google Play
        // services place in the intent.
        String token = data == null ? null : data.getStringExtra("idToken");
        if (token == null) return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        return Tasks.forResult(new GoogleSignInAccount(token));
    }
}
