package br.eltaza;

/**
 * Wrappers para chamadas de ActivityManager e WindowInsetsController
 * que só existem a partir do API 30.
 */
public abstract class SdkCompat {

    /** API 30+. */
    public static java.util.List getExitReasons(android.app.ActivityManager mgr, String packageName) {
        // Returns at most the 8 most recent exit records; pid 0 matches every process of the
        // package.
        return mgr.getHistoricalProcessExitReasons(packageName, 0, 8);
    }

    /** API 30+. */
    public static void setTransientBarsBySwipe(android.view.WindowInsetsController controller) {
        controller.setSystemBarsBehavior(
                android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
