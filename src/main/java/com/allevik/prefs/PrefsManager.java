/*
 * Keeps one process-wide instance over the notification_prefs preferences, holding a flag that
 * decides whether clear cancels the app's posted notifications.
 */
package com.allevik.prefs;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Whether the app's notifications are enabled, and clearing the ones it has posted.
 */
public class PrefsManager {

    private static PrefsManager instance;

    private Context context;
    private SharedPreferences preferences;

    private PrefsManager(Context context) {
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences("notification_prefs", Context.MODE_PRIVATE);
    }

    public static synchronized PrefsManager getInstance(Context context) {
        if (instance == null) {
            // Built from the first caller's context; later contexts are ignored, and only the
            // application context is held.
            instance = new PrefsManager(context);
        }
        return instance;
    }

    public void setEnabled(boolean enabled) {
        preferences.edit().putBoolean("enabled", enabled).commit();
    }

    public void clear() {
        // Defaults to false, so nothing is cancelled until setEnabled(true) has been stored.
        if (preferences.getBoolean("enabled", false)) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancelAll();
        }
    }

    public void release() {
        // The next getInstance builds a fresh instance that reads the preferences again.
        instance = null;
    }
}
