package com.allevik.format;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.allevik.database.DownloadDatabase;
import com.allevik.globaldata.GlobalSettings;

import java.io.File;

/**
 * The audio files in the storage folder, and the downloads that write them.
 */
public class AudioFileManager {

    public static void prepare(Context context) {
        if (!GlobalSettings.storageFolder.exists()) {
            GlobalSettings.storageFolder.mkdirs();
        }
    }

    /**
     * True when the file stands in the storage folder and no download of that naat is pending.
     */
    public static boolean isDownloaded(Context context, String fileName, int songNo) {
        if (!new File(GlobalSettings.storageFolder, fileName).exists()) {
            return false;
        }
        DownloadDatabase database = new DownloadDatabase(context);
        database.open();
        Cursor cursor = database.getPendingDownloads();
        boolean pending = false;
        while (cursor.moveToNext()) {
            if (cursor.getInt(cursor.getColumnIndex("song_no")) == songNo) {
                pending = true;
            }
        }
        cursor.close();
        database.close();
        return !pending;
    }

    public static void renameTempFile(String tempName, String name) {
        new File(GlobalSettings.storageFolder, tempName).renameTo(new File(GlobalSettings.storageFolder, name));
    }

    /**
     * Drops a given-up download: its temp file and its row.
     */
    public static void deleteTempFile(Context context, String tempName, int songNo) {
        new File(GlobalSettings.storageFolder, tempName).delete();
        DownloadDatabase database = new DownloadDatabase(context);
        database.open();
        database.deleteEntry("song_no", songNo);
        database.close();
    }

    /**
     * Acts on the status in DownloadManager's row: a successful download is finished, a failed one
     * dropped; one still running is left alone.
     */
    public static void handleDownloadStatus(Context context, Cursor managerRow, String tempName, int downloadId, int songNo) {
        int status = managerRow.getInt(managerRow.getColumnIndex(DownloadManager.COLUMN_STATUS));
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            String name = tempName.substring("temp_".length());
            renameTempFile(tempName, name);
            DownloadDatabase database = new DownloadDatabase(context);
            database.open();
            database.deleteEntry("download_id", downloadId);
            database.close();
            sendStatusBroadcast(context, true, name, songNo);
        } else if (status == DownloadManager.STATUS_FAILED) {
            handleMissingDownload(context, tempName, songNo);
        }
    }

    /**
     * DownloadManager no longer knows the download: it is dropped and reported as failed.
     */
    public static void handleMissingDownload(Context context, String tempName, int songNo) {
        deleteTempFile(context, tempName, songNo);
        sendStatusBroadcast(context, false, tempName.substring("temp_".length()), songNo);
    }

    /**
     * Deletes the temp files still left in the storage folder.
     */
    public static void cleanUp() {
        File[] files = GlobalSettings.storageFolder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.getName().startsWith("temp_")) {
                file.delete();
            }
        }
    }

    private static void sendStatusBroadcast(Context context, boolean status, String name, int songNo) {
        Intent intent = new Intent("complete_broadcast");
        intent.putExtra("STATUS", status);
        intent.putExtra("FROM", "surah");
        intent.putExtra("NAME", name);
        intent.putExtra("POSITION", songNo);
        context.sendBroadcast(intent);
    }
}
