/*
 * Robolectric tests of MuNativeActivity's host side. One test checks that launching installs an
 * uncaught-exception handler that writes crash-pending.txt and passes the throwable on to the
 * handler that was there before. Another checks that the static battery, charging and signal
 * queries answer -1 with no instance, and clamp or map the shadowed system values once an activity
 * is launched. Others check that restartFromNative hands off to MuRestartActivity, which kills the
 * old pid and relaunches, and that volume keys and onTrimMemory are handled. Tests that replace
 * process-wide state (the default handler, the security manager) put it back in finally blocks.
 */
package br.eltaza.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.view.KeyEvent;
import android.view.WindowInsetsController;

import br.eltaza.TestHost;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class MuNativeActivityTest {

    // J1
    @Test
    public void launchInstallsTheCrashHandlerHidesTheBarsAndAnswersTheEngine() throws Exception {
        // The array lets the lambda record what the previous default handler received; the
        // assertion on seen[0] shows the activity's handler passes the throwable on to it.
        Throwable[] seen = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen[0] = e);
        try {
            MuNativeActivity activity = TestHost.launch();

            assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                    activity.getWindow().getInsetsController().getSystemBarsBehavior());
            // The static accessor needs a launched instance; with none it answers -1, as
            // deviceStatusForTheEngine checks.
            assertTrue(MuNativeActivity.getBatteryLevelStatic() >= 0);
            RuntimeException boom = new RuntimeException("boom");
            // After launch the default handler is the activity's; calling it directly writes the
            // crash file without really killing a thread.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
            String pending = new String(Files.readAllBytes(
                    new File(activity.getFilesDir(), "crash-pending.txt").toPath()));
            // The file contents are given as the assertion message, so a failure shows what was
            // written.
            assertTrue(pending, pending.startsWith("[JAVA CRASH] thread=" + Thread.currentThread().getName()));
            assertTrue(pending.contains("boom"));
            assertEquals(boom, seen[0]);
        } finally {
            // Resetting to null keeps later tests in the same JVM from inheriting the activity's
            // handler or this lambda.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    // J2
    @Test
    public void deviceStatusForTheEngine() throws Exception {
        // sInstance is cleared through reflection because an activity launched by an earlier test
        // may still be held there; with no instance, all three accessors answer -1.
        Field instance = MuNativeActivity.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        assertEquals(-1, MuNativeActivity.getBatteryLevelStatic());
        assertEquals(-1, MuNativeActivity.getBatteryChargingStatic());
        assertEquals(-1, MuNativeActivity.getSignalBarsStatic());

        MuNativeActivity activity = TestHost.launch();
        shadowOf((BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 140);
        assertEquals(100, MuNativeActivity.getBatteryLevelStatic());

        // Charging is read from the sticky ACTION_BATTERY_CHANGED intent: status FULL counts as
        // charging (1), and DISCHARGING as not (0).
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL));
        assertEquals(1, MuNativeActivity.getBatteryChargingStatic());
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        assertEquals(0, MuNativeActivity.getBatteryChargingStatic());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected mobile network gives 3 bars, although no signal strength is shadowed for it.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(3, MuNativeActivity.getSignalBarsStatic());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // On Wi-Fi the shadowed strength decides: 40% gives 1 bar; with no active network the
        // answer is 0, unlike the -1 of no instance.
        ShadowWifiManager.setSignalLevelInPercent(0.4f);
        assertEquals(1, MuNativeActivity.getSignalBarsStatic());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(0, MuNativeActivity.getSignalBarsStatic());
    }

    /** Turns System.exit into an exception, so the test process stays. */
    private static final class NoExit extends SecurityManager {
        /**
         * Every other permission is allowed, so installing the manager blocks nothing but exit,
         * whose status ends up in the exception message.
         */
        @Override public void checkPermission(Permission perm) {}
        @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
    }

    // J18
    @Test
    public void restartStartsTheRestartActivityWhichKillsTheOldPidAndRelaunches() throws Exception {
        MuNativeActivity activity = TestHost.launch();
        // On Java 18 and later, System.setSecurityManager throws UnsupportedOperationException
        // unless the JVM runs with -Djava.security.manager=allow.
        System.setSecurityManager(new NoExit());
        try {
            try {
                // restartFromNative ends in System.exit(0), turned here into the
                // SecurityException; the restart activity must have been started before that, or
                // getNextStartedActivity below finds nothing.
                activity.restartFromNative();
                fail("the old process should exit");
            } catch (SecurityException exit) {
                assertEquals("exit 0", exit.getMessage());
            }
            Intent restart = shadowOf(activity).getNextStartedActivity();
            assertEquals(MuRestartActivity.class.getName(), restart.getComponent().getClassName());
            // The restart activity is handed this process's own pid as the one to kill.
            assertEquals(android.os.Process.myPid(), restart.getIntExtra(MuRestartActivity.EXTRA_OLD_PID, -1));

            // The pid is replaced with 4242, so the kill checked below targets that number and not
            // the test JVM's own pid.
            restart.putExtra(MuRestartActivity.EXTRA_OLD_PID, 4242);
            try {
                Robolectric.buildActivity(MuRestartActivity.class, restart).create();
                fail("the restart activity's process should exit");
            } catch (RuntimeException exit) {
                // the exit, possibly wrapped by the host
            }
        } finally {
            // The manager is removed in finally, so later tests and the test runner itself can
            // exit normally.
            System.setSecurityManager(null);
        }
        assertTrue(ShadowProcess.wasKilled(4242));
        // The relaunch is looked for on the application's shadow, not the activity's, because the
        // restart activity is the one that starts it.
        Intent relaunch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(relaunch);
        assertEquals(MuNativeActivity.class.getName(), relaunch.getComponent().getClassName());
    }

    // J19
    @Test
    public void volumeKeysStepTheMusicStreamOncePerPressAndTrimMemoryReachesTheEngine() {
        MuNativeActivity activity = TestHost.launch();
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Flag 0 asks for no volume UI and no sound.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
        // The stream steps only on ACTION_DOWN: down plus up raises 5 to 6, not 7. Both events
        // still return true, meaning they are consumed and not passed on to default handling.
        assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        // A single DOWN press takes 6 back to 5.
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        // 15 is ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL; the activity passes it to the
        // engine as "trim 15".
        activity.onTrimMemory(15);
        assertTrue(TestHost.engine().contains("trim 15"));
    }
}
