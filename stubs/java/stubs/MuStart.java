/*
 * The start (README): runs MuNativeActivity in its host (Robolectric) against the update server
 * stand-in on the sample data, and does the engine's part only: checkAndUpdate as a fresh install,
 * the UpdateService intents handed to a real UpdateService, then a MobileWebRenderer on the UI page
 * with the WebView's part (ask the client for the page, then onPageFinished). Prints each step.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.eltaza.AssetUpdater;
import br.eltaza.MobileWebRenderer;
import br.eltaza.UpdateService;
import br.eltaza.client.MuNativeActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MuStart {
    private static final String UI_PAGE = "file:///android_asset/ui/index.html";

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        UpdateServer server = new UpdateServer(new File("stubs/sample"), false);
        say("update server stand-in on " + server.url() + " serving stubs/sample");

        MuNativeActivity activity = Robolectric.buildActivity(MuNativeActivity.class).setup().get();
        say("launched: battery=" + MuNativeActivity.getBatteryLevelStatic() + "% charging="
                + MuNativeActivity.getBatteryChargingStatic() + " signal=" + MuNativeActivity.getSignalBarsStatic());

        say("engine: checkAndUpdate(installed 0.0.0, base " + activity.getFilesDir() + ")");
        AssetUpdater.checkAndUpdate(activity, "0.0.0", activity.getFilesDir().getPath(), null,
                server.url(), server.url(), server.url());
        long deadline = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < deadline && !engineHeard("complete", "error")) {
            serveIntents(activity);
            Thread.sleep(50);
        }
        Thread.sleep(600);
        serveIntents(activity);
        File assets = new File(activity.getFilesDir(), "assets");
        try (Stream<java.nio.file.Path> files = Files.walk(assets.toPath())) {
            files.filter(Files::isRegularFile).forEach(p -> say("installed " + assets.toPath().relativize(p)
                    + " (" + p.toFile().length() + " bytes)"));
        }

        MobileWebRenderer renderer = new MobileWebRenderer(activity, 800, 480, true, true);
        renderer.loadURL(UI_PAGE);
        renderer.setOverlayVisible(true);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        WebView webView = (WebView) content.getChildAt(content.getChildCount() - 1);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        say("WebView asks the client for " + UI_PAGE);
        WebResourceResponse page = client.shouldInterceptRequest(webView, new WebRequest(UI_PAGE));
        say("served " + page.getStatusCode() + " " + page.getMimeType() + ":\n"
                + new String(page.getData().readAllBytes(), StandardCharsets.UTF_8));
        client.onPageFinished(webView, UI_PAGE);
        renderer.executeJS("document.title");
        shadowOf(Looper.getMainLooper()).idle();
        say("page finished; visible=" + (webView.getVisibility() == android.view.View.VISIBLE)
                + ", last script run: " + shadowOf(webView).getLastEvaluatedJavascript());
        server.stop();
    }

    private UpdateService service;

    /** Runs the main looper and hands the started UpdateService intents to a real UpdateService. */
    private void serveIntents(MuNativeActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent next;
        while ((next = shadowOf(activity).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(UpdateService.class, next).create().get();
            // Every intent is delivered with flags 0 and startId 1, while Android gives each start
            // a new id, so code that compares start ids sees the same one every time.
            service.onStartCommand(next, 0, 1);
            say("UpdateService " + next.getAction() + " " + next.getIntExtra(UpdateService.EXTRA_PERCENT, -1)
                    + ": " + nm.getActiveNotifications().length + " notification(s)");
            if (UpdateService.ACTION_STOP.equals(next.getAction())) service = null;
        }
    }

    private static boolean engineHeard(String... words) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine")) {
            for (String w : words) if (item.msg.startsWith(w)) return true;
        }
        return false;
    }

    private static void say(String line) {
        System.out.println("[start] " + line);
    }
}
