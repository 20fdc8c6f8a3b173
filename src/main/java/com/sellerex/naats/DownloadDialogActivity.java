/*
 * Reads the naat's display name, list position and file name from the starting intent. If that
 * file is already in the storage folder, the screen finishes at once; otherwise it shows three
 * buttons. Both download buttons go through requestDownload, which sends the same three extras as
 * a broadcast to a running service or in an intent that starts it, and then closes the dialog.
 */
package com.sellerex.naats;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.allevik.globaldata.GlobalClass;
import com.allevik.globaldata.GlobalSettings;
import com.allevik.services.DownloadService;
import com.naatshareef.mp3.freedownload.R;

import java.io.File;

/**
 * Asks whether to download the chosen naat, or all naats as one zip, and hands the request to
 * DownloadService. A file already downloaded finishes this screen with RESULT_OK.
 */
public class DownloadDialogActivity extends Activity {

    String surahName;
    int position;
    String audioName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        surahName = getIntent().getStringExtra("SURAHNAME");
        // -1 when the extra is missing.
        position = getIntent().getIntExtra("POSITION", -1);
        audioName = getIntent().getStringExtra("ANAME");

        // Checked before the layout is set, so an already downloaded naat never shows the dialog
        // and the caller gets RESULT_OK.
        if (new File(GlobalSettings.storageFolder, audioName).exists()) {
            setResult(RESULT_OK);
            finish();
            return;
        }

        setContentView(R.layout.download_dialog);
        ((TextView) findViewById(R.id.dialog_text)).setText("Download " + surahName + "?");
        findViewById(R.id.btn_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestDownload(surahName, position, audioName);
            }
        });
        findViewById(R.id.btn_download_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A POSITION above 90 asks for the whole collection as one zip.
                requestDownload("All Naats", 91, GlobalSettings.fullZipName);
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void requestDownload(String name, int pos, String fileName) {
        // A running service is reached by broadcast, so it gets the request without a second
        // start; otherwise the intent starts it with the request.
        boolean running = ((GlobalClass) getApplication()).isDownloadServiceRunning();
        Intent intent = running ? new Intent("downloading_broadcast") : new Intent(this, DownloadService.class);
        intent.putExtra("NAME", name);
        intent.putExtra("POSITION", pos);
        intent.putExtra("ANAME", fileName);
        if (running) {
            sendBroadcast(intent);
        } else {
            startService(intent);
        }
        // Finishes whichever way the request went, without setting a result.
        finish();
    }
}
