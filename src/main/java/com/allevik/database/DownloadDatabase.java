/*
 * Wraps one SQLite file with three tables: downloads in progress by song number and download id,
 * playlists by name, and playlist entries linking a playlist name to a naat title. A caller makes
 * an instance, calls open, runs queries, closes each returned cursor and then calls close.
 * populate must have run once so the tables exist. Queries return rows in _id order, which is
 * insertion order.
 */
package com.allevik.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * SQLite store of the downloads in progress, the playlists and the naats of each playlist.
 */
public class DownloadDatabase {

    private static final String DATABASE_NAME = "naats.db";
    private static final String DOWNLOADS = "downloads";
    private static final String PLAYLISTS = "playlists";
    private static final String PLAYLIST_NAATS = "playlist_naats";

    private Context context;
    private SQLiteDatabase database;

    public DownloadDatabase(Context context) {
        // Holds the application context, so a caller that keeps an instance does not keep an
        // activity alive.
        this.context = context.getApplicationContext();
    }

    public void open() {
        // Until open runs, database is null and every other method fails; each open gives a new
        // handle that close must end.
        database = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
    }

    public void close() {
        database.close();
    }

    /**
     * Creates the tables when missing.
     */
    public void populate() {
        // IF NOT EXISTS means a repeated populate leaves existing tables and their rows as they
        // are.
        database.execSQL("CREATE TABLE IF NOT EXISTS " + DOWNLOADS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "download_id INTEGER, song_no INTEGER, song_name TEXT, temp_name TEXT)");
        database.execSQL("CREATE TABLE IF NOT EXISTS " + PLAYLISTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
        database.execSQL("CREATE TABLE IF NOT EXISTS " + PLAYLIST_NAATS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "playlist TEXT, title TEXT)");
    }

    public void insertDownload(int downloadId, int songNo, String songName, String tempName) {
        ContentValues values = new ContentValues();
        values.put("download_id", downloadId);
        values.put("song_no", songNo);
        values.put("song_name", songName);
        values.put("temp_name", tempName);
        database.insert(DOWNLOADS, null, values);
    }

    public Cursor getDownloads() {
        // All columns, and a null selection, give every row, oldest first.
        return database.query(DOWNLOADS, null, null, null, null, null, "_id");
    }

    public Cursor getPendingDownloads() {
        // Same rows as getDownloads: every row in the table counts as pending.
        return getDownloads();
    }

    public Cursor queryAll() {
        return getDownloads();
    }

    public void deleteEntry(String column, int value) {
        // Deletes every matching row, so deleting by song_no 3 drops all of song 3's downloads at
        // once.
        database.delete(DOWNLOADS, column + " = ?", new String[]{String.valueOf(value)});
    }

    public void insertPlaylist(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        database.insert(PLAYLISTS, null, values);
    }

    /**
     * Columns _id and name, in the order the playlists were made.
     */
    public Cursor getPlaylists() {
        return database.query(PLAYLISTS, new String[]{"_id", "name"}, null, null, null, null, "_id");
    }

    public void insertPlaylistNaat(String playlist, String title) {
        ContentValues values = new ContentValues();
        values.put("playlist", playlist);
        values.put("title", title);
        // Duplicates are kept: adding the same title to a playlist twice makes two rows, and it
        // then lists twice.
        database.insert(PLAYLIST_NAATS, null, values);
    }

    /**
     * The titles of one playlist's naats, in the order they were added.
     */
    public Cursor getPlaylistNaats(String playlist) {
        return database.query(PLAYLIST_NAATS, new String[]{"title"}, "playlist = ?", new String[]{playlist},
                null, null, "_id");
    }
}
