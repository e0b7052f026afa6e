/*
 * Holds what a WebView was showing: a url, or html with its base, plus overlay visibility. When
 * run, it builds a new WebView through the client's renderer and restores that content. Any
 * Throwable is logged under the MobileWebRenderer tag instead of thrown, so a failed rebuild never
 * propagates into the thread that runs it.
 */
package br.eltaza;

import android.util.Log;

class WebViewRebuildTask implements Runnable {
    final MobileWebViewClient client;
    final String url;
    final String html;
    final String base;
    final boolean visible;

    public WebViewRebuildTask(MobileWebViewClient client, String url, String html, String base, boolean visible) {
        this.client = client;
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
            client.renderer.initWebViewOnUIThread();
            if (url != null) {
                client.renderer.loadURL(url);
            } else if (html != null) {
                client.renderer.loadHTML(html, base);
            }
            client.renderer.setOverlayVisible(visible);
        } catch (Throwable inner) {
            Log.e("MobileWebRenderer", "recriar a WebView falhou: " + inner);
        }
    }
}
