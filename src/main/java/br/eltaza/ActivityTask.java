package br.eltaza;

import android.app.Activity;

/** Runs an AssetUpdater call for an Activity, chosen by opcode. */
public final class ActivityTask implements Runnable {
    public ActivityTask(Activity a, int op) {
        _op = op;
        activity = a;
    }

    /** Opcode. */
    public final int _op;
    /** Activity. */
    public final Activity activity;

    @Override
    public void run() {
        // Only opcode 0 starts the service. Every other value, including negatives, stops it.
        switch (_op) {
            case 0:
                AssetUpdater.startUpdateService(activity);
                break;
            default:
                AssetUpdater.stopUpdateService(activity);
                break;
        }
    }
}
