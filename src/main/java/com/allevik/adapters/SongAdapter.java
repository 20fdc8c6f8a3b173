/*
 * Builds the rows of the naat list. Each row shows a title, a downloaded status read from the
 * application's flags by row position, and a spinner whose choices add the naat to a playlist, set
 * it as ringtone or share it. The row position indexes the flags, the audio file names and the
 * titles alike, so all three must keep the same order. Ringtone and share act on the file in the
 * storage folder, and a toast refuses them until the naat is downloaded.
 */
package com.allevik.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.allevik.database.DownloadDatabase;
import com.allevik.globaldata.GlobalClass;
import com.allevik.globaldata.GlobalSettings;
import com.naatshareef.mp3.freedownload.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One row per naat: its title, whether it is downloaded, and a menu to add it to a playlist, set
 * it as the ringtone or share it.
 */
public class SongAdapter extends ArrayAdapter<String> {

    private Context context;
    private String[] menuItems;
    private String[] audioNames;

    public SongAdapter(Context context, ArrayList<String> titles, String[] menuItems) {
        super(context, R.layout.song_row, titles);
        this.context = context;
        this.menuItems = menuItems;
        // File names run parallel to the titles: audioNames[position] is the file of the row at
        // that position.
        audioNames = context.getResources().getStringArray(R.array.song_audio_names);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when given; its spinner still gets a new adapter and a listener
        // bound to this position.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.song_row, parent, false);
        ((TextView) row.findViewById(R.id.song_title)).setText(getItem(position));
        ((TextView) row.findViewById(R.id.song_status)).setText(isDownloaded(position) ? "Downloaded" : "Not downloaded");

        final Spinner menu = (Spinner) row.findViewById(R.id.song_menu);
        menu.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, menuItems));
        menu.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int item, long id) {
                // Entry 0 is the resting choice, and ignoring it stops the reset below, and the
                // spinner's first selection when shown, from acting.
                if (item == 0) {
                    return;
                }
                onMenuItem(item, position);
                // Puts the spinner back on entry 0 so the same choice can be made again for this
                // row.
                menu.setSelection(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return row;
    }

    private boolean isDownloaded(int position) {
        return ((GlobalClass) context.getApplicationContext()).flags.get(position);
    }

    /**
     * Choice 1 adds the naat to a playlist and needs no file; choice 2 sets the ringtone; any
     * higher choice shares.
     */
    private void onMenuItem(int item, int position) {
        if (item == 1) {
            choosePlaylist(getItem(position));
            return;
        }
        if (!isDownloaded(position)) {
            Toast.makeText(context, "Please download this Naat first", Toast.LENGTH_LONG).show();
            return;
        }
        // URI of the row's file in the storage folder, built only once the download check has
        // passed.
        Uri uri = Uri.fromFile(new File(GlobalSettings.storageFolder, audioNames[position]));
        if (item == 2) {
            // Stores the file URI as the system ringtone setting, which needs the permission to
            // write system settings.
            Settings.System.putString(context.getContentResolver(), Settings.System.RINGTONE, uri.toString());
        } else {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("audio/mp3");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            context.startActivity(Intent.createChooser(share, "Share via"));
        }
    }

    /**
     * Lets the user choose one of the saved playlists, and adds the naat to it.
     */
    private void choosePlaylist(final String title) {
        // Reads the playlist names (column 1 is name in getPlaylists) and closes the database
        // before the dialog shows, so the click handler opens its own connection.
        final List<String> names = new ArrayList<String>();
        DownloadDatabase database = new DownloadDatabase(context);
        database.open();
        Cursor cursor = database.getPlaylists();
        while (cursor.moveToNext()) {
            names.add(cursor.getString(1));
        }
        cursor.close();
        database.close();
        new AlertDialog.Builder(context).setTitle("Add to Playlist")
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DownloadDatabase database = new DownloadDatabase(context);
                        database.open();
                        // which indexes names in the order shown, so it picks the playlist name;
                        // the naat is stored by its title, not by its position.
                        database.insertPlaylistNaat(names.get(which), title);
                        database.close();
                    }
                }).show();
    }
}
