/*
 * Static playback state: one process-wide MediaPlayer, a playing flag and a position.
 */
package com.allevik.globaldata;

import android.media.MediaPlayer;

public class PlayerState {
    public static MediaPlayer mediaPlayer = new MediaPlayer();
    public static boolean isPlaying = false;
    public static int position;
}
