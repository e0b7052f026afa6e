/*
 * Shows a one-row typing bar (a text field plus a button) docked at the bottom of the Activity and
 * sends its text, confirm and cancel events to the caller's Listener. The views are built on the
 * first open, then reused. open sets the input type, filters, IME action and selection, attaches
 * the row if it is detached, records itself in the static s_current and shows the soft keyboard.
 * Every exit (IME action, button, back key, engine call) goes through closeCurrent and close.
 * These clear s_current, hide the keyboard, detach the row, notify the Host and then call
 * onConfirm or onDismiss exactly once. All view work runs on the main thread.
 */
package br.eltaza;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Barra de digitacao presa ao rodape da Activity, acima do teclado do sistema: um campo e um
 * botao, montados em codigo. So uma barra fica aberta por vez.
 */
public final class MuKeyboardBar {

    /** Quem hospeda a barra e precisa saber quando ela abre e fecha. */
    public interface Host {
        void onKeyboardBarOpen(boolean open);
    }

    /** Recebe o texto a cada mudanca, na confirmacao e no cancelamento. */
    public interface Listener {
        void onTextChanged(String value);
        void onConfirm(String value);
        void onDismiss(String value);
    }

    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    /** Deixa passar so letras e digitos. */
    private static final InputFilter ALNUM = (src, start, end, dst, dstart, dend) -> {
        StringBuilder keep = new StringBuilder();
        for (int i = start; i < end; i++) {
            if (Character.isLetterOrDigit(src.charAt(i))) keep.append(src.charAt(i));
        }
        return keep.length() == end - start ? null : keep;
    };

    /** A barra aberta agora (UI thread). */
    private static MuKeyboardBar s_current;

    private final Activity m_activity;
    private Host m_host;
    private Listener m_listener;
    private LinearLayout m_bar;
    private BarEditText m_edit;
    private Button m_button;

    public MuKeyboardBar(Activity activity) {
        m_activity = activity;
    }

    public void setHost(Host host) {
        m_host = host;
    }

    /**
     * Abre a barra (UI thread), fechando antes a que estiver aberta. selStart/selEnd -1 = fim do
     * texto; maxLen 0 = sem limite; mode 0 texto, 1 numero, 2 e-mail; action 0 Done, 1 Send.
     */
    public void open(String value, int selStart, int selEnd, int maxLen, int mode, boolean pw,
                     boolean suggest, boolean alnum, int action, String hint, Listener listener) {
        // The previous bar closes as a dismissal, so its listener gets onDismiss before this bar
        // takes s_current; if that bar is this one, its old listener is dismissed.
        closeCurrent(false);
        if (m_bar == null) build();

        int type;
        if (mode == 1) {
            // In number mode the suggest flag and e-mail mode are ignored; a password uses the
            // numeric password variation.
            type = InputType.TYPE_CLASS_NUMBER | (pw ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : 0);
        } else {
            type = InputType.TYPE_CLASS_TEXT;
            // In text mode a password takes precedence over e-mail.
            if (pw) type |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
            else if (mode == 2) type |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            if (!suggest) type |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        }
        m_edit.setInputType(type);
        // Filters are rebuilt on every open, so an alnum or length limit from an earlier open does
        // not carry over.
        List<InputFilter> filters = new ArrayList<>();
        if (alnum) filters.add(ALNUM);
        if (maxLen > 0) filters.add(new InputFilter.LengthFilter(maxLen));
        m_edit.setFilters(filters.toArray(new InputFilter[0]));
        // NO_EXTRACT_UI keeps the IME from covering the screen with its fullscreen editor, so the
        // bar stays in view.
        m_edit.setImeOptions((action == 1 ? EditorInfo.IME_ACTION_SEND : EditorInfo.IME_ACTION_DONE)
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        m_button.setText(action == 1 ? "Send" : "Done");
        m_edit.setHint(hint);
        // The listener is assigned only further down and close has cleared the old one, so this
        // initial text never reaches onTextChanged.
        m_edit.setText(value == null ? "" : value);
        int len = m_edit.length();
        // A negative or too-large end falls back to the text length: with value "abc", selStart -1
        // and selEnd 10, the cursor lands at 3.
        m_edit.setSelection(selStart < 0 || selStart > len ? len : selStart,
                selEnd < 0 || selEnd > len ? len : selEnd);

        // close detaches the row, so a reopened bar is added again; one that still has a parent is
        // not added twice.
        if (m_bar.getParent() == null) {
            m_activity.addContentView(m_bar, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, WRAP, Gravity.BOTTOM));
        }
        m_listener = listener;
        s_current = this;
        if (m_host != null) m_host.onKeyboardBarOpen(true);
        m_edit.requestFocus();
        // Focus is requested first so the keyboard shows for this field.
        imm().showSoftInput(m_edit, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Fecha a barra aberta, avisando onConfirm (confirm) ou onDismiss, e esconde o teclado. Vinda
     * de outra thread (o motor), a chamada vai para a UI thread.
     */
    public static void closeCurrent(final boolean confirm) {
        // Off the main thread the call is re-posted and returns at once, so the bar is still open
        // when this method returns.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> closeCurrent(confirm));
            return;
        }
        MuKeyboardBar bar = s_current;
        if (bar != null) bar.close(confirm);
    }

    private void close(boolean confirm) {
        // A bar that is no longer current ignores the call, so confirm or dismiss fires at most
        // once per open.
        if (s_current != this) return;
        s_current = null;
        // The listener and s_current are cleared before the callbacks run, so a callback can open
        // a new bar without this close undoing it.
        Listener l = m_listener;
        m_listener = null;
        // The text is read before the keyboard is hidden and the view is detached.
        String value = m_edit.getText().toString();
        imm().hideSoftInputFromWindow(m_edit.getWindowToken(), 0);
        ViewGroup parent = (ViewGroup) m_bar.getParent();
        if (parent != null) parent.removeView(m_bar);
        if (m_host != null) m_host.onKeyboardBarOpen(false);
        if (l != null) {
            if (confirm) l.onConfirm(value);
            else l.onDismiss(value);
        }
    }

    private InputMethodManager imm() {
        return (InputMethodManager) m_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void build() {
        m_edit = new BarEditText(m_activity);
        m_edit.setTextColor(Color.WHITE);
        m_edit.setHintTextColor(Color.LTGRAY);
        // Autofill is turned off only on API 26 and later.
        if (Build.VERSION.SDK_INT >= 26) NotificationHelper.disableAutofill(m_edit);
        m_edit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                if (m_listener != null) m_listener.onTextChanged(s.toString());
            }
        });
        // actionId and event are ignored: any editor action, Done or Send, confirms.
        m_edit.setOnEditorActionListener((v, actionId, event) -> {
            close(true);
            return true;
        });
        m_button = new Button(m_activity);
        m_button.setOnClickListener(v -> close(true));
        m_bar = new LinearLayout(m_activity);
        m_bar.setBackgroundColor(0xFF202020);
        // Zero width with weight 1 gives the field all the width the button leaves.
        m_bar.addView(m_edit, new LinearLayout.LayoutParams(0, WRAP, 1f));
        m_bar.addView(m_button, new LinearLayout.LayoutParams(WRAP, WRAP));
    }

    /** O campo da barra: o voltar, com o teclado aberto, cancela e fecha a barra. */
    public static class BarEditText extends EditText {
        public BarEditText(Context context) {
            super(context);
        }

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            // Back is consumed on both down and up so the system does not act on it; the bar
            // closes as a dismissal on the up event.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) closeCurrent(false);
                return true;
            }
            return super.onKeyPreIme(keyCode, event);
        }
    }
}
