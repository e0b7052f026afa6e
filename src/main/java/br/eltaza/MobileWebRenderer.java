/*
 * Hosts the game's HTML interface in a WebView laid over the activity and lets the engine drive it
 * from any thread. Each public call posts a task to a main-looper handler, so view work, field
 * updates and the queue of early scripts are all handled on the UI thread in posting order.
 * Scripts issued before a page finishes wait in m_pendingJS until the view client drains them.
 * Captures draw the view into a bitmap and pass its ARGB pixels to native code, once or on every
 * frame. The nested bridge gives page scripts keyboard and sign-in calls, and text typed in the
 * keyboard bar returns to the page through executeJS.
 */
package br.eltaza;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import br.eltaza.auth.GoogleSignInHelper;
import br.eltaza.client.BuildConfig;
import br.eltaza.client.MuNativeActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebView da interface do jogo por cima do motor. O motor chama a API publica de qualquer thread;
 * cada chamada vira uma tarefa postada na UI thread (RendererTask, RendererTextTask,
 * RendererFlagTask), que roda o run* correspondente. O cliente da WebView e MobileWebViewClient.
 */
public class MobileWebRenderer {
    private static final String TAG = "MobileWebRenderer";
    /**
     * Preference key under AssetUpdater.PREFS_NAME that keeps lite mode on across launches; read
     * by lerModoLeve and written only by ligarModoLeve.
     */
    private static final String PREF_LITE_UI = "liteUi";
    /**
     * Request code sent with the RECORD_AUDIO request that onPermissionRequest makes for the
     * page's microphone.
     */
    private static final int RC_AUDIO = 19785;

    // Cache dos assets decifrados (teto de 8 MB) e dos caminhos cifrados, lidos pelo MobileWebViewClient.
    static final LinkedHashMap<String, byte[]> s_assetCache = new LinkedHashMap<String, byte[]>();
    /**
     * Running byte total of s_assetCache values; the view client changes it together with the map
     * while holding the map's lock, so the two stay in step.
     */
    static long s_assetCacheBytes = 0;
    static final HashMap<String, String> s_encPathCache = new HashMap<String, String>();
    // Modo leve (sem videos da interface) e a contagem de quedas seguidas do renderer.
    static volatile boolean s_liteUi = false;
    /**
     * elapsedRealtime of the last render-process loss; with its initial 0, the first loss after
     * more than 90 s of uptime starts a fresh count.
     */
    static long s_goneUltimaMs = 0;
    /**
     * Number of losses each within 90 s of the previous one; the view client uses it to switch on
     * lite mode and to size the rebuild delay.
     */
    static int s_goneSeguidas = 0;

    /**
     * Every live renderer, added by the constructor and removed by runRemoveFromKept; every access
     * locks the list itself.
     */
    private static final List<MobileWebRenderer> s_kept = new ArrayList<MobileWebRenderer>();
    /**
     * Newest renderer built, handed out by getLastInstance and cleared only when the renderer
     * being removed is still this one.
     */
    private static volatile MobileWebRenderer s_last;
    // Pedido de microfone da pagina aguardando a resposta do RECORD_AUDIO.
    private static PermissionRequest s_audioRequest;

    final Activity m_activity;
    /**
     * Main-looper handler; every task, whatever thread posts it, runs here one at a time in
     * posting order.
     */
    final Handler m_uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Layout size in pixels, used only when m_useScreenSize is false.
     */
    final int m_width;
    final int m_height;
    /**
     * When false the WebView stays INVISIBLE whatever setOverlayVisible asks for.
     */
    final boolean m_useOverlayMode;
    /**
     * True lays the view out to fill its parent, and makes onPageFinished skip the capture-effects
     * CSS.
     */
    final boolean m_useScreenSize;
    /**
     * Null before the init task runs and again after destroy; every task checks it before use.
     */
    WebView m_webView;
    /**
     * Scripts held by runExecuteJS while m_pageLoaded is false; onPageFinished empties it in
     * arrival order.
     */
    final ConcurrentLinkedQueue<String> m_pendingJS = new ConcurrentLinkedQueue<String>();
    /**
     * Cleared by iniciarCarga and destroy, set by onPageFinished; it decides whether a script runs
     * now or waits in m_pendingJS.
     */
    volatile boolean m_pageLoaded = false;
    /**
     * Last content loaded: either m_lastUrl or the HTML pair is set, never both, so a rebuilt view
     * knows which one to reload.
     */
    String m_lastUrl;
    String m_lastHtml;
    String m_lastBaseUrl;
    /**
     * uptimeMillis timing of the current load; 0 in m_tCommit or m_tFim means that stage has not
     * been logged for this load yet.
     */
    long m_tInicio;
    long m_tCommit;
    long m_tFim;
    /**
     * Inverse of setCaptureEffects, read only when a page finishes, so it affects the next page
     * and not the current one.
     */
    volatile boolean m_captureFxOff = false;
    /**
     * While true each capture schedules the next one on the following frame.
     */
    volatile boolean m_captureAnimated = false;
    /**
     * Last visibility asked for, kept so a view created after the request starts in the same
     * state.
     */
    volatile boolean m_overlayVisibleRequested = false;
    /**
     * Created on first use by abrirBarra and reused for every later field.
     */
    private MuKeyboardBar m_kbBar;

    /**
     * Registers the renderer and marks it newest before posting its first UI-thread task; the
     * constructor itself touches no view.
     */
    public MobileWebRenderer(Activity activity, int width, int height,
                             boolean useOverlayMode, boolean useScreenSize) {
        m_activity = activity;
        m_width = width;
        m_height = height;
        m_useOverlayMode = useOverlayMode;
        m_useScreenSize = useScreenSize;
        synchronized (s_kept) { s_kept.add(this); }
        s_last = this;
        m_uiHandler.post(new RendererTask(this, 2));
    }

    /**
     * Can return null once the newest renderer has been removed.
     */
    public static MobileWebRenderer getLastInstance() {
        return s_last;
    }

    // ------------------------------------------------------------------
    // API do motor (qualquer thread)
    // ------------------------------------------------------------------

    public void loadURL(String url) { m_uiHandler.post(new RendererTextTask(this, url, 1)); }

    /**
     * Returns at once; the script runs later on the UI thread, or waits in m_pendingJS until the
     * page finishes.
     */
    public void executeJS(String js) { m_uiHandler.post(new RendererTextTask(this, js, 0)); }

    /**
     * The token reaches the page as the argument of window.__muGoogleIdToken, built by
     * runDeliverGoogleIdToken.
     */
    public void deliverGoogleIdToken(String token) { m_uiHandler.post(new RendererTextTask(this, token, 2)); }

    public void setOverlayVisible(boolean visible) { m_uiHandler.post(new RendererFlagTask(this, visible, 2)); }

    public void setCaptureEffects(boolean on) { m_uiHandler.post(new RendererFlagTask(this, on, 0)); }

    public void setCaptureAnimated(boolean on) { m_uiHandler.post(new RendererFlagTask(this, on, 1)); }

    public void requestCapture() { m_uiHandler.post(new RendererTask(this, 3)); }

    public void capture() { m_uiHandler.post(new RendererTask(this, 7)); }

    public void closeKeyboardBar() { m_uiHandler.post(new RendererTask(this, 9)); }

    /**
     * Both tasks go to the same handler, so they run in the order posted and after every task
     * queued by earlier calls.
     */
    public void release() {
        m_uiHandler.post(new RendererTask(this, 6));
        m_uiHandler.post(new RendererTask(this, 5));
    }

    /**
     * Keeps the HTML and base URL for a later rebuild and clears m_lastUrl, so only this content
     * counts as the last one.
     */
    public void loadHTML(final String html, final String baseUrl) {
        m_uiHandler.post(() -> {
            m_lastHtml = html;
            m_lastBaseUrl = baseUrl;
            m_lastUrl = null;
            // Must precede the load, so m_pageLoaded is false and scripts queue until this page
            // finishes.
            iniciarCarga();
            if (m_webView != null) m_webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
        });
    }

    // ------------------------------------------------------------------
    // Corpos das tarefas (UI thread)
    // ------------------------------------------------------------------

    static void runInitWebView(MobileWebRenderer r) { r.initWebViewOnUIThread(); }

    static void runLoadURL(MobileWebRenderer r, String url) {
        r.m_lastUrl = url;
        r.m_lastHtml = null;
        r.m_lastBaseUrl = null;
        // Same ordering as loadHTML: timing and the loaded flag reset before the view starts the
        // new URL.
        r.iniciarCarga();
        if (r.m_webView != null) r.m_webView.loadUrl(url);
    }

    /** Ate a pagina terminar, os scripts esperam em m_pendingJS (o onPageFinished os drena). */
    static void runExecuteJS(MobileWebRenderer r, String js) {
        // While loading, scripts keep their order in the queue; once loaded they are posted again
        // and bound to the view current at posting time.
        if (!r.m_pageLoaded) {
            r.m_pendingJS.add(js);
            return;
        }
        r.m_uiHandler.post(new WebViewTask(js, 1, r.m_webView));
    }

    static void runEvalJs(WebView wv, String js) {
        if (wv != null) wv.evaluateJavascript(js, null);
    }

    static void runDeliverGoogleIdToken(MobileWebRenderer r, String token) {
        // JSONObject.quote writes the token as a JavaScript string literal with quotes and
        // backslashes escaped, and a null token becomes the literal null; the && guard makes the
        // call do nothing when the page defines no handler.
        runExecuteJS(r, "window.__muGoogleIdToken&&window.__muGoogleIdToken("
                + (token == null ? "null" : JSONObject.quote(token)) + ")");
    }

    static void runSetOverlayVisible(MobileWebRenderer r, boolean visible) {
        r.m_overlayVisibleRequested = visible;
        if (r.m_webView != null) {
            // INVISIBLE rather than GONE keeps the view measured and laid out, so runCapture can
            // still draw it while it is hidden.
            r.m_webView.setVisibility(r.m_useOverlayMode && visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /** Vale a partir da proxima pagina (o onPageFinished injeta o CSS). */
    static void runSetCaptureEffects(MobileWebRenderer r, boolean on) { r.m_captureFxOff = !on; }

    static void runApplyCapAnim(MobileWebRenderer r, boolean on) {
        // Turning it off only clears the flag; a frame callback already scheduled captures once
        // more and then stops the chain.
        r.m_captureAnimated = on;
        if (on) r.m_uiHandler.post(new RendererTask(r, 1));
    }

    /** Captura e, enquanto animada, se reagenda para o proximo quadro. */
    static void runCaptureGuarded(MobileWebRenderer r) {
        // The chain also stops once the view is destroyed, even if m_captureAnimated is still
        // true.
        if (r.m_webView == null) return;
        runCapture(r);
        // One callback per call, so each chain has at most one capture waiting for the next frame.
        if (r.m_captureAnimated) proximoQuadro(new RendererTask(r, 1));
    }

    static void runRequestCapture(MobileWebRenderer r) { proximoQuadro(new RendererTask(r, 7)); }

    /** Desenha a WebView num bitmap ARGB_8888 do tamanho medido dela e entrega os pixels ao motor. */
    static void runCapture(MobileWebRenderer r) {
        WebView wv = r.m_webView;
        // Nothing is sent before the first layout, while the measured size is still 0.
        if (wv == null || wv.getMeasuredWidth() <= 0 || wv.getMeasuredHeight() <= 0) return;
        int w = wv.getMeasuredWidth();
        int h = wv.getMeasuredHeight();
        // Each capture allocates a full bitmap plus an int array of w*h; at 1080 by 2400 that is
        // 2,592,000 pixels, about 10 MB for each.
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        wv.draw(new Canvas(bmp));
        int[] argb = new int[w * h];
        // Stride w packs rows back to back, so pixel (x, y) lands at index y*w + x.
        bmp.getPixels(argb, 0, w, 0, 0, w, h);
        // The pixels are already copied into argb, so the bitmap is freed before the native call.
        bmp.recycle();
        nativeOnCapture(argb, w, h);
    }

    static void runDestroyWebView(MobileWebRenderer r) { r.destroy(); }

    static void runRemoveFromKept(MobileWebRenderer r) {
        synchronized (s_kept) { s_kept.remove(r); }
        // s_last is cleared only when it still points at this renderer, so a newer renderer stays
        // reachable.
        if (s_last == r) s_last = null;
    }

    /**
     * Closes whichever bar is currently open; the renderer argument is not used.
     */
    static void runCloseKeyboardBar(MobileWebRenderer r) { MuKeyboardBar.closeCurrent(false); }

    static void runStartGoogleSignIn(MobileWebRenderer r) {
        GoogleSignInHelper.launch(r.m_activity, BuildConfig.GOOGLE_CLIENT_ID);
    }

    private static void proximoQuadro(final Runnable task) {
        // The callback fires once, on the next frame of the calling thread's Choreographer; the
        // shown callers run on the UI thread.
        Choreographer.getInstance().postFrameCallback(frameTimeNanos -> task.run());
    }

    // ------------------------------------------------------------------
    // WebView (UI thread)
    // ------------------------------------------------------------------

    void initWebViewOnUIThread() {
        WebView wv = new WebView(m_activity);
        WebSettings ws = wv.getSettings();
        // JavaScript must be on for the scripts that the view client injects and for the gameAPI
        // bridge.
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        // A transparent background lets the game show through wherever the page draws nothing.
        wv.setBackgroundColor(Color.TRANSPARENT);
        // Page scripts reach this bridge as window.gameAPI, which the keyboard shim calls.
        wv.addJavascriptInterface(new GameAPIBridge(this), "gameAPI");
        wv.setWebViewClient(new MobileWebViewClient(this));
        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Requests that do not include microphone capture get the default handling.
                if (!Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                    super.onPermissionRequest(request);
                    return;
                }
                if (m_activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) {
                    // Grants every resource asked for in the request, not only audio.
                    request.grant(request.getResources());
                    return;
                }
                // Stored under the class lock that onAudioPermissionResult also takes when it
                // reads and clears the request.
                synchronized (MobileWebRenderer.class) { s_audioRequest = request; }
                m_activity.requestPermissions(new String[]{ Manifest.permission.RECORD_AUDIO }, RC_AUDIO);
            }
        });
        int full = ViewGroup.LayoutParams.MATCH_PARENT;
        // m_useScreenSize fills the parent; otherwise the view is fixed at m_width by m_height
        // pixels.
        m_activity.addContentView(wv, m_useScreenSize
                ? new ViewGroup.LayoutParams(full, full)
                : new ViewGroup.LayoutParams(m_width, m_height));
        m_webView = wv;
        // Applies any visibility requested before the view existed.
        runSetOverlayVisible(this, m_overlayVisibleRequested);
    }

    /** Tira e destroi a WebView; esquece o ultimo conteudo. */
    void destroy() {
        WebView wv = m_webView;
        // Fields are cleared first, so tasks that run later see no view and no content to reload,
        // and scripts queue until a page finishes again.
        m_webView = null;
        m_pageLoaded = false;
        m_lastUrl = null;
        m_lastHtml = null;
        m_lastBaseUrl = null;
        if (wv == null) return;
        ViewGroup parent = (ViewGroup) wv.getParent();
        if (parent != null) parent.removeView(wv);
        wv.destroy();
    }

    private void iniciarCarga() {
        // Called before every load; zeroing the stage times lets onPageCommitVisible and
        // onPageFinished each log once per load.
        m_pageLoaded = false;
        m_tInicio = SystemClock.uptimeMillis();
        m_tCommit = 0;
        m_tFim = 0;
    }

    void logAbertura(String etapa) {
        // Elapsed ms since iniciarCarga, e.g. a start at 5000 and a commit at 5350 logs "abertura
        // conteudo: 350 ms".
        Log.i(TAG, "abertura " + etapa + ": " + (SystemClock.uptimeMillis() - m_tInicio) + " ms");
    }

    void lerModoLeve() {
        // Re-read on every page finish and every render-process loss, so lite mode saved in an
        // earlier launch takes effect.
        s_liteUi = m_activity.getSharedPreferences(AssetUpdater.PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(PREF_LITE_UI, false);
    }

    void ligarModoLeve() {
        s_liteUi = true;
        // apply() writes asynchronously, but s_liteUi changes at once, so shouldInterceptRequest
        // blocks interface videos from the next request on.
        m_activity.getSharedPreferences(AssetUpdater.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(PREF_LITE_UI, true).apply();
        Log.w(TAG, "modo leve ligado: videos da interface desligados");
    }

    /** Paginas da interface do bundle, cujos videos o modo leve bloqueia. */
    static boolean paginaComVideo(String url) {
        // Only bundled ui/ pages count; remote pages and other assets never switch on lite mode.
        return url != null && url.startsWith("file:///android_asset/ui/");
    }

    static boolean appNaFrente() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        // Lower importance values rank higher, so this is true for foreground and anything ranked
        // above it.
        return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    String memoriaAgora() {
        try {
            ActivityManager am = (ActivityManager) m_activity.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // availMem is in bytes; dividing by 1048576 gives MB, e.g. 1610612736 becomes "
            // avail=1536MB low=false", with a leading space for appending to the beacon text.
            return " avail=" + (mi.availMem / 1048576L) + "MB low=" + mi.lowMemory;
        } catch (Throwable t) {
            // Any failure yields empty text, so the beacon is still built.
            return "";
        }
    }

    /** Insets das barras do sistema e do recorte da tela, em px: {left, top, right, bottom}. */
    int[] measureSystemInsets() {
        try {
            WindowInsets wi = m_activity.getWindow().getDecorView().getRootWindowInsets();
            // Null while the decor view is not attached; four zeros then mean no inset on any
            // side.
            if (wi == null) return new int[4];
            if (Build.VERSION.SDK_INT >= 30) {
                // From API 30 bars count even while hidden, so the page keeps clear of them in
                // immersive mode too.
                Insets in = wi.getInsetsIgnoringVisibility(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                return new int[]{ in.left, in.top, in.right, in.bottom };
            }
            // Older versions use stable insets, which also ignore bars hidden for the moment.
            return new int[]{ wi.getStableInsetLeft(), wi.getStableInsetTop(),
                    wi.getStableInsetRight(), wi.getStableInsetBottom() };
        } catch (Throwable t) {
            Log.w(TAG, "measureSystemInsets: " + t);
            // Any failure gives zero insets, so onPageFinished can still set its CSS variables.
            return new int[4];
        }
    }

    static native boolean nativeShouldBeVisible();

    /**
     * Receives w*h packed ARGB ints in row order, as filled by runCapture.
     */
    static native void nativeOnCapture(int[] argb, int width, int height);

    /** Resposta do RECORD_AUDIO (codigo 19785) para o pedido de microfone guardado. */
    public static void onAudioPermissionResult(boolean granted) {
        PermissionRequest request;
        synchronized (MobileWebRenderer.class) {
            // Read and cleared together, so each stored request is answered once and a later
            // result with nothing pending does nothing.
            request = s_audioRequest;
            s_audioRequest = null;
        }
        if (request == null) return;
        if (granted) request.grant(request.getResources());
        else request.deny();
    }

    /** A interface JavaScript "gameAPI": teclado da pagina e login Google. */
    public static final class GameAPIBridge {
        final MobileWebRenderer m_renderer;

        GameAPIBridge(MobileWebRenderer renderer) {
            m_renderer = renderer;
        }

        /**
         * JavascriptInterface methods are called on a WebView background thread, so each one only
         * posts work to the UI handler.
         */
        @JavascriptInterface
        public void kbNativeFocus() { m_renderer.m_uiHandler.post(new GameBridgeTask(this, 0)); }

        @JavascriptInterface
        public void hideKeyboard() { m_renderer.m_uiHandler.post(new GameBridgeTask(this, 1)); }

        @JavascriptInterface
        public void showKeyboardEx(String json) { m_renderer.m_uiHandler.post(new GameBridgeTextTask(this, json, 0)); }

        @JavascriptInterface
        public void showKeyboard(String value) { m_renderer.m_uiHandler.post(new GameBridgeTextTask(this, value, 1)); }

        @JavascriptInterface
        public void startGoogleSignIn() { m_renderer.m_uiHandler.post(new RendererTask(m_renderer, 0)); }

        private static InputMethodManager imm(GameAPIBridge b) {
            return (InputMethodManager) b.m_renderer.m_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        }

        static void runKbNativeFocus(GameAPIBridge b) {
            WebView wv = b.m_renderer.m_webView;
            if (wv == null) return;
            wv.requestFocus();
            // An implicit request, which the system may decline if the focused view takes no
            // input.
            imm(b).showSoftInput(wv, InputMethodManager.SHOW_IMPLICIT);
        }

        static void runHideKeyboard(GameAPIBridge b) {
            MuKeyboardBar.closeCurrent(false);
            WebView wv = b.m_renderer.m_webView;
            // Also hides the system keyboard, which kbNativeFocus may have opened.
            if (wv != null) imm(b).hideSoftInputFromWindow(wv.getWindowToken(), 0);
        }

        /** Descritor do shim: value, selStart, selEnd, max, mode, pw, suggest, alnum, action, hint. */
        static void runShowKeyboardEx(GameAPIBridge b, String json) {
            JSONObject d;
            try {
                // A null descriptor parses as "{}".
                d = new JSONObject(json == null ? "{}" : json);
            } catch (JSONException e) {
                Log.e(TAG, "showKeyboardEx: descritor invalido: " + e);
                // Bad JSON still opens the bar, with every field at its default.
                d = new JSONObject();
            }
            abrirBarra(b, d);
        }

        static void runShowKeyboard(GameAPIBridge b, String value) {
            JSONObject d = new JSONObject();
            try { d.put("value", value == null ? "" : value); } catch (JSONException ignored) {}
            abrirBarra(b, d);
        }

        /** Abre a barra do renderer; o texto volta para a pagina pelo shim (__muKb*). */
        private static void abrirBarra(GameAPIBridge b, JSONObject d) {
            final MobileWebRenderer r = b.m_renderer;
            // Built once per renderer; the host hook is set only when the activity is a
            // MuNativeActivity.
            if (r.m_kbBar == null) {
                r.m_kbBar = new MuKeyboardBar(r.m_activity);
                if (r.m_activity instanceof MuNativeActivity) {
                    final MuNativeActivity host = (MuNativeActivity) r.m_activity;
                    r.m_kbBar.setHost(open -> host.setAccessoryBarOpen(open));
                }
            }
            // Missing fields fall back to these defaults: -1 for the selection, 0 for max, mode
            // and action, false for the flags and empty text.
            r.m_kbBar.open(d.optString("value", ""), d.optInt("selStart", -1), d.optInt("selEnd", -1),
                    d.optInt("max", 0), d.optInt("mode", 0), d.optBoolean("pw", false),
                    d.optBoolean("suggest", false), d.optBoolean("alnum", false),
                    d.optInt("action", 0), d.optString("hint", ""),
                    new MuKeyboardBar.Listener() {
                        @Override public void onTextChanged(String v) {
                            // Every listener goes through executeJS, so while a new page is
                            // loading the update waits in m_pendingJS.
                            r.executeJS("__muKbSet(" + JSONObject.quote(v) + ")");
                        }
                        @Override public void onConfirm(String v) {
                            // Submit runs before end, while the shim still holds the focused
                            // field.
                            r.executeJS("__muKbSet(" + JSONObject.quote(v) + ");__muKbSubmit();__muKbEnd()");
                        }
                        @Override public void onDismiss(String v) {
                            // Dismiss keeps the typed text but does not submit it.
                            r.executeJS("__muKbSet(" + JSONObject.quote(v) + ");__muKbEnd()");
                        }
                    });
        }
    }
}
