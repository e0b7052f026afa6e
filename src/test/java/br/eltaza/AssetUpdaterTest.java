/*
 * Robolectric tests that run the asset update against a local UpdateServer serving versioned
 * sample trees. Each test checks the files under files/assets, the assetVersion preference, the
 * requests the server logged, the engine's messages and the reports posted. setUp builds the
 * sample tree, starts the server and launches the activity; tearDown stops the server, so every
 * test gets fresh state. TestHost.update drives one update run and returns its outcome string,
 * such as "complete" or "error ...". The last tests exercise the version comparator, zip path
 * mapping and the session id choice on their own.
 */
package br.eltaza;

import static br.eltaza.TestHost.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import br.eltaza.client.MuNativeActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class AssetUpdaterTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private File root;
    private UpdateServer server;
    private MuNativeActivity activity;
    private File assets;

    @Before
    public void setUp() throws Exception {
        root = TestHost.sample(tmp.newFolder("server"));
        server = new UpdateServer(root, false);
        activity = TestHost.launch();
        assets = new File(activity.getFilesDir(), "assets");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("MuOnlinePrefs", Context.MODE_PRIVATE);
    }

    private String text(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The list is filtered while holding its lock because the server thread can append to it
     * during the copy.
     */
    private List<String> requests(String prefix) {
        synchronized (server.requests) {
            return server.requests.stream().filter(r -> r.startsWith(prefix)).collect(Collectors.toList());
        }
    }

    private File sessionFile(String name) {
        return new File(new File(activity.getFilesDir(), "sessions"), name);
    }

    // J3
    @Test
    public void freshInstallGetsEveryDataFileAndSavesTheVersion() throws Exception {
        assertEquals("complete", update(activity, server));

        // A fresh install must end on version 1.0.1's data, and launcher.ini must never be copied
        // into assets.
        assertEquals(text(new File(root, "1.0.1/data/player/player.md")), text(new File(assets, "player/player.md")));
        assertTrue(new File(assets, "ui/index.html").isFile());
        assertFalse(new File(assets, "launcher.ini").exists());
        assertEquals("1.0.1", prefs().getString("assetVersion", null));
        assertTrue(TestHost.engine().contains("progress 100 Update complete!"));
    }

    // J3: CRC32 diff
    @Test
    public void secondRunDownloadsOnlyTheChangedFile() throws Exception {
        update(activity, server);
        // 1.0.2 is a copy of 1.0.1 with only index.html changed, so that file is the only one
        // whose checksum differs.
        TestHost.copy(new File(root, "1.0.1"), new File(root, "1.0.2"));
        Files.write(new File(root, "1.0.2/data/ui/index.html").toPath(), "<p>new</p>".getBytes());
        // Clearing the request log isolates the second run's downloads.
        server.requests.clear();

        assertEquals("complete", update(activity, server));

        assertEquals(List.of("GET /files/1.0.2/data/ui/index.html"), requests("GET /files/"));
        assertEquals("<p>new</p>", text(new File(assets, "ui/index.html")));
        assertEquals("1.0.2", prefs().getString("assetVersion", null));
    }

    // J3: repair
    @Test
    public void missingPlayerFileWhileUpToDateIsRepaired() throws Exception {
        update(activity, server);
        // Deleting a file while the saved version is still current forces the repair path; the
        // version is reset, then restored to 1.0.1.
        new File(assets, "player/player.md").delete();

        assertEquals("complete", update(activity, server));

        assertTrue(new File(assets, "player/player.md").isFile());
        assertTrue(TestHost.logged("AssetUpdater", "zerando a versao"));
        assertEquals("1.0.1", prefs().getString("assetVersion", null));
    }

    // J4: full + delta, the full one (over 2 MB) in Range segments
    @Test
    public void packagesInstallFullThenDeltaInRangeSegments() throws Exception {
        // 2,500,000 seeded random bytes, present in both versions, make the full package big
        // enough to be fetched in ranges.
        byte[] big = new byte[2_500_000];
        new Random(7).nextBytes(big);
        Files.write(new File(root, "1.0.0/data/big.bin").toPath(), big);
        Files.write(new File(root, "1.0.1/data/big.bin").toPath(), big);
        server.packages = true;

        assertEquals("complete", update(activity, server));

        List<String> full = requests("GET /packages/full-1.0.0.zip");
        // Two ranged requests show the full package arrived in segments, and no per-file downloads
        // happen when packages are on.
        assertEquals(2, full.size());
        assertTrue(full.stream().allMatch(r -> r.contains("bytes=")));
        assertEquals(1, requests("GET /packages/delta-1.0.1.zip").size());
        assertTrue(requests("GET /files/").isEmpty());
        assertEquals(big.length, new File(assets, "big.bin").length());
        assertEquals(text(new File(root, "1.0.1/data/player/player.md")), text(new File(assets, "player/player.md")));
        assertFalse(new File(assets, "launcher.ini").exists());
        assertEquals("1.0.1", prefs().getString("assetVersion", null));
    }

    // J4: at the full package's version only the delta is applied
    @Test
    public void installAtFullVersionAppliesOnlyTheDelta() throws Exception {
        // Assets and assetVersion seeded at 1.0.0 make the full package unnecessary.
        TestHost.copy(new File(root, "1.0.0/data"), assets);
        prefs().edit().putString("assetVersion", "1.0.0").commit();
        server.packages = true;

        assertEquals("complete", update(activity, server));

        assertTrue(requests("GET /packages/full").isEmpty());
        assertEquals(1, requests("GET /packages/delta-1.0.1.zip").size());
        assertEquals(text(new File(root, "1.0.1/data/player/player.md")), text(new File(assets, "player/player.md")));
    }

    // J6
    @Test
    public void refusedDiscoveryAndManifestSignaturesFallBack() throws Exception {
        // Both the discovered update URL and the manifest fail the engine's signature checks; the
        // run must still finish through the compiled-in fallback without saving uu_url.
        String outcome = update(activity, "LIC-1", server.url() + "/api/update/url", server.url(), server.url());

        assertEquals("complete", outcome);
        assertTrue(requests("GET /api/update/url").size() == 1);
        assertTrue(TestHost.engine().contains("verifyUpdateUrl refused " + server.url()));
        assertTrue(TestHost.engine().contains("verifyManifestSig refused"));
        assertTrue(TestHost.logged("AssetUpdater", "fallback compilado"));
        assertEquals("", prefs().getString("uu_url", ""));
        assertTrue(new File(assets, "player/player.md").isFile());
    }

    // J7, J8
    @Test
    public void pendingReportsAndOlderSessionLogsReachTheServerButNotTheCurrentOne() throws Exception {
        // The test stages pending crash and hang files, the engine's current session id NOW, and
        // an older log, session-OLD.log.
        File files = activity.getFilesDir();
        Files.write(new File(files, "crash-pending.txt").toPath(), "[JAVA CRASH] thread=main\nboom\nsession=S1".getBytes());
        Files.write(new File(files, "hang-pending.txt").toPath(), "main thread stuck".getBytes());
        Files.write(new File(files, "current-session.id").toPath(), "NOW\n".getBytes());
        sessionFile("x").getParentFile().mkdirs();
        Files.write(sessionFile("session-OLD.log").toPath(), "old session lines".getBytes());

        update(activity, server);

        List<String> reports = server.reports;
        assertTrue(reports.stream().anyMatch(r -> r.startsWith("/api/crash ") && r.contains("\"kind\":\"java-crash\"")));
        assertTrue(reports.stream().anyMatch(r -> r.contains("\"kind\":\"hang\"") && r.contains("main thread stuck")));
        // The old log is posted tagged with its session id and then deleted, while NOW's log is
        // never sent and still exists.
        assertTrue(reports.contains("/api/session-log session=OLD old session lines"));
        assertFalse(reports.stream().anyMatch(r -> r.contains("session=NOW")));
        assertFalse(new File(files, "crash-pending.txt").exists());
        assertFalse(new File(files, "hang-pending.txt").exists());
        assertFalse(sessionFile("session-OLD.log").exists());
        assertTrue(sessionFile("session-NOW.log").exists());
        // Matches the warning SessionLog logs when the logcat process cannot start.
        assertTrue(TestHost.logged("SessionLog", "logcat"));
    }

    // J7: exit reasons
    @Test
    public void stuckAfterANormalExitIsDroppedAndNewExitReasonsAreSent() throws Exception {
        // A stuck report is staged, with a user-requested exit 1000 ms before its file time and an
        // ANR 5000 ms before it.
        File stuck = new File(activity.getFilesDir(), "stuck-pending.txt");
        Files.write(stuck.toPath(), "stuck in loading".getBytes());
        long stuckAt = stuck.lastModified();
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ShadowActivityManager sam = shadowOf(am);
        sam.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(activity.getPackageName()).setReason(ApplicationExitInfo.REASON_USER_REQUESTED)
                .setTimestamp(stuckAt - 1000).build());
        sam.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(activity.getPackageName()).setReason(ApplicationExitInfo.REASON_ANR)
                .setDescription("input dispatching timed out").setTimestamp(stuckAt - 5000).build());

        update(activity, server);

        // The stuck report is deleted unsent, and only the ANR goes out as an exit reason.
        // lastExitReasonTs advances to the newest timestamp, stuckAt - 1000.
        assertFalse(stuck.exists());
        assertFalse(server.reports.stream().anyMatch(r -> r.contains("\"kind\":\"stuck\"")));
        assertEquals(1, server.reports.stream().filter(r -> r.contains("\"kind\":\"exit-reason\"")).count());
        assertTrue(server.reports.stream().anyMatch(r -> r.contains("[EXIT] ANR") && r.contains("input dispatching")));
        assertEquals(stuckAt - 1000, prefs().getLong("lastExitReasonTs", 0));
    }

    @Test
    public void exitReasonsStayPendingWhenTheCrashServerIsDown() throws Exception {
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).addApplicationExitInfo(
                ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setProcessName(activity.getPackageName())
                        .setReason(ApplicationExitInfo.REASON_CRASH).setTimestamp(5000).build());
        // A server stopped before use serves as the crash endpoint, so posting the exit reason
        // fails.
        UpdateServer down = new UpdateServer(root, false);
        down.stop();

        update(activity, null, server.url(), server.url(), down.url());
        // Because the failed post leaves the timestamp at 0, the next run against the live server
        // resends the crash and only then stores 5000.
        assertEquals(0, prefs().getLong("lastExitReasonTs", 0));

        update(activity, server);
        assertTrue(server.reports.stream().anyMatch(r -> r.contains("[EXIT] CRASH_JAVA")));
        assertEquals(5000, prefs().getLong("lastExitReasonTs", 0));
    }

    // J7: update error
    @Test
    public void failedUpdateReachesTheEngineAndPostsAnUpdateError() throws Exception {
        // Pointing one of the URLs at the missing /gone path makes the run fail with HTTP 404.
        String outcome = update(activity, null, null, server.url() + "/gone", server.url());

        assertTrue(outcome, outcome.startsWith("error Unexpected error: HTTP 404"));
        // The report can arrive after update returns, so the test polls for it.
        TestHost.waitFor(() -> server.reports.stream().anyMatch(r -> r.contains("\"kind\":\"update-error\"")));
        assertTrue(server.reports.stream().anyMatch(r -> r.contains("[UPDATE ERROR] HTTP 404")));
    }

    // J9
    @Test
    public void updateServiceIntentsBuildUpdateAndRemoveTheNotification() throws Exception {
        Thread.sleep(1100); // progress notifications are sent at most once a second
        update(activity, server);
        // Sleeping and idling let pending main-looper work run before the started-service queue is
        // read.
        Thread.sleep(600);
        TestHost.idle();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        // The first queued intent must be START; feeding it to a real service puts that service in
        // the foreground under NOTIF_ID.
        Intent start = shadowOf(activity).getNextStartedService();
        assertEquals(UpdateService.ACTION_START, start.getAction());
        UpdateService service = Robolectric.buildService(UpdateService.class, start).create().get();
        service.onStartCommand(start, 0, 1);
        assertEquals(UpdateService.NOTIF_ID, shadowOf(service).getLastForegroundNotificationId());

        Intent next;
        int lastPercent = -1;
        // Each progress intent is replayed in order, and the notification text must end with its
        // percent, for example 42 gives text ending in "42%".
        while (UpdateService.ACTION_PROGRESS.equals((next = shadowOf(activity).getNextStartedService()).getAction())) {
            service.onStartCommand(next, 0, 1);
            lastPercent = next.getIntExtra(UpdateService.EXTRA_PERCENT, -1);
            String shown = shadowOf(nm.getActiveNotifications()[0].getNotification()).getContentText().toString();
            assertTrue(shown, shown.endsWith(lastPercent + "%"));
        }
        // Progress above 5 proves real progress was reported; the queue must end with STOP, which
        // removes the notification.
        assertTrue(lastPercent > 5);
        assertEquals(UpdateService.ACTION_STOP, next.getAction());
        service.onStartCommand(next, 0, 1);
        assertEquals(0, nm.getActiveNotifications().length);
    }

    @Test
    public void versionsCompareByTheirFirstThreeNumbers() throws Exception {
        // Only the first three parts count, compared as numbers: 10 beats 9, a fourth part is
        // ignored, missing parts act as 0, and non-numeric parts compare equal to 0.
        JsonComparator cmp = new JsonComparator();
        assertTrue(cmp.compare(version("1.0.10"), version("1.0.9")) > 0);
        assertEquals(0, cmp.compare(version("1.2"), version("1.2.0.7")));
        assertEquals(0, cmp.compare(version("x.y"), version("0.0.0")));
        assertTrue(cmp.compare(version("0.9.9"), version("1")) < 0);
    }

    private static JSONObject version(String v) throws Exception {
        return new JSONObject().put("version", v);
    }

    @Test
    public void onlyNamesInsideDataMapToLocalFiles() {
        // Only paths under data/ map to a local path. Matching ignores case, backslashes and a
        // leading slash. The bare folder, paths that climb out with "..", and names that merely
        // start with "data" map to null.
        ZipPathMapper map = new ZipPathMapper();
        assertEquals("ui/a.js", map.localRel("data/ui/a.js"));
        assertEquals("x/y.bmd", map.localRel("/DATA\\x\\y.bmd"));
        assertNull(map.localRel("launcher.ini"));
        assertNull(map.localRel("data/"));
        assertNull(map.localRel("data/ui/../../etc/passwd"));
        assertNull(map.localRel("datafile.txt"));
    }

    @Test
    public void sessionIdComesFromTheEngineFileElseTheClock() throws Exception {
        // Without the file, the clock id has at least 12 digits; the file's content is trimmed, so
        // " abc123 \n" gives abc123.
        String clock = SessionLog.nativeSessionId(activity);
        assertTrue(clock, clock.matches("\\d{12,}"));
        Files.write(new File(activity.getFilesDir(), "current-session.id").toPath(), " abc123 \n".getBytes());
        assertEquals("abc123", SessionLog.nativeSessionId(activity));
    }
}
