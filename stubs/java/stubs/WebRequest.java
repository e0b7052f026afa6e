/*
 * Stand-in for the WebView's own WebResourceRequest (Robolectric's WebView loads no page): a GET of
 * one URL with the given request headers, as the WebView hands it to its client.
 */
package stubs;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.HashMap;
import java.util.Map;

public final class WebRequest implements WebResourceRequest {
    private final Uri url;
    private final Map<String, String> headers = new HashMap<>();

    public WebRequest(String url, String... headerPairs) {
        this.url = Uri.parse(url);
        for (int i = 0; i + 1 < headerPairs.length; i += 2) headers.put(headerPairs[i], headerPairs[i + 1]);
    }

    @Override public Uri getUrl() { return url; }
    /**
     * These are fixed answers: every request is a main-frame GET with no redirect or gesture,
     * whatever the URL.
     */
    @Override public boolean isForMainFrame() { return true; }
    @Override public boolean isRedirect() { return false; }
    @Override public boolean hasGesture() { return false; }
    @Override public String getMethod() { return "GET"; }
    @Override public Map<String, String> getRequestHeaders() { return headers; }
}
