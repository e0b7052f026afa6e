/*
 * Exercises MobileWebRenderer on a Robolectric WebView: scripts queued until the page finishes,
 * asset interception with byte ranges, rebuilding the WebView after renderer crashes, pixel
 * capture for the engine, microphone permission answers and release. The statics s_liteUi and
 * s_goneSeguidas are shared by all instances, so they are reset around each test to keep one
 * test's crashes from switching lite mode on for the next. Page loads are simulated by calling the
 * client's onPageFinished by hand. Scripts are observed through the shadow's last script or a
 * WebView subclass that records every evaluateJavascript call, and engine calls through
 * TestHost.engine().
 */
package br.eltaza;

import static br.eltaza.TestHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.eltaza.client.MuNativeActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.UpdateServer;
import stubs.WebRequest;

@RunWith(RobolectricTestRunner.class)
public class MobileWebRendererTest {
    private static final String PAGE = "file:///android_asset/ui/index.html";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private MuNativeActivity activity;
    private MobileWebRenderer renderer;

    @Before
    public void setUp() {
        // The crash test raises s_goneSeguidas and can set s_liteUi; both live beyond a single
        // renderer, so they start at their off values here.
        MobileWebRenderer.s_liteUi = false;
        MobileWebRenderer.s_goneSeguidas = 0;
        activity = TestHost.launch();
        renderer = new MobileWebRenderer(activity, 300, 200, true, false);
        idle();
    }

    @After
    public void tearDown() {
        // Lite mode is also cleared after the test, since the interception test sets it directly.
        MobileWebRenderer.s_liteUi = false;
    }

    /**
     * Read on every call because a renderer crash replaces m_webView with a new view.
     */
    private WebView webView() {
        return renderer.m_webView;
    }

    private WebViewClient client() {
        return shadowOf(webView()).getWebViewClient();
    }

    private String lastScript() {
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }

    // J10
    @Test
    public void scriptsWaitForThePageThenRunInOrderAndVisibilityFollowsTheEngine() {
        // The view stays invisible until the overlay is shown.
        assertEquals(View.INVISIBLE, webView().getVisibility());
        renderer.loadURL(PAGE);
        renderer.executeJS("first()");
        renderer.executeJS("second()");
        renderer.setOverlayVisible(true);
        idle();
        assertEquals(PAGE, shadowOf(webView()).getLastLoadedUrl());
        assertEquals(View.VISIBLE, webView().getVisibility());
        // Nothing has been evaluated yet: the two executeJS calls are held because the page has
        // not finished.
        assertNull(lastScript());

        client().onPageFinished(webView(), PAGE);
        // On finish the init script runs at once, and the held scripts are posted one task each,
        // so single looper steps release them in call order.
        assertTrue(lastScript().contains("window.__muKbInit = 1"));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.runOneTask();
        assertEquals("first()", lastScript());
        looper.runOneTask();
        assertEquals("second()", lastScript());

        // Once the page has finished, new scripts run after a plain idle with no queueing.
        renderer.executeJS("third()");
        idle();
        assertEquals("third()", lastScript());
        renderer.setOverlayVisible(false);
        idle();
        assertEquals(View.INVISIBLE, webView().getVisibility());
    }

    @Test
    public void pageFinishedSetsTheInsetVariables() {
        List<String> scripts = new ArrayList<>();
        renderer.loadURL(PAGE);
        idle();
        // The shadow keeps only the last script, so this subclass records all of them; passing it
        // to onPageFinished sends the finish scripts to it.
        WebView spy = new WebView(activity) {
            @Override public void evaluateJavascript(String script, android.webkit.ValueCallback<String> cb) {
                scripts.add(script);
            }
        };
        client().onPageFinished(spy, PAGE);
        // Insets come out as CSS variables, left being 0px under Robolectric. The capture-effects
        // style is absent by default and only added after setCaptureEffects(false), as the capture
        // test shows.
        assertTrue(scripts.stream().anyMatch(s -> s.contains("setProperty('--mu-inset-left','0px')")
                && s.contains("--mu-inset-bottom")));
        assertFalse(scripts.stream().anyMatch(s -> s.contains("mu-capfx")));
    }

    /**
     * Header arguments come as name, value pairs, e.g. "Range", "bytes=2-5".
     */
    private WebResourceResponse ask(String url, String... headers) {
        return client().shouldInterceptRequest(webView(), new WebRequest(url, headers));
    }

    private static String body(WebResourceResponse r) throws Exception {
        return new String(r.getData().readAllBytes());
    }

    // J11
    @Test
    public void uiFilesAreServedFromTheUpdatedAssetsWithRanges() throws Exception {
        // Files under filesDir/assets/ui are served in place of the packaged asset at the same ui/
        // path.
        File js = new File(activity.getFilesDir(), "assets/ui/app.js");
        js.getParentFile().mkdirs();
        Files.write(js.toPath(), "0123456789".getBytes());
        Files.write(new File(js.getParentFile(), "intro.mp4").toPath(), new byte[16]);

        WebResourceResponse whole = ask("file:///android_asset/ui/app.js");
        assertEquals(200, whole.getStatusCode());
        assertEquals("application/javascript", whole.getMimeType());
        assertEquals("UTF-8", whole.getEncoding());
        assertEquals("0123456789", body(whole));

        // Ranges are inclusive: bytes 2-5 of "0123456789" give 4 bytes, "2345", with Content-Range
        // "bytes 2-5/10" and status 206.
        WebResourceResponse part = ask("file:///android_asset/ui/app.js", "Range", "bytes=2-5");
        assertEquals(206, part.getStatusCode());
        assertEquals("2345", body(part));
        assertEquals("bytes 2-5/10", part.getResponseHeaders().get("Content-Range"));

        // The header name is matched without case; a start of 10 equals the length, so nothing can
        // be served and the answer is 416.
        assertEquals(416, ask("file:///android_asset/ui/app.js", "range", "bytes=10-").getStatusCode());
        // A missing file and a URL outside the asset prefix both give null, leaving the load to
        // the WebView itself.
        assertNull(ask("file:///android_asset/ui/missing.js"));
        assertNull(ask("https://example.invalid/ui/app.js"));
        assertTrue(TestHost.engine().contains("encryptedPath none for ui/app.js"));

        assertEquals(200, ask("file:///android_asset/ui/intro.mp4").getStatusCode());
        // Lite mode refuses the video with 404 while scripts are still served.
        MobileWebRenderer.s_liteUi = true;
        assertEquals(404, ask("file:///android_asset/ui/intro.mp4").getStatusCode());
        assertEquals(200, ask("file:///android_asset/ui/app.js").getStatusCode());
    }

    @Test
    public void rangeRulesSuffixOpenReversedAndBad() throws Exception {
        File js = new File(activity.getFilesDir(), "assets/ui/app.js");
        js.getParentFile().mkdirs();
        Files.write(js.toPath(), "0123456789".getBytes());
        String url = "file:///android_asset/ui/app.js";

        // Suffix "-3" gives the last 3 bytes, and "-50" exceeds the length so the whole file comes
        // back. "6-" runs to the end, and "8-500" has its end cut to byte 9.
        assertEquals("789", body(ask(url, "Range", "bytes=-3")));
        assertEquals("0123456789", body(ask(url, "Range", "bytes=-50")));
        assertEquals("6789", body(ask(url, "Range", "bytes=6-")));
        assertEquals("89", body(ask(url, "Range", "bytes=8-500")));
        // A reversed range and non-numeric bounds are ignored and the whole file is sent with 200,
        // while a zero-length suffix "-0" is unsatisfiable and gives 416.
        WebResourceResponse reversed = ask(url, "Range", "bytes=9-3");
        assertEquals(200, reversed.getStatusCode());
        assertEquals("0123456789", body(reversed));
        assertEquals(200, ask(url, "Range", "bytes=a-b").getStatusCode());
        assertEquals(416, ask(url, "Range", "bytes=-0").getStatusCode());
    }

    /**
     * A detail that reports a crash, passed to onRenderProcessGone.
     */
    private static RenderProcessGoneDetail crash() {
        return new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        };
    }

    // J12
    @Test
    public void rendererCrashRebuildsTheWebViewAndRepeatedCrashesTurnLiteModeOn() throws Exception {
        // The stub server collects the reports sent after a crash, checked at the end of the test.
        UpdateServer server = new UpdateServer(TestHost.sample(tmp.newFolder()), false);
        try {
            TestHost.update(activity, server); // gives the beacons their server
            renderer.loadURL(PAGE);
            idle();
            WebView first = webView();

            // Returning true marks the crash handled. The renderer then builds a new WebView,
            // detaches the old one and reloads the same URL with visibility kept. A single crash
            // leaves lite mode off.
            assertTrue(client().onRenderProcessGone(first, crash()));
            idle();
            WebView second = webView();
            assertNotSame(first, second);
            assertNull(first.getParent());
            assertEquals(PAGE, shadowOf(second).getLastLoadedUrl());
            assertEquals(View.VISIBLE, second.getVisibility());
            assertFalse(MobileWebRenderer.s_liteUi);

            // The second crash in a row turns lite mode on, both in the static and in the "liteUi"
            // preference. The looper runs a full second because part of this work is delayed.
            client().onRenderProcessGone(second, crash());
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            assertEquals(PAGE, shadowOf(webView()).getLastLoadedUrl());
            assertTrue(MobileWebRenderer.s_liteUi);
            assertTrue(activity.getSharedPreferences("MuOnlinePrefs", Context.MODE_PRIVATE).getBoolean("liteUi", false));
            // Polled because the report reaches the server after the test thread moves on; it must
            // carry the crash kind and the count 2.
            TestHost.waitFor(() -> server.reports.stream().anyMatch(r ->
                    r.contains("\"kind\":\"webview-gone\"") && r.contains("seguidas=2")));
        } finally {
            // Stops the server even when an assertion above fails.
            server.stop();
        }
    }

    // J13
    @Test
    public void captureHandsTheEngineThePixelsAndEffectsCanBeTurnedOff() {
        // The engine receives the view size and one pixel per cell: 300 by 200 gives 60000.
        renderer.capture();
        idle();
        assertTrue(TestHost.engine().stream().anyMatch(m -> m.startsWith("capture 300x200 pixels=60000")));

        // With effects off, the first finish script injects the style element with id mu-capfx.
        renderer.setCaptureEffects(false);
        renderer.loadURL(PAGE);
        idle();
        List<String> scripts = new ArrayList<>();
        WebView spy = new WebView(activity) {
            @Override public void evaluateJavascript(String script, android.webkit.ValueCallback<String> cb) {
                scripts.add(script);
            }
        };
        client().onPageFinished(spy, PAGE);
        assertTrue(scripts.get(0).contains("s.id='mu-capfx'"));

        // The first task sets the flag and each later task captures one frame, so five tasks give
        // 4 frames plus the earlier single capture, 5 in all.
        renderer.setCaptureAnimated(true);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 5; i++) looper.runOneTask(); // the flag, then one frame each
        assertEquals(1 + 4, captures());
        // After turning animation off, a second of idle adds no capture.
        renderer.setCaptureAnimated(false);
        idle();
        long stopped = captures();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(stopped, captures());
    }

    /**
     * Counts every capture line the engine got during the test, the one-shot call included.
     */
    private static long captures() {
        return TestHost.engine().stream().filter(m -> m.startsWith("capture")).count();
    }

    /**
     * Records which answer the renderer gives; it asks for audio capture from the page's origin.
     */
    private static final class AudioRequest extends PermissionRequest {
        String answer;
        @Override public Uri getOrigin() { return Uri.parse(PAGE); }
        @Override public String[] getResources() { return new String[]{ RESOURCE_AUDIO_CAPTURE }; }
        @Override public void grant(String[] resources) { answer = "granted"; }
        @Override public void deny() { answer = "denied"; }
    }

    // J17
    @Test
    public void microphoneRequestsAreAskedWith19785AndAnswered() {
        // Without the permission the request stays open until the activity's permission result
        // arrives with request code 19785.
        AudioRequest asked = new AudioRequest();
        shadowOf(webView()).getWebChromeClient().onPermissionRequest(asked);
        assertNull(asked.answer);
        assertEquals(19785, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(19785, new String[]{ Manifest.permission.RECORD_AUDIO },
                new int[]{ PackageManager.PERMISSION_GRANTED });
        assertEquals("granted", asked.answer);

        AudioRequest refused = new AudioRequest();
        shadowOf(webView()).getWebChromeClient().onPermissionRequest(refused);
        // Empty permission and result arrays count as a refusal.
        activity.onRequestPermissionsResult(19785, new String[0], new int[0]);
        assertEquals("denied", refused.answer);

        // When the permission is already held, the request is granted at once with no prompt.
        shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AudioRequest held = new AudioRequest();
        shadowOf(webView()).getWebChromeClient().onPermissionRequest(held);
        assertEquals("granted", held.answer);
    }

    @Test
    public void releaseRemovesTheWebViewAndForgetsTheInstance() {
        // Parent and view are kept before release, because release clears m_webView.
        ViewGroup parent = (ViewGroup) webView().getParent();
        WebView wv = webView();
        assertEquals(renderer, MobileWebRenderer.getLastInstance());
        renderer.release();
        idle();
        assertNull(renderer.m_webView);
        assertEquals(-1, parent.indexOfChild(wv));
        assertNull(MobileWebRenderer.getLastInstance());
    }
}
