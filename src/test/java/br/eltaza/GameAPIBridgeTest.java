/*
 * Drives the JavaScript interface registered as "gameAPI" on a renderer's WebView the way the page
 * would, then checks what reaches the page through the last evaluated script. setUp loads the
 * page, reports it finished and idles, so the interface exists and the renderer treats the page as
 * ready before any test calls it. Keyboard tests open the native bar, act on its EditText, and
 * read the script sent back. Sign-in tests start the sign-in screen and feed results back through
 * the activity's onActivityResult.
 */
package br.eltaza;

import static br.eltaza.TestHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;

import br.eltaza.auth.GoogleSignInHelper;
import br.eltaza.client.MuNativeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The page's gameAPI bridge: its keyboard bar (J14) and Google sign-in (J16). */
@RunWith(RobolectricTestRunner.class)
public class GameAPIBridgeTest {
    /**
     * One URL is both loaded and passed to onPageFinished, so the finish is reported for the page
     * that was loaded.
     */
    private static final String PAGE = "file:///android_asset/ui/index.html";

    private MuNativeActivity activity;
    private WebView webView;
    private MobileWebRenderer.GameAPIBridge gameAPI;

    @Before
    public void setUp() {
        activity = TestHost.launch();
        MobileWebRenderer renderer = new MobileWebRenderer(activity, 300, 200, true, false);
        renderer.loadURL(PAGE);
        idle();
        webView = renderer.m_webView;
        // The shadow WebView never finishes a load by itself, so the finish is fired by hand; the
        // idle after it runs whatever the renderer posts in response.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PAGE);
        idle();
        // Read back under the name the page uses; if the registration name changes, gameAPI is
        // null and every test fails on its first call.
        gameAPI = (MobileWebRenderer.GameAPIBridge) shadowOf(webView).getJavascriptInterface("gameAPI");
    }

    /**
     * Idles first so scripts posted to the main looper have run; only the newest script is
     * returned, which is why chained calls are checked as one string joined by semicolons.
     */
    private String lastScript() {
        idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /**
     * Looks only one level down: a direct child of the content view whose first child is the bar's
     * EditText. Null means no bar is attached, which the tests use to prove the bar closed.
     */
    private MuKeyboardBar.BarEditText bar() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof ViewGroup && ((ViewGroup) child).getChildAt(0) instanceof MuKeyboardBar.BarEditText) {
                return (MuKeyboardBar.BarEditText) ((ViewGroup) child).getChildAt(0);
            }
        }
        return null;
    }

    // J14
    @Test
    public void pageFieldsTypeThroughTheBarAndTheTextGoesBackToThePage() {
        // Cursor collapsed at 1, mode 2 with suggestions on; the expected input type is the email
        // variation without the no-suggestions flag.
        gameAPI.showKeyboardEx("{\"value\":\"ab\",\"selStart\":1,\"selEnd\":1,\"max\":8,\"mode\":2,"
                + "\"pw\":false,\"suggest\":true,\"hint\":\"E-mail\",\"action\":1}");
        idle();
        MuKeyboardBar.BarEditText edit = bar();
        assertEquals("ab", edit.getText().toString());
        assertEquals(1, edit.getSelectionStart());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, edit.getInputType());
        assertEquals("E-mail", edit.getHint().toString());

        // The script carries the whole field text "abc", not just the typed "c".
        edit.append("c");
        assertEquals("__muKbSet(\"abc\")", lastScript());
        // The send action closes the bar and sends three calls in one script: the final text, the
        // submit, then the end.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertNull(bar());
        assertEquals("__muKbSet(\"abc\");__muKbSubmit();__muKbEnd()", lastScript());

        // A quote inside the value must arrive escaped as \" within the string literal of the
        // script.
        gameAPI.showKeyboard("x\"y");
        idle();
        // Back dismisses without submitting: only the set and end calls follow, with the text
        // still sent first.
        bar().onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("__muKbSet(\"x\\\"y\");__muKbEnd()", lastScript());

        gameAPI.showKeyboard("z");
        idle();
        // Closing from the page side ends the same way as back, text first, then end.
        gameAPI.hideKeyboard();
        idle();
        assertNull(bar());
        assertEquals("__muKbSet(\"z\");__muKbEnd()", lastScript());
    }

    // J16
    @Test
    public void googleSignInSignsOutShowsTheScreenAndHandsTheTokenToThePage() {
        gameAPI.startGoogleSignIn();
        idle();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoogleSignInHelper.RC_SIGN_IN, signIn.requestCode);

        // The token travels in the "idToken" extra; the page call is guarded with && so a page
        // without the callback does not throw.
        activity.onActivityResult(GoogleSignInHelper.RC_SIGN_IN, Activity.RESULT_OK, new Intent().putExtra("idToken", "tok-1"));
        assertEquals("window.__muGoogleIdToken&&window.__muGoogleIdToken(\"tok-1\")", lastScript());
        // A cancelled result with no data still calls the page, with null in place of a token.
        activity.onActivityResult(GoogleSignInHelper.RC_SIGN_IN, Activity.RESULT_CANCELED, null);
        assertEquals("window.__muGoogleIdToken&&window.__muGoogleIdToken(null)", lastScript());

        // An empty client id and a null activity both start nothing, which the null check after
        // idle confirms.
        GoogleSignInHelper.launch(activity, "");
        GoogleSignInHelper.launch(null, "id");
        idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void signInResultsWithoutATokenGiveNull() {
        // Both a null intent and one without a token give null; the helper also logs a line with
        // the status code checked below.
        assertNull(GoogleSignInHelper.handleResult(null));
        assertNull(GoogleSignInHelper.handleResult(new Intent()));
        assertTrue(TestHost.logged("GoogleSignInHelper", "statusCode=12501"));
    }
}
