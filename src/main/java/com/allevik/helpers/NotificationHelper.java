/*
 * Keeps the player's repeat and shuffle modes in the player_settings preferences, where they
 * outlive the process. The selected index comes from the application object and lasts only as long
 * as that object.
 */
package com.allevik.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.allevik.globaldata.GlobalClass;

/**
 * The player's saved settings: repeat and shuffle modes, and the naat now selected.
 */
public class NotificationHelper {

    private Context context;
    private SharedPreferences preferences;

    public NotificationHelper(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("player_settings", Context.MODE_PRIVATE);
    }

    public int getRepeatMode() {
        // Both modes read 0 until first set.
        return preferences.getInt("repeat_mode", 0);
    }

    public void setRepeatMode(int repeatMode) {
        // commit writes synchronously, so the value is stored when this returns.
        preferences.edit().putInt("repeat_mode", repeatMode).commit();
    }

    public int getShuffleMode() {
        return preferences.getInt("shuffle_mode", 0);
    }

    public void setShuffleMode(int shuffleMode) {
        preferences.edit().putInt("shuffle_mode", shuffleMode).commit();
    }

    public int getCurrentIndex() {
        return ((GlobalClass) context.getApplicationContext()).selectedIndex;
    }
}
