/*
 * Application subclass holding process-wide mutable state that the app's components share:
 * download lists, playback flags, the storage folder and a typeface. onCreate runs an
 * AppInitializer, writes region-specific server URLs into GlobalSettings from the device's
 * time-zone offset, enables PrefsManager and loads a font asset. isDownloadServiceRunning lets
 * callers such as ServiceAlarmReceiver check whether DownloadService is already up before they
 * start it.
 */
package com.allevik.globaldata;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Environment;

import com.allevik.helpers.AppInitializer;
import com.allevik.prefs.PrefsManager;
import com.allevik.models.DownloadItem;
import com.allevik.services.DownloadService;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class GlobalClass extends Application {

    public boolean isDownloadServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Scans every running service and matches DownloadService by its fully qualified class
        // name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DownloadService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static AppInitializer initializer;
    public int selectedIndex = 0;

    public boolean isDownloading = false;

    public ArrayList<DownloadItem> downloads = new ArrayList<>();
    public ArrayList<Boolean> flags = new ArrayList<>();
    public ArrayList<Integer> ids = new ArrayList<>();

    public List<String> names = new ArrayList<>();
    public String folderName = "AlleVik/";
    /**
     * Resolved when the Application object is constructed, as a folder under the external storage
     * root.
     */
    public File folder = new File(Environment.getExternalStorageDirectory(), folderName);
    public String path = "";
    public boolean isPaused = false;
    public boolean isReady = false;
    public ArrayList<DownloadItem> tracks = new ArrayList<>();
    public Typeface typeface;

    // Picks the storage region from the device's UTC offset in hours.
    public void updateServerUrls() {
        Date d = new Date();
        TimeZone tz = TimeZone.getDefault();
        long milliseconds = tz.getOffset(d.getTime());
        // The offset in milliseconds becomes fractional hours, so 19800000 ms gives 5.5, which
        // lands in the first band.
        double hours = milliseconds / 1000 / 60 / 60.0;

        if (hours >= 4 && hours <= 13) {
            GlobalSettings.serverBaseUrl = "https://storage.example/media_servers_as/islamicapps/naat/";
            GlobalSettings.serverZipUrl = "https://storage.example/media_servers_as/islamicapps/naat/naat_collection.zip";
        } else if (hours >= -13 && hours <= -4) {
            GlobalSettings.serverBaseUrl = "https://storage.example/media_servers/islamicapps/naat/";
            GlobalSettings.serverZipUrl = "https://storage.example/media_servers/islamicapps/naat/naat_collection.zip";
        } else {
            GlobalSettings.serverBaseUrl = "https://storage.example/media_servers_eu/islamicapps/naat/";
            GlobalSettings.serverZipUrl = "https://storage.example/media_servers_eu/islamicapps/naat/naat_collection.zip";
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        initializer = new AppInitializer();
        initializer.init(this);

        // This must run before anything reads GlobalSettings.serverBaseUrl, because that field
        // stays null until then.
        updateServerUrls();
        PrefsManager manager = PrefsManager.getInstance(this);
        manager.setEnabled(true);

        // createFromAsset throws a RuntimeException if the font asset cannot be read, which stops
        // application start.
        typeface = Typeface.createFromAsset(getAssets(), "Roboto_Light.ttf");
    }

}
