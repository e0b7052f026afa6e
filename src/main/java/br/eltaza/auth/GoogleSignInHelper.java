/*
 * Builds a Google Sign-In client that asks for an ID token and email, signs out any previous
 * account, and then starts the sign-in screen for a result; handleResult later turns the returned
 * intent into an ID token string. The client is kept in a static field that launch writes and
 * launchSignInIntent reads, so launch must run first in the same process.
 */
package br.eltaza.auth;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import callbacks.SignInLaunchListener;

public final class GoogleSignInHelper {

  /**
   * Request code that MuNativeActivity.onActivityResult compares against to route the sign-in
   * result to handleResult.
   */
  public static final int RC_SIGN_IN = 9001;

  private static final String TAG = "GoogleSignInHelper";
  /**
   * Replaced on every successful launch call; stays null until launch has got past its argument
   * checks.
   */
  private static GoogleSignInClient sClient;

  private GoogleSignInHelper() {}

  public static void launch(Activity activity, String webClientId) {
    if (activity == null) {
      Log.e(TAG, "launch() called with null activity");
      return;
    }
    // An empty or null client ID returns before any client is built, so no sign-in screen is shown
    // and no result arrives.
    if (webClientId == null || webClientId.isEmpty()) {
      Log.e(TAG, "launch() called with empty webClientId — did you set GOOGLE_CLIENT_ID in build.gradle?");
      return;
    }

    GoogleSignInOptions gso =
        new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(webClientId)
            .requestEmail()
            .build();
    sClient = GoogleSignIn.getClient(activity, gso);

    // Sign out first; the sign-in intent is started once that completes.
    sClient.signOut().addOnCompleteListener(new SignInLaunchListener(activity));
  }

  /**
   * The task argument is not read. The method depends on sClient having been set by launch.
   */
  private static void launchSignInIntent(Activity activity, Task<Void> ignored) {
    activity.startActivityForResult(sClient.getSignInIntent(), RC_SIGN_IN);
  }

  public static void startSignInActivity(Activity activity, Task<Void> signOutTask) {
    launchSignInIntent(activity, signOutTask);
  }

  /**
   * Returns the ID token or null: null for a null account, an account without a token, an
   * ApiException such as a cancelled or failed sign-in, or any other throwable.
   */
  public static String handleResult(Intent data) {
    try {
      Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
      GoogleSignInAccount account = task.getResult(ApiException.class);
      if (account == null) {
        Log.w(TAG, "handleResult: account is null");
        return null;
      }
      String idToken = account.getIdToken();
      // A missing token is only logged, and the null still goes back to the caller.
      if (idToken == null) {
        Log.w(TAG, "handleResult: idToken is null — did you call requestIdToken(webClientId)?");
      }
      return idToken;
    } catch (ApiException e) {
      Log.w(TAG, "handleResult failed: statusCode=" + e.getStatusCode(), e);
      return null;
    } catch (Throwable t) {
      Log.e(TAG, "handleResult unexpected exception", t);
      return null;
    }
  }
}
