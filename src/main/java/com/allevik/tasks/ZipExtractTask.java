/*
 * Runs the extraction off the main thread: doInBackground writes each file entry of the temp zip
 * into the storage folder, then onPostExecute hands the result to the listener on the main thread.
 * The listener should be set before execute, since it is read only at the end.
 */
package com.allevik.tasks;

import android.os.AsyncTask;

import com.allevik.globaldata.GlobalSettings;
import com.allevik.listeners.UnzipStatusListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts the downloaded zip of all naats into the storage folder, by file name, then deletes the
 * zip and tells the listener whether it succeeded.
 */
public class ZipExtractTask extends AsyncTask<Void, Void, Boolean> {

    private UnzipStatusListener listener;

    public void setListener(UnzipStatusListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        File zip = new File(GlobalSettings.storageFolder, "temp_" + GlobalSettings.fullZipName);
        // Any IOException, while opening the zip or writing any entry, gives false; entries
        // written before it stay in the folder.
        boolean success = true;
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            byte[] buffer = new byte[8192];
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                // Drops the entry's folders, so naats/naat_1.mp3 lands as naat_1.mp3 in the
                // storage folder, replacing a file of that name.
                File target = new File(GlobalSettings.storageFolder, new File(entry.getName()).getName());
                try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                    int count;
                    // read returns -1 at the end of the entry, which ends the copy.
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        }
        // The zip is deleted on success and on failure alike.
        zip.delete();
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onUnzipStatus(success);
        }
    }
}
