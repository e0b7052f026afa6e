package br.eltaza;

import android.util.Log;

class MobileWebRenderer$3$1 implements Runnable {
    final MobileWebRenderer$3 outer;
    final  String url;
    final String html;
    final String base;
    final boolean visible;

    public MobileWebRenderer$3$1(MobileWebRenderer$3 outer,  String url, String html, String base, boolean visible){
        this.outer = outer;
        this.url = url;
        this.html = html;
        this.base = base;
        this.visible = visible;
    }

    @Override
    public void run() {
        try {
            // Runs on the UI thread after the old WebView was destroyed. url wins over html, and
            // visibility is reapplied even when neither is set.
            outer.this$0.initWebViewOnUIThread();
            if (url != null) {
                outer.this$0.loadURL(url);
            } else if (html != null) {
                outer.this$0.loadHTML(html, base);
            }
            outer.this$0.setOverlayVisible(visible);
        } catch (Throwable inner) {
            Log.e("MobileWebRenderer", "recriar a WebView falhou: " + inner);
        }
    }
}
