/*
 * Static holders for download settings: server URLs that GlobalClass fills in at startup,
 * file-naming values, and the external storage folder, which is resolved when the class loads.
 */
package com.allevik.globaldata;

import android.os.Environment;

import java.io.File;

public class GlobalSettings {
    public static String serverBaseUrl;
    public static String serverZipUrl;
    public static int lastIndex = 90;
    public static String audioExtension = ".mp3";
    public static String fullZipName = "naat-collection-full.zip";
    public static String folderName = "AlleVik/";
    public static File storageFolder = new File(Environment.getExternalStorageDirectory(), folderName);
}
