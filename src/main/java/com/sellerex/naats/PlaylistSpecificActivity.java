/*
 * Loads the titles of the playlist named by the name extra into a static list and shows them. A
 * click saves the playlist to the mypref preferences and opens MainActivity at the chosen entry,
 * with each title's position in the full title array.
 */
package com.sellerex.naats;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.allevik.database.DownloadDatabase;
import com.naatshareef.mp3.freedownload.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the naats of one playlist; choosing one plays it in the player in playlist mode.
 */
public class PlaylistSpecificActivity extends Activity {

    /**
     * Public and static, so it outlives this activity and holds the last opened playlist's titles;
     * each onCreate replaces it with a new list.
     */
    public static List<String> selectedTitles = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlist_specific);

        selectedTitles = new ArrayList<String>();
        DownloadDatabase database = new DownloadDatabase(this);
        database.open();
        Cursor cursor = database.getPlaylistNaats(getIntent().getStringExtra("name"));
        while (cursor.moveToNext()) {
            selectedTitles.add(cursor.getString(0));
        }
        cursor.close();
        database.close();

        ListView listView = (ListView) findViewById(R.id.playlist_naats);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, selectedTitles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                playFromPlaylist(position);
            }
        });
    }

    /**
     * Saves the playlist as MainActivity reads it in playlist mode: "isplaylist", and the titles,
     * each behind a comma, in "list_playlist".
     */
    private void playFromPlaylist(int position) {
        // Maps each title to its index in song_titles, and a title not found there gives -1. For
        // example, titles Naat 2 and Naat 5 give the string ",Naat 2,Naat 5" and positions [1, 4]
        // if song_titles holds them at 1 and 4.
        List<String> allTitles = Arrays.asList(getResources().getStringArray(R.array.song_titles));
        StringBuilder list = new StringBuilder();
        ArrayList<Integer> positions = new ArrayList<Integer>();
        for (String title : selectedTitles) {
            list.append(",").append(title);
            positions.add(allTitles.indexOf(title));
        }
        SharedPreferences.Editor editor = getSharedPreferences("mypref", MODE_PRIVATE).edit();
        editor.putBoolean("isplaylist", true);
        editor.putString("list_playlist", list.toString());
        editor.commit();

        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP closes the screens above an existing MainActivity; without
        // FLAG_ACTIVITY_SINGLE_TOP that instance is also recreated with this intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The clicked row's index within this playlist, passed as a string.
        intent.putExtra("position", String.valueOf(position));
        intent.putIntegerArrayListExtra("position_arr", positions);
        startActivity(intent);
    }
}
