/*
 * Receiver that compares the pending-download table with DownloadService and acts on the result.
 * With pending rows and no running service, it starts the service. With the service running, it
 * asks the system DownloadManager about each row's download id and hands each result to
 * AudioFileManager. With no pending rows, it stops the service and aborts the broadcast.
 */
package com.allevik.recievers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.allevik.database.DownloadDatabase;
import com.allevik.format.AudioFileManager;
import com.allevik.globaldata.GlobalClass;
import com.allevik.services.DownloadService;

public class ServiceAlarmReceiver extends BroadcastReceiver {

    private DownloadDatabase database;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("onReceive", "Enter");
        database = new DownloadDatabase(context);
        database.open();

        Cursor cursor = database.getPendingDownloads();
        if (cursor.moveToFirst()) {
            GlobalClass global = (GlobalClass) context.getApplicationContext();
            if (!global.isDownloadServiceRunning()) {
                Intent downIntent = new Intent(context, DownloadService.class);
                context.startService(downIntent);
                Log.d("onReceive", "Service Started");
            } else {
                Log.d("onReceive", "Service Running");
                // A do-while is used because moveToFirst already placed the cursor on the first
                // row, so that row is handled too.
                do {
                    int id = cursor.getInt(cursor.getColumnIndex("download_id"));
                    int no = cursor.getInt(cursor.getColumnIndex("song_no"));
                    String tempName = cursor.getString(cursor.getColumnIndex("temp_name"));
                    try {
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(id);
                        // A NullPointerException here, for example from an unset static
                        // downloadManager, is printed, and the loop moves on to the next row.
                        Cursor manCursor = DownloadService.downloadManager.query(query);
                        if (manCursor.moveToFirst()) {
                            AudioFileManager.handleDownloadStatus(context, manCursor, tempName, id, no);
                        } else {
                            // When DownloadManager has no record for the id, the download is
                            // treated as missing.
                            AudioFileManager.handleMissingDownload(context, tempName, no);
                        }
                        manCursor.close();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
        } else {
            Intent downIntent = new Intent(context, DownloadService.class);
            context.stopService(downIntent);
            // For an ordered broadcast, this keeps lower-priority receivers from getting it.
            abortBroadcast();
            Log.e("onReceive", "Service Stopped");
        }
        // Both branches reach this point, so the cursor and database are released once per
        // broadcast.
        cursor.close();
        database.close();
    }

}
