package com.allevik.services;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.allevik.database.DownloadDatabase;
import com.allevik.tasks.ZipExtractTask;
import com.allevik.listeners.UnzipStatusListener;
import com.allevik.format.AudioFileManager;
import com.allevik.globaldata.GlobalClass;
import com.allevik.globaldata.GlobalSettings;
import com.allevik.recievers.ServiceAlarmReceiver;

import java.util.Calendar;

/**
 * Service which downloads music files with {@code DownloadManager} and keeps track of them in {@code DownloadDatabase}.
 *
 */

public class DownloadService extends Service implements UnzipStatusListener {

    public static DownloadManager downloadManager;
    private long downloadId; // id of downloading process

    /**
     *  Request code of the alarm's PendingIntent.
     */

    private int alarmRequestCode = 1234;

    private boolean unzipping = false;

    /**
     * BroadcastReceiver which listens for completion of downloading process.
     * <p>
     * Checks the data( song_no, name, temp_name ) of downloading music from the tables of {@code DownloadDatabase}
     * using downloading Id.
     * If the format of downloaded music is mp3 then directly it indicates the completion of downloading of 1 music.
     * Else it indicates the completion of downloading of a zip file and then this receiver calls
     * {@code ZipExtractTask} to unzip the file and extract mp3 files from it in background.
     */

    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            String tempName = "", name = "";

            int rowId = -1;
            int no = -1;

            DownloadDatabase datab = new DownloadDatabase(getApplicationContext());

            datab.open();

            Cursor cursor = datab.getDownloads(); // getting data from DownloadDatabase

            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getInt(cursor.getColumnIndex("download_id")) == (int) id) {
                        rowId = cursor.getInt(cursor.getColumnIndex("_id"));
                        no = cursor.getInt(cursor.getColumnIndex("song_no"));
                        name = cursor.getString(cursor.getColumnIndex("song_name"));
                        tempName = cursor.getString(cursor.getColumnIndex("temp_name"));
                        break;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

            if (rowId != -1) {
                if (name.contains(".mp3")) {
                    AudioFileManager.renameTempFile(tempName, name);
                    Log.e("On Service", "Downloading Complete");

                    sendStatusBroadcast(true, "surah", name, no);
                } else {
                    unzipping = true;
                    ZipExtractTask task = new ZipExtractTask();
                    task.setListener(DownloadService.this);
                    task.execute();
                }
            }
            datab.deleteEntry("_id", rowId);

            cursor = datab.getDownloads();

            if (!cursor.moveToFirst() && !unzipping) {
                /*
                If no more data is present in the DownloadDatabase than stopSelf()
                 */
                Log.e("On Service", "stopSelf");
                stopSelf();
            } else if (!cursor.moveToFirst() && unzipping) {
                /*
                If the DownloadDatabase is empty and zip extracting is running in background then
                cancel the alarm that was set for handling completion of downloading.
                 */
                cancelAlarm();
            }
            cursor.close();

            datab.close();
        }
    };

    /**
     * BroadcastReceiver which listens for new download requests and handles them.
     */

    private BroadcastReceiver downloadingReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                handleDownloadIntent(intent);  // handling downloading request
            }
        }
    };

    /**
     * Schedules a repeating alarm, first fired after 5 seconds and then every 10 seconds.
     */

    public void scheduleAlarm() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, 5);
        Intent i = new Intent(getApplicationContext(), ServiceAlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), alarmRequestCode, i, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), 10 * 1000, pendingIntent);
    }

    /**
     * Enqueues a download request with DownloadManager and records it in DownloadDatabase.
     * If enqueuing fails, the failure is broadcast and the service stops when nothing is left to download.
     */

    public void startDownload(int sNo, String audioName, String tAudioName, String audioTemp, String audioUrl) {

        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadDatabase datab = new DownloadDatabase(getApplicationContext());

        datab.open();

        //Starts Downloading to specified destination
        Uri uri = Uri.parse(audioUrl);

        //Code which creates new download request to upnext download queue
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setAllowedOverRoaming(false);
        request.setTitle("Downloading . . . ");
        request.setDescription(audioName);
        request.setDestinationInExternalPublicDir(GlobalSettings.folderName, audioTemp);

        try {
            downloadId = downloadManager.enqueue(request);
            Log.i("New Download", String.valueOf(downloadId));

            //Updating DownloadDatabase on each new download request made
            datab.insertDownload((int) downloadId, sNo, tAudioName, audioTemp);

        } catch (Exception e) {
            e.printStackTrace();
            //Logic for the UI part which will indicate the status of downloading process if any error occur
            sendStatusBroadcast(false, tAudioName, audioName, sNo);
            /*
            If an error occurs and no more data in DownloadDatabase
             */
            Cursor cursor = datab.getDownloads();
            if (!cursor.moveToFirst() && !unzipping) {
                /*
                If no more data is present in the DownloadDatabase than stopSelf()
                 */
                Log.e("On Service", "stopSelf");
                stopSelf();
            } else if (!cursor.moveToFirst() && unzipping) {
                /*
                If the DownloadDatabase is empty and zip extracting is running in background then
                cancel the alarm that was set for handling completion of downloading.
                 */
                cancelAlarm();
            }
            cursor.close();
        }
        datab.close();
    }

    public void handleDownloadIntent(Intent intent) {

        if (GlobalSettings.serverBaseUrl == null || GlobalSettings.serverZipUrl == null) {
            /*
            updating server links if its not updated
             */
            ((GlobalClass) getApplication()).updateServerUrls();
        }

        String audioName = intent.getStringExtra("NAME");
        int sNo = intent.getIntExtra("POSITION", -1);
        String tAudioName = intent.getStringExtra("ANAME");
        if (!isPlainFileName(tAudioName)) {
            Log.w("Audio Name", "Ignoring download request with invalid file name");
            return;
        }
        String audioTemp = "temp_" + tAudioName;
        String audioUrl = "";
        if (sNo > 90) {
            audioUrl = GlobalSettings.serverZipUrl;
        } else {
            audioUrl = GlobalSettings.serverBaseUrl + tAudioName;
        }

        if (!audioUrl.equals("")) {

            Log.i("Audio Name", audioName);
            Log.i("Temp Audio Name", audioTemp);
            Log.i("Audio Url", audioUrl);

            //Calls startDownload() method to continue with new download request
            startDownload(sNo, audioName, tAudioName, audioTemp, audioUrl);
        }
    }

    /**
     * Checks that a file name names a single entry and does not lead into another folder.
     */

    private static boolean isPlainFileName(String name) {
        if (name == null) {
            return true;
        }
        return name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && !name.equals(".") && !name.equals("..");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Retrieves Download manager instance on service creation.
     */

    @Override
    public void onCreate() {
        super.onCreate();
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Cancels the alarm, removes the pending downloads listed in {@code DownloadDatabase},
     * deletes their temp files and unregisters the receivers.
     */

    @Override
    public void onDestroy() {

        cancelAlarm();

        DownloadDatabase datab = new DownloadDatabase(getApplicationContext());
        datab.open();

        Cursor cursor = datab.getDownloads();

        if (cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndex("download_id"));
                int no = cursor.getInt(cursor.getColumnIndex("song_no"));
                String tempName = cursor.getString(cursor.getColumnIndex("temp_name"));

                downloadManager.remove(id);

                AudioFileManager.deleteTempFile(getApplicationContext(), tempName, no);
            } while (cursor.moveToNext());
        }
        cursor.close();

        datab.close();

        try {
            unregisterReceiver(downloadingReceiver);
            unregisterReceiver(downloadCompleteReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        AudioFileManager.cleanUp();

        super.onDestroy();
        Log.d("Service", "onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("Service", "onStartCommand");

        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        IntentFilter downloadCompleteIntentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        IntentFilter downloadingIntentFilter = new IntentFilter("downloading_broadcast");

        registerReceiver(downloadCompleteReceiver, downloadCompleteIntentFilter);
        registerReceiver(downloadingReceiver, downloadingIntentFilter);

        try {
            scheduleAlarm();  // Scheduling Alarm Manager
            if (intent != null)
                handleDownloadIntent(intent);  // Calling method to handle intent
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Setting service as sticky
        return START_STICKY;
    }

    public void sendStatusBroadcast(boolean status, String from, String name, int pos) {
        Intent intent = new Intent("complete_broadcast");
        intent.putExtra("STATUS", status);
        intent.putExtra("FROM", from);
        intent.putExtra("NAME", name);
        intent.putExtra("POSITION", pos);
        sendBroadcast(intent);
    }

    /**
     * Canceling Alarm which has been set for Handling Completion Downloading.
     */

    public void cancelAlarm() {
        Intent i = new Intent(getApplicationContext(), ServiceAlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), alarmRequestCode, i, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    @Override
    public void onUnzipStatus(boolean status) {
        ((GlobalClass) getApplication()).isPaused = false;
        sendStatusBroadcast(status, "zip", "", -1);
        DownloadDatabase datab = new DownloadDatabase(getApplicationContext());
        datab.open();
        Cursor cursor = datab.getDownloads();
        if (!cursor.moveToFirst()) {
            /*
            If no more data is present in the DownloadDatabase than stopSelf()
             */
            Log.e("On unzipStatus", "stopSelf");
            stopSelf();
        }
        cursor.close();
        datab.close();
        unzipping = false;
    }
}
