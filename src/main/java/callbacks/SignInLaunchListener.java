/*
 * Passes a finished Play services task to GoogleSignInHelper.startSignInActivity with the stored
 * Activity. onComplete runs on both success and failure, so the sign-in screen is attempted either
 * way.
 */
package callbacks;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import br.eltaza.auth.GoogleSignInHelper;

/** Starts the sign-in screen once the sign-out that GoogleSignInHelper.launch began completes. */
public final class SignInLaunchListener implements OnCompleteListener<Void> {
    private final Activity activity;

    public SignInLaunchListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Task<Void> task) {
        GoogleSignInHelper.startSignInActivity(activity, task);
    }
}
