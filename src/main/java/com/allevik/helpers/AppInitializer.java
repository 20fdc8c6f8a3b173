package com.allevik.helpers;

import android.content.Context;

import com.allevik.format.AudioFileManager;

/**
 * Readies the storage folder at process start, since the download service and its alarm can run
 * before any screen.
 */
public class AppInitializer {

    public void init(Context context) {
        AudioFileManager.prepare(context);
    }
}
