/*
 * Shared helpers for the Robolectric tests: launch takes MuNativeActivity through its whole
 * lifecycle with setup(), and engine reads back, in order, the messages logged under the "engine"
 * tag. update calls AssetUpdater.checkAndUpdate as a fresh 0.0.0 install under the activity's
 * files directory. It then uses waitFor, which idles the main looper every 20 ms until a
 * "complete" or "error…" message appears after those already heard, and fails after 60 seconds.
 * sample and copy put the stubs/sample version folders into a directory for an update server to
 * serve.
 */
package br.eltaza;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import br.eltaza.client.MuNativeActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import stubs.UpdateServer;

/** The host side the tests share: the launched activity, the engine's log, the engine's update call. */
public final class TestHost {
    private TestHost() {}

    public static MuNativeActivity launch() {
        return Robolectric.buildActivity(MuNativeActivity.class).setup().get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the engine stand-in heard, in order. */
    public static List<String> engine() {
        // ShadowLog keeps entries in the order they were logged, so list positions stay stable;
        // update relies on this to skip messages from earlier calls.
        return ShadowLog.getLogsForTag("engine").stream().map(i -> i.msg).collect(Collectors.toList());
    }

    public static boolean logged(String tag, String part) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(i -> i.msg.contains(part));
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline is checked before each idle, so a condition that never becomes true fails
        // the test after about a minute instead of hanging, and main-thread work posted meanwhile
        // runs between checks.
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            idle();
            Thread.sleep(20);
        }
    }

    /** checkAndUpdate as the engine calls it; waits until the engine hears complete or error. */
    public static String update(Activity a, String licence, String discovery, String fallback, String crash)
            throws InterruptedException {
        // The count is taken before the call, so only this update's messages are scanned: with
        // before = 3 and 5 messages heard, only indices 3 and 4 are looked at.
        int before = engine().size();
        AssetUpdater.checkAndUpdate(a, "0.0.0", a.getFilesDir().getPath(), licence, discovery, fallback, crash);
        String[] outcome = new String[1];
        waitFor(() -> {
            List<String> heard = engine();
            for (String m : heard.subList(before, heard.size())) {
                // There is no break, so the last matching message in the new slice wins; the
                // one-element array lets the lambda hand the outcome out.
                if (m.equals("complete") || m.startsWith("error")) outcome[0] = m;
            }
            return outcome[0] != null;
        });
        // One more idle runs main-thread work queued after the outcome message, before the caller
        // asserts on it.
        idle();
        return outcome[0];
    }

    public static String update(Activity a, UpdateServer server) throws InterruptedException {
        // No licence; the same server URL is given as the discovery, fallback and crash address.
        return update(a, null, server.url(), server.url(), server.url());
    }

    /** A copy of stubs/sample (1.0.0, 1.0.1) to serve. */
    public static File sample(File dir) throws IOException {
        // dir must not already hold files of the same names, since Files.copy in copy refuses to
        // overwrite an existing target.
        copy(new File("stubs/sample"), dir);
        return dir;
    }

    public static void copy(File from, File to) throws IOException {
        try (Stream<Path> all = Files.walk(from.toPath())) {
            for (Path p : (Iterable<Path>) all::iterator) {
                // Files.walk visits a directory before its contents, so its folder exists before
                // its files are copied; resolving the relative path as a string avoids mixing
                // paths of two file systems.
                Path target = to.toPath().resolve(from.toPath().relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target);
            }
        }
    }
}
