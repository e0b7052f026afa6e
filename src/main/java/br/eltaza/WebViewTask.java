package br.eltaza;

import android.webkit.WebView;

/** Runs WebView-related script calls, chosen by opcode. */
public final class WebViewTask implements Runnable {
    public WebViewTask(String script, int op, Object target) {
        _op = op;
        _target = target;
        _script = script;
    }

    /** Opcode. */
    public final int _op;
    /** String arg. */
    public final String _script;
    /** WebView (for op != 0) or MobileWebViewClient (for op 0). */
    public final Object _target;

    @Override
    public void run() {
        // The cast follows the opcode: op 0 needs a MobileWebViewClient in _target and any other op
        // a WebView. Otherwise run throws ClassCastException.
        switch (_op) {
            case 0:
                MobileWebViewClient.evaluatePageScript((MobileWebViewClient) _target, _script);
                break;
            default:
                MobileWebRenderer.runEvalJs((WebView) _target, _script);
                break;
        }
    }
}
