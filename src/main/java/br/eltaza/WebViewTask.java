package br.eltaza;

import android.webkit.WebView;

/** Runs WebView-related script calls, chosen by opcode. */
public final class WebViewTask implements Runnable {
    public WebViewTask(String s, int op, Object obj) {
        _op = op;
        _wv = obj;
        _s = s;
    }

    /** Opcode. */
    public final int _op;
    /** String arg. */
    public final String _s;
    /** WebView (for op != 0) or MobileWebViewClient (for op 0). */
    public final Object _wv;

    @Override
    public void run() {
        // The cast follows the opcode: op 0 needs a MobileWebViewClient in _wv and any other op a
        // WebView. Otherwise run throws ClassCastException.
        switch (_op) {
            case 0:
                MobileWebViewClient.evaluatePageScript((MobileWebViewClient) _wv, _s);
                break;
            default:
                MobileWebRenderer.runEvalJs((WebView) _wv, _s);
                break;
        }
    }
}
