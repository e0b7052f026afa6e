/*
 * Holds static one-line wrappers around Android calls that exist only from API 26 on, so callers
 * such as UpdateService can check SDK_INT before calling them. None of the methods keeps state,
 * and a channel built and tuned here still has to be registered with NotificationManager by the
 * caller.
 */
package br.eltaza;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * Wrappers for APIs that exist only from API 26 on.
 */
public abstract class NotificationHelper {

    /** API 26+. */
    public static Notification.Builder createDownloadBuilder(Context ctx) {
        // Binds the builder to UpdateService.CHANNEL_ID, so that channel has to be registered
        // before notifications built here can show.
        return new Notification.Builder(ctx, UpdateService.CHANNEL_ID);
    }

    /** API 26+. */
    public static NotificationChannel createProgressChannel() {
        return new NotificationChannel(
                UpdateService.CHANNEL_ID,
                "Update Progress",
                NotificationManager.IMPORTANCE_LOW);
    }

    /** API 26+. */
    public static NotificationChannel getGmsChannel(NotificationManager nm) {
        // Returns null when no channel with this id has been created yet.
        return nm.getNotificationChannel("com.google.android.gms.availability");
    }

    /** API 26+. */
    public static NotificationChannel createGmsChannel(String description) {
        return new NotificationChannel(
                "com.google.android.gms.availability",
                description,
                NotificationManager.IMPORTANCE_HIGH);
    }

    /** API 26+. */
    public static void startForegroundService(Activity activity, Intent intent) {
        // The service started this way must then call startForeground promptly, and UpdateService
        // does this in onCreate.
        activity.startForegroundService(intent);
    }

    /** API 26+. */
    public static void setChannelDescription(NotificationChannel channel) {
        channel.setDescription("Shows download progress when the app is in the background");
    }

    /** API 26+. */
    public static void disableAutofill(MuKeyboardBar.BarEditText edit) {
        edit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
    }

    /** API 26+. */
    public static void disableSound(NotificationChannel channel) {
        // A null sound mutes the channel, but channel settings only apply if they are set before
        // the channel is first created.
        channel.setSound(null, null);
    }

    /** API 26+. */
    public static void disableVibration(NotificationChannel channel) {
        channel.enableVibration(false);
    }

    /** API 26+. */
    public static void hideBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }
}
