/*
 * Hosts the native game library in a NativeActivity. The static initializer loads the library.
 * onCreate stores a static instance that the static battery and signal getters read, and it keeps
 * the window immersive: system bars are hidden again on focus gain and on inset changes, except
 * while the keyboard accessory bar is open. showNativeInput opens that bar from a JSON descriptor,
 * and every text change is pushed to native code. Google sign-in tokens and microphone permission
 * results are forwarded to MobileWebRenderer. onDestroy and restartFromNative both end the
 * process, and the latter relaunches through MuRestartActivity.
 */
package br.eltaza.client;

import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import br.eltaza.AssetUpdater;
import br.eltaza.MobileWebRenderer;
import br.eltaza.MuKeyboardBar;
import br.eltaza.SdkCompat;
import br.eltaza.auth.GoogleSignInHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class MuNativeActivity extends NativeActivity {
  private static final String TAG = "MuOnline";

  /**
   * Set in onCreate only after super.onCreate returns and never cleared; while it is null the
   * static getters return -1.
   */
  private static MuNativeActivity sInstance;

  /** true depois que onDestroy roda. */
  public static volatile boolean sDestroyed = false;

  /**
   * Returns the battery capacity clamped to 0..100, and -1 when there is no instance, no service
   * or an exception. A negative reading is reported as 0, not as an error.
   */
  public static int getBatteryLevelStatic() {
    try {
      Context ctx = sInstance;
      if (ctx == null) return -1;
      BatteryManager bm = (BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE);
      if (bm == null) return -1;
      int lvl = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
      if (lvl < 0) lvl = 0;
      if (lvl > 100) lvl = 100;
      return lvl;
    } catch (Exception e) {
      return -1;
    }
  }

  /**
   * Registering a null receiver returns the sticky battery intent without registering anything.
   * Charging or full gives 1; any other status, including a missing extra read as -1, gives 0.
   */
  public static int getBatteryChargingStatic() {
    try {
      Context ctx = sInstance;
      if (ctx == null) return -1;
      Intent intent = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      if (intent == null) return -1;
      int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
      return (status == BatteryManager.BATTERY_STATUS_CHARGING
              || status == BatteryManager.BATTERY_STATUS_FULL) ? 1 : 0;
    } catch (Exception e) {
      return -1;
    }
  }

  /**
   * Returns 0..3 bars: 0 with no connected network, the Wi-Fi level from RSSI when on Wi-Fi, and 3
   * for any other connected network or a missing WifiManager. It returns -1 on failure.
   */
  public static int getSignalBarsStatic() {
    try {
      Context ctx = sInstance;
      if (ctx == null) return -1;
      ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (cm == null) return -1;
      NetworkInfo ni = cm.getActiveNetworkInfo();
      if (ni == null || !ni.isConnected()) return 0;
      if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
        WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm == null) return 3;
        int rssi = wm.getConnectionInfo().getRssi();
        // Four levels map RSSI to 0..3. The clamps below keep the result in that range anyway.
        int lvl = WifiManager.calculateSignalLevel(rssi, 4);
        if (lvl < 0) lvl = 0;
        if (lvl > 3) lvl = 3;
        return lvl;
      }
      return 3;
    } catch (Exception e) {
      return -1;
    }
  }

  private MuKeyboardBar mKbBar;
  /**
   * While true, hideSystemBars returns at once so the bars are not hidden under the open keyboard
   * bar.
   */
  private boolean mAccessoryBarOpen = false;

  /**
   * Created lazily once and reused. Its host callback routes open and close events to
   * setAccessoryBarOpen.
   */
  private MuKeyboardBar kbBar() {
    if (mKbBar == null) {
      mKbBar = new MuKeyboardBar(this);
      mKbBar.setHost(new MuKeyboardBar.Host() {
        @Override public void onKeyboardBarOpen(boolean open) { setAccessoryBarOpen(open); }
      });
    }
    return mKbBar;
  }

  public void setAccessoryBarOpen(boolean open) {
    mAccessoryBarOpen = open;
    // Hiding was suppressed while the bar was open, so closing it hides the bars again straight
    // away.
    if (!open) hideSystemBars();
  }

  private void pushToNative(String value) {
    // Null becomes an empty string. A missing native symbol is only logged, so keyboard callbacks
    // cannot throw into the UI thread.
    try { nativeOnImeTextChanged(value == null ? "" : value); }
    catch (UnsatisfiedLinkError e) { Log.e(TAG, "nativeOnImeTextChanged not linked: " + e.getMessage()); }
  }

  public static native void nativeOnImeTextChanged(String joined);
  public static native void nativeOnTrimMemory(int level);

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.i(TAG, "=== MuNativeActivity.onCreate() ===");
    try {
      AssetUpdater.installJavaCrashHandler(this);
      super.onCreate(savedInstanceState);
      // If anything above throws, the catch only logs and sInstance stays null, leaving the static
      // getters at -1.
      sInstance = this;
      requestHighRefreshRate();
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      hideSystemBars();
      installInsetsListener();
    } catch (Exception e) {
      Log.e(TAG, "Exception in onCreate: " + e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * Picks the highest-rate mode with the current physical size and a rate of at least 61 Hz.
   * Example: at 1080x2400 and 60 Hz with 60, 90 and 120 Hz modes of that size, mode 120 is
   * requested. Any failure leaves the display mode as it was.
   */
  private void requestHighRefreshRate() {
    try {
      Display disp = getWindowManager().getDefaultDisplay();
      Display.Mode cur = disp.getMode();
      Display.Mode[] modes = disp.getSupportedModes();
      if (modes == null || modes.length < 2) return;
      Display.Mode best = null;
      for (Display.Mode m : modes) {
        if (m.getPhysicalWidth() != cur.getPhysicalWidth()
            || m.getPhysicalHeight() != cur.getPhysicalHeight()) continue;
        float hz = m.getRefreshRate();
        // Skips the 60 Hz modes, so a display offering only those keeps the default.
        if (hz < 61f) continue;
        if (best == null || hz > best.getRefreshRate()) best = m;
      }
      if (best == null) {
        Log.i(TAG, "RefreshRate: nenhum modo acima de 60 Hz.");
        return;
      }
      // The 0.5 Hz margin avoids a switch between near-equal rates: with 120.0 Hz active, a best
      // mode of 120.3 Hz changes nothing.
      if (best.getRefreshRate() <= cur.getRefreshRate() + 0.5f) {
        Log.i(TAG, "RefreshRate: ativo ja e o maior (" + cur.getRefreshRate() + " Hz).");
        return;
      }
      WindowManager.LayoutParams lp = getWindow().getAttributes();
      lp.preferredDisplayModeId = best.getModeId();
      getWindow().setAttributes(lp);
      Log.i(TAG, "RefreshRate: pedido modo " + best.getModeId() + " = "
          + best.getRefreshRate() + " Hz (ativo era " + cur.getRefreshRate() + " Hz)");
    } catch (Throwable t) {
      Log.w(TAG, "RefreshRate: falhou — segue em 60 Hz: " + t);
    }
  }

  private void hideSystemBars() {
    if (mAccessoryBarOpen) return;
    try {
      // API 30 and above use the insets controller with swipe-to-reveal transient bars. Older
      // versions set the sticky immersive flags on the decor view.
      if (Build.VERSION.SDK_INT >= 30) {
        WindowInsetsController c = getWindow().getInsetsController();
        if (c != null) {
          c.hide(WindowInsets.Type.systemBars());
          SdkCompat.setTransientBarsBySwipe(c);
        }
      } else {
        int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        getWindow().getDecorView().setSystemUiVisibility(flags);
      }
    } catch (Exception e) {
      Log.e(TAG, "hideSystemBars: " + e.getMessage());
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Hides the bars again whenever focus returns, because they may show while another window has
    // focus.
    if (hasFocus) hideSystemBars();
  }

  private void installInsetsListener() {
    try {
      final View dv = getWindow().getDecorView();
      // Re-hides whenever system bars become visible. Below API 30, a nonzero top or bottom inset
      // is taken as the sign. The insets are still passed to the default handler so layout
      // proceeds.
      dv.setOnApplyWindowInsetsListener((v, insets) -> {
        if (Build.VERSION.SDK_INT >= 30) {
          boolean anyBarVisible = insets.isVisible(WindowInsets.Type.systemBars());
          if (anyBarVisible) hideSystemBars();
        } else {
          if (insets.getSystemWindowInsetBottom() > 0 || insets.getSystemWindowInsetTop() > 0) {
            hideSystemBars();
          }
        }
        return v.onApplyWindowInsets(insets);
      });
    } catch (Exception e) {
      Log.e(TAG, "installInsetsListener: " + e.getMessage());
    }
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    Log.w(TAG, "onLowMemory");
  }

  @Override
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    Log.w(TAG, "onTrimMemory level=" + level);
    // Any throwable is swallowed, so a missing native symbol does not break the system callback.
    try { nativeOnTrimMemory(level); } catch (Throwable ignored) {}
  }

  @Override
  public void onStart() {
    Log.i(TAG, "=== MuNativeActivity.onStart() ===");
    super.onStart();
  }

  @Override
  public void onResume() {
    Log.i(TAG, "=== MuNativeActivity.onResume() ===");
    Log.i("MuVkLife", "onResume (Java)");
    super.onResume();
  }

  @Override
  public void onPause() {
    Log.i(TAG, "=== MuNativeActivity.onPause() ===");
    Log.i("MuVkLife", "onPause (Java)");
    // The keyboard bar is closed before the activity pauses.
    MuKeyboardBar.closeCurrent(false);

    super.onPause();
  }

  @Override
  public void onStop() {
    Log.i(TAG, "=== MuNativeActivity.onStop() ===");
    super.onStop();
  }

  @Override
  public void onDestroy() {
    Log.i(TAG, "=== MuNativeActivity.onDestroy() ===");
    // Set before teardown, then the process exits after super.onDestroy, so the next launch starts
    // in a fresh process and runs the static initializer again.
    sDestroyed = true;
    super.onDestroy();
    Log.i(TAG, "onDestroy: encerrando o processo (o nativo nao reinicia no mesmo processo)");
    System.exit(0);
  }

  static {
    Log.i(TAG, "=== MuNativeActivity static initializer ===");
    try {
      Log.i(TAG, "Loading native library 'muonline'...");
      // A load failure is only logged and the class still loads. Later native calls then throw
      // UnsatisfiedLinkError, which pushToNative and onTrimMemory catch.
      System.loadLibrary("muonline");
      Log.i(TAG, "Native library loaded successfully!");
    } catch (UnsatisfiedLinkError e) {
      Log.e(TAG, "Failed to load native library: " + e.getMessage());
      e.printStackTrace();
    } catch (Exception e) {
      Log.e(TAG, "Exception loading native library: " + e.getMessage());
      e.printStackTrace();
    }
  }

  public void restartFromNative() {
    // Runs on the UI thread. It hands the current pid to MuRestartActivity in a new task and then
    // exits. The restart activity kills that pid if it is still alive and relaunches the app.
    runOnUiThread(new Runnable() { @Override public void run() {
      Log.w(TAG, "restartFromNative: reiniciando o processo (driver em estado ruim)");
      Intent i = new Intent(MuNativeActivity.this, MuRestartActivity.class);
      i.putExtra(MuRestartActivity.EXTRA_OLD_PID, android.os.Process.myPid());
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
      startActivity(i);
      System.exit(0);
    } });
  }

  public void clearImeBuffer() {
    MuKeyboardBar.closeCurrent(false);
  }

  public void hideKeyboard() {
    Log.i(TAG, "hideKeyboard() called");
    MuKeyboardBar.closeCurrent(false);
  }

  public void showKeyboard() {
    // Same as showNativeInput with only the mode set; every other field takes its default.
    showNativeInput("{\"mode\":0}");
  }

  public void showNumberKeyboard() {
    showNativeInput("{\"mode\":1}");
  }

  public void showNativeInput(final String descJson) {
    // A null descriptor counts as "{}". Invalid JSON fails in the constructor before any field is
    // read, so the bar opens with all defaults. Example: {"mode":1,"max":8} gives maxLen 8, mode
    // 1, empty value and hint, false flags and action 0.
    runOnUiThread(new Runnable() { @Override public void run() {
      String current = "";
      int    action  = 0;
      String hint    = "";
      int maxLen = 0;
      int mode = 0;
      boolean suggest = false;
      boolean alnum = false;
      boolean pw = false;
      try {
        JSONObject d = new JSONObject(descJson == null ? "{}" : descJson);
        current = d.optString("value", "");
        maxLen  = d.optInt("max", 0);
        mode    = d.optInt("mode", 0);
        pw      = d.optBoolean("pw", false);
        suggest = d.optBoolean("suggest", false);
        alnum   = d.optBoolean("alnum", false);
        action  = d.optInt("action", 0);
        hint    = d.optString("hint", "");
      } catch (JSONException je) {
        Log.e(TAG, "showNativeInput: descritor invalido: " + je);
      }
      kbBar().open(current, -1, -1, maxLen, mode, pw, suggest, alnum, action, hint,
              new MuKeyboardBar.Listener() {
        // All three callbacks push the whole current text, so native code also gets the final
        // value on confirm and on dismiss.
        @Override public void onTextChanged(String value) { pushToNative(value); }
        @Override public void onConfirm(String value)     { pushToNative(value); }
        @Override public void onDismiss(String value)     { pushToNative(value); }
      });
    } });
  }

  /** Recebe o desfecho do login social da SDK (atualmente so Google). */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // The token is delivered even when it is null, so the renderer is also told of a failed
    // sign-in. The lookup and delivery sit under a Throwable catch.
    if (requestCode == GoogleSignInHelper.RC_SIGN_IN) {
      String idToken = GoogleSignInHelper.handleResult(data);
      Log.i(TAG, "GoogleSignIn result: " + (idToken != null ? "ok (len=" + idToken.length() + ")" : "null"));
      try {
        MobileWebRenderer renderer = MobileWebRenderer.getLastInstance();
        if (renderer != null) {
          renderer.deliverGoogleIdToken(idToken);
        } else {
          Log.w(TAG, "No MobileWebRenderer instance to deliver Google idToken");
        }
      } catch (Throwable t) {
        Log.e(TAG, "Failed to deliver Google idToken", t);
      }
    }
  }
  /** Recebe o resultado do dialogo "permitir microfone" do sistema Android. */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Must match the request code used when the permission was asked for. An empty grantResults,
    // as after a cancelled dialog, counts as denied.
    if (requestCode == 19785) {
      boolean granted = grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED;
      Log.i(TAG, "RECORD_AUDIO permission result: " + (granted ? "granted" : "denied"));
      MobileWebRenderer.onAudioPermissionResult(granted);
    }
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    int code = event.getKeyCode();
    // Volume keys are always consumed. Only ACTION_DOWN adjusts the music stream, so one press
    // moves one step, and returning true for the up event too keeps the system from acting on it
    // as well.
    if (code == KeyEvent.KEYCODE_VOLUME_UP || code == KeyEvent.KEYCODE_VOLUME_DOWN) {
      if (event.getAction() == KeyEvent.ACTION_DOWN) {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am != null) {
          am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
              code == KeyEvent.KEYCODE_VOLUME_UP
                  ? AudioManager.ADJUST_RAISE
                  : AudioManager.ADJUST_LOWER,
              AudioManager.FLAG_SHOW_UI);
        }
      }
      return true;
    }
    return super.dispatchKeyEvent(event);
  }

}
