/*
 * Second step of a restart. It kills the pid from the extra unless it is missing (-1) or its own,
 * starts the app's launcher activity in a cleared new task, finishes, and then exits its own
 * process.
 */
package br.eltaza.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class MuRestartActivity extends Activity {

  static final String EXTRA_OLD_PID = "mu_old_pid";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    int oldPid = getIntent().getIntExtra(EXTRA_OLD_PID, -1);
    Log.i("MuRestart", "reabrindo o jogo (pid antigo " + oldPid + ")");

    if (oldPid > 0 && oldPid != android.os.Process.myPid()) {
      android.os.Process.killProcess(oldPid);
    }

    Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
    if (launch != null) {
      launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      startActivity(launch);
    }
    finish();

    Runtime.getRuntime().exit(0);
  }
}
