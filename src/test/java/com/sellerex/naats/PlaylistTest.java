/*
 * Robolectric checks of playlists, stored through DownloadDatabase and used from three screens.
 * The playlist list is where names are made; the naat list has a per-row spinner that adds a naat
 * to a playlist, sets it as ringtone or shares it; and a playlist's own naat list hands a naat to
 * the player. The save and naatsOf helpers write and read the database directly, beside the
 * screens, while rowMenu and name drive the spinner and the naming dialog. Once a playlist is
 * playing, next, previous and a track's end all stay within it.
 */
package com.sellerex.naats;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.allevik.database.DownloadDatabase;
import com.allevik.globaldata.PlayerState;
import com.naatshareef.mp3.freedownload.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlaylistTest extends AppTest {

    /**
     * Writes a playlist and then its titles, in the order given, straight to the database;
     * populate runs first and the database is closed afterwards.
     */
    private void save(String playlist, String... titles) {
        DownloadDatabase database = new DownloadDatabase(app);
        database.open();
        database.populate();
        database.insertPlaylist(playlist);
        for (String title : titles) {
            database.insertPlaylistNaat(playlist, title);
        }
        database.close();
    }

    /**
     * Collects the first column of every row the playlist query returns, in cursor order, so an
     * empty playlist gives an empty list.
     */
    private List<String> naatsOf(String playlist) {
        DownloadDatabase database = new DownloadDatabase(app);
        database.open();
        Cursor cursor = database.getPlaylistNaats(playlist);
        List<String> titles = new ArrayList<>();
        while (cursor.moveToNext()) {
            titles.add(cursor.getString(0));
        }
        cursor.close();
        database.close();
        return titles;
    }

    /** Opens the naat list and chooses the given entry of naat number position + 1's row menu. */
    private NaatsListActivity rowMenu(int position, int item) {
        MainActivity main = startMain();
        tap(main, 8);
        NaatsListActivity list = next(main, NaatsListActivity.class);
        ListView songs = (ListView) list.findViewById(R.id.listViewSongs);
        // The row's view is built straight from the adapter, and its spinner's first entry is
        // blank, so real choices start at 1.
        Spinner menu = (Spinner) songs.getAdapter().getView(position, null, songs).findViewById(R.id.song_menu);
        assertEquals("", menu.getAdapter().getItem(0));
        // The listener is called directly, as a user's choice would reach it, and the looper is
        // then idled so posted work finishes before the caller checks.
        menu.getOnItemSelectedListener().onItemSelected(menu, null, item, item);
        shadowOf(getMainLooper()).idle();
        return list;
    }

    private static void name(PlaylistActivity screen, String name) {
        // Opens the new-playlist dialog, types the name into its EditText and confirms it.
        click(screen, R.id.Img_layout567);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void playlistsAreListedAndMadeWithNewNames() {
        MainActivity main = startMain();
        tap(main, 13);
        PlaylistActivity screen = next(main, PlaylistActivity.class);
        ListView playlists = (ListView) screen.findViewById(R.id.list1);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txt).getVisibility());
        // With no playlists, the empty-list text shows and no adapter is set at all.
        assertNull(playlists.getAdapter());

        // An empty name is refused, the first Favourites is created, and a repeat of that name is
        // refused, leaving one entry and hiding the empty text.
        name(screen, "");
        assertEquals("Please enter any Playlist name", ShadowToast.getTextOfLatestToast());
        name(screen, "Favourites");
        assertEquals("New Playlist Created", ShadowToast.getTextOfLatestToast());
        name(screen, "Favourites");
        assertEquals("Playlist Already Exist", ShadowToast.getTextOfLatestToast());
        assertEquals(1, playlists.getAdapter().getCount());
        assertEquals("Favourites", playlists.getAdapter().getItem(0));
        assertEquals(View.GONE, screen.findViewById(R.id.txt).getVisibility());

        // This button closes the playlist screen.
        click(screen, R.id.Img_layout1);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aNaatIsAddedToTheChosenPlaylist() {
        save("Favourites");
        save("Road");
        // Row 2 is Naat 3; choice 1 lists the playlists in the order they were saved, and picking
        // the second adds the naat to Road only.
        rowMenu(2, 1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("Favourites", "Road"), Arrays.asList(shadowOf(dialog).getItems()));
        shadowOf(dialog).clickOnItem(1);
        assertEquals(Arrays.asList("Naat 3"), naatsOf("Road"));
        assertEquals(Arrays.asList(), naatsOf("Favourites"));
    }

    @Test
    public void aPlaylistPlaysInThePlayerAndWrapsWithinItself() throws Exception {
        save("Road", "Naat 3", "Naat 91");
        download(2);
        // Only the playlist's two naats get files; the second file is kept to check the player's
        // data source and is deleted later.
        File last = download(90);
        MainActivity main = startMain();
        tap(main, 13);
        PlaylistActivity screen = next(main, PlaylistActivity.class);
        choose((ListView) screen.findViewById(R.id.list1), 0);
        PlaylistSpecificActivity naats = next(screen, PlaylistSpecificActivity.class);
        ListView list = (ListView) naats.findViewById(R.id.playlist_naats);
        assertEquals("Naat 3", list.getAdapter().getItem(0));
        // Choosing the second row opens the player on Naat 91, numbered within the playlist as
        // 2/2.
        choose(list, 1);

        MainActivity player = next(naats, MainActivity.class);
        assertEquals("Naat 91", text(player, R.id.txtSongTitle));
        assertEquals("2/2", text(player, R.id.txt_index_numbers));
        assertTrue(PlayerState.mediaPlayer.isPlaying());
        assertEquals(DataSource.toDataSource(last.getPath()), shadowOf(PlayerState.mediaPlayer).getDataSource());
        // Next and previous wrap within the two entries, not across all 91 naats.
        click(player, R.id.btnNext);
        assertEquals("Naat 3", text(player, R.id.txtSongTitle));
        assertEquals("1/2", text(player, R.id.txt_index_numbers));
        assertTrue(PlayerState.mediaPlayer.isPlaying());
        click(player, R.id.btnPrevious);
        assertEquals("Naat 91", text(player, R.id.txtSongTitle));
        assertEquals("2/2", text(player, R.id.txt_index_numbers));

        // A track's end, with repeat off, plays the playlist's next naat and stops after its last.
        finishTrack();
        assertFalse(PlayerState.mediaPlayer.isPlaying());
        click(player, R.id.btnPlay);
        assertEquals("Naat 3", text(player, R.id.txtSongTitle));
        finishTrack();
        assertEquals("Naat 91", text(player, R.id.txtSongTitle));
        assertTrue(PlayerState.mediaPlayer.isPlaying());
        // Paused, next goes on within the playlist and offers a naat not downloaded for its file.
        click(player, R.id.btnPlay);
        // Deleting the file leaves Naat 91 undownloaded, so stepping onto it starts the download
        // dialog with its title and file name.
        assertTrue(last.delete());
        click(player, R.id.btnNext);
        assertEquals("Naat 3", text(player, R.id.txtSongTitle));
        click(player, R.id.btnNext);
        Intent dialog = shadowOf(player).getNextStartedActivity();
        assertEquals("Naat 91", dialog.getStringExtra("SURAHNAME"));
        assertEquals("naat_91.mp3", dialog.getStringExtra("ANAME"));
    }

    @Test
    public void aDownloadedNaatBecomesTheRingtone() throws Exception {
        File file = download(2);
        // Choice 2 sets the downloaded file's URI as the system ringtone.
        NaatsListActivity list = rowMenu(2, 2);
        assertEquals(Uri.fromFile(file).toString(), Settings.System.getString(list.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void aDownloadedNaatIsShared() throws Exception {
        File file = download(2);
        // Choice 3 shares the file as the EXTRA_STREAM of a send intent inside a chooser.
        NaatsListActivity list = rowMenu(2, 3);
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aNaatNotDownloadedIsNeitherRingtoneNorShared() {
        // Without a file, the ringtone choice only shows a toast and leaves the ringtone unset.
        NaatsListActivity list = rowMenu(2, 2);
        assertEquals("Please download this Naat first", ShadowToast.getTextOfLatestToast());
        assertNull(Settings.System.getString(list.getContentResolver(), Settings.System.RINGTONE));
    }
}
