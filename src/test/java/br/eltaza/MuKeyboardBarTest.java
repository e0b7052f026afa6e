/*
 * Tests MuKeyboardBar, the native text bar, both through the activity's engine-facing calls and by
 * opening bars directly. Each bar is an EditText plus an action button under one parent; the tests
 * find it anywhere in the content tree and take the button as the parent's second child. The
 * closing paths checked are editor action, back key, the button, hideKeyboard, clearImeBuffer,
 * pausing the activity and opening another bar. Text bound for the engine shows up as "ime <text>"
 * entries in TestHost.engine().
 */
package br.eltaza;

import static br.eltaza.TestHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import br.eltaza.client.MuNativeActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MuKeyboardBarTest {
    private ActivityController<MuNativeActivity> controller;
    private MuNativeActivity activity;

    @Before
    public void setUp() {
        // setup() brings the activity to resumed, so the later controller.pause() is a real pause.
        controller = Robolectric.buildActivity(MuNativeActivity.class).setup();
        activity = controller.get();
    }

    private MuKeyboardBar.BarEditText bar() {
        return find(activity.findViewById(android.R.id.content));
    }

    /**
     * Depth-first search of the whole tree, returning the first match or null when no bar is
     * attached.
     */
    private static MuKeyboardBar.BarEditText find(View v) {
        if (v instanceof MuKeyboardBar.BarEditText) return (MuKeyboardBar.BarEditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                MuKeyboardBar.BarEditText found = find(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Relies on the layout order: EditText at index 0, action button at index 1.
     */
    private static Button button(MuKeyboardBar.BarEditText edit) {
        return (Button) ((ViewGroup) edit.getParent()).getChildAt(1);
    }

    /**
     * The down event must be consumed, returning true, so the system does not handle back itself;
     * the up event is what closes the bar.
     */
    private static void back(MuKeyboardBar.BarEditText edit) {
        assertTrue(edit.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        edit.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    // J15
    @Test
    public void engineInputOpensTheBarAndTheTextReachesTheEngine() {
        // Mode 1 gives the number class and, with no selection given, the cursor goes to the end
        // (3). The bar takes focus and shows the soft keyboard, and with no action the button
        // reads "Done".
        activity.showNativeInput("{\"value\":\"abc\",\"max\":5,\"mode\":1,\"hint\":\"PIN\"}");
        idle();
        MuKeyboardBar.BarEditText edit = bar();
        assertEquals("abc", edit.getText().toString());
        assertEquals("PIN", edit.getHint().toString());
        assertEquals(InputType.TYPE_CLASS_NUMBER, edit.getInputType() & InputType.TYPE_MASK_CLASS);
        assertEquals(3, edit.getSelectionStart());
        assertTrue(edit.hasFocus());
        assertTrue(shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
        assertEquals("Done", button(edit).getText().toString());

        // The limit of 5 cuts "abc" plus "12345" to "abc12", and each change is passed to the
        // engine as "ime <text>".
        edit.append("12345");
        assertEquals("abc12", edit.getText().toString());
        assertTrue(TestHost.engine().contains("ime abc12"));

        // Done closes the bar and hides the keyboard; the engine's last entry is the final text.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNull(bar());
        assertFalse(shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
        assertEquals("ime abc12", TestHost.engine().get(TestHost.engine().size() - 1));

        activity.showKeyboard();
        idle();
        // Back after setText still hands the engine the typed text before closing.
        bar().setText("typed");
        back(bar());
        assertNull(bar());
        assertEquals("ime typed", TestHost.engine().get(TestHost.engine().size() - 1));
    }

    @Test
    public void engineKeyboardCallsOpenAndCloseTheBar() {
        activity.showNumberKeyboard();
        idle();
        assertEquals(InputType.TYPE_CLASS_NUMBER, bar().getInputType() & InputType.TYPE_MASK_CLASS);
        // No idle is needed here, so hideKeyboard removes the bar before returning; clearImeBuffer
        // below behaves the same.
        activity.hideKeyboard();
        assertNull(bar());

        activity.showKeyboard();
        idle();
        assertEquals(InputType.TYPE_CLASS_TEXT, bar().getInputType() & InputType.TYPE_MASK_CLASS);
        activity.clearImeBuffer();
        assertNull(bar());

        // Text that is not JSON still opens an empty bar, with no length filter.
        activity.showNativeInput("not json");
        idle();
        assertEquals("", bar().getText().toString());
        assertEquals(0, bar().getFilters().length);
        button(bar()).performClick();
        assertNull(bar());

        activity.showKeyboard();
        idle();
        // Pausing the activity closes an open bar.
        controller.pause();
        assertNull(bar());
    }

    @Test
    public void systemBarsStayShownWhileTheBarIsOpen() {
        activity.getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
        // Behavior 0 is set first so the check below shows that a focus gain while the bar is open
        // does not change it.
        activity.getWindow().getInsetsController().setSystemBarsBehavior(0);
        activity.showKeyboard();
        idle();
        activity.onWindowFocusChanged(true);
        assertEquals(0, activity.getWindow().getInsetsController().getSystemBarsBehavior());

        // Closing the bar sets the swipe-to-show transient behavior.
        activity.hideKeyboard();
        assertEquals(android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                activity.getWindow().getInsetsController().getSystemBarsBehavior());
    }

    /**
     * Always opens "abcdef" with action 1, an empty hint and no listener, then returns whatever
     * bar is attached.
     */
    private MuKeyboardBar.BarEditText open(int mode, boolean pw, boolean suggest, boolean alnum, int max, int s, int e) {
        new MuKeyboardBar(activity).open("abcdef", s, e, max, mode, pw, suggest, alnum, 1, "", null);
        return bar();
    }

    @Test
    public void inputTypesFollowModeAndPassword() {
        // Mode 0 without suggestions adds the no-suggestions flag and with them gives plain text;
        // mode 2 gives the email variation. A password in mode 2 uses the password variation
        // instead, and in mode 1 the number password variation.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                open(0, false, false, false, 0, -1, -1).getInputType());
        assertEquals(InputType.TYPE_CLASS_TEXT, open(0, false, true, false, 0, -1, -1).getInputType());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                open(2, false, true, false, 0, -1, -1).getInputType());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                open(2, true, false, false, 0, -1, -1).getInputType());
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD,
                open(1, true, true, false, 0, -1, -1).getInputType());
        // Action 1 sets the send IME action and labels the button "Send".
        MuKeyboardBar.BarEditText send = open(0, false, false, false, 0, -1, -1);
        assertEquals(EditorInfo.IME_ACTION_SEND, send.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        assertEquals("Send", button(send).getText().toString());
    }

    @Test
    public void filtersAndSelection() {
        // Alphanumeric with max 4 trims the text to "abcd" and keeps selection 1 to 3. Later text
        // is filtered too: "a-b c!9" loses the dash, space and bang, becoming "abc9".
        MuKeyboardBar.BarEditText edit = open(0, false, false, true, 4, 1, 3);
        assertEquals("abcd", edit.getText().toString());
        assertEquals(1, edit.getSelectionStart());
        assertEquals(3, edit.getSelectionEnd());
        edit.setText("a-b c!9");
        assertEquals("abc9", edit.getText().toString());

        // An end of -1 with start 2 selects to the end (6); a start of 99 is clamped to the
        // length, 6.
        edit = open(0, false, false, false, 0, 2, -1);
        assertEquals("abcdef", edit.getText().toString());
        assertEquals(2, edit.getSelectionStart());
        assertEquals(6, edit.getSelectionEnd());
        edit = open(0, false, false, false, 0, 99, -1);
        assertEquals(6, edit.getSelectionStart());
    }

    @Test
    public void openingASecondBarDismissesTheFirst() {
        List<String> heard = new ArrayList<>();
        MuKeyboardBar.Listener first = new MuKeyboardBar.Listener() {
            @Override public void onTextChanged(String v) { heard.add("change " + v); }
            @Override public void onConfirm(String v) { heard.add("confirm " + v); }
            @Override public void onDismiss(String v) { heard.add("dismiss " + v); }
        };
        List<Boolean> hostHeard = new ArrayList<>();
        MuKeyboardBar a = new MuKeyboardBar(activity);
        a.setHost(hostHeard::add);
        // The first bar has a listener and a host; the second opens with neither.
        a.open("one", -1, -1, 0, 0, false, false, false, 0, "", first);
        new MuKeyboardBar(activity).open("two", -1, -1, 0, 0, false, false, false, 0, "", null);

        // Opening the second bar dismissed the first, whose listener got its text once. The host
        // was told true on open and false on that dismissal.
        assertEquals(List.of("dismiss one"), heard);
        assertEquals(List.of(true, false), hostHeard);
        assertEquals("two", bar().getText().toString());
        // Closing the second bar reaches no listener, so the first one's record stays unchanged.
        MuKeyboardBar.closeCurrent(true);
        assertNull(bar());
        assertEquals(List.of("dismiss one"), heard);
    }
}
