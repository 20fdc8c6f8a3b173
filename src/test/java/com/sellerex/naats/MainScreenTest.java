/*
 * Robolectric checks of the main player screen as it first opens and of a start that asks it to
 * exit. On first open it shows the first of 91 naats with its length, idle play and mode buttons,
 * a hidden ad, and a side menu that appears only after a tap. A start flagged to exit finishes at
 * once. Both tests use helpers inherited from AppTest to start the screen and read its views.
 */
package com.sellerex.naats;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.naatshareef.mp3.freedownload.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainScreenTest extends AppTest {

    @Test
    public void theAppStartsOnTheFirstNaatAndTheMenuOpens() {
        MainActivity main = startMain();
        assertEquals("Naat 1", text(main, R.id.txtSongTitle));
        // The index label counts from one over all 91 naats, so index 0 reads 1/91.
        assertEquals("1/91", text(main, R.id.txt_index_numbers));
        assertEquals("0:00", text(main, R.id.songCurrentDurationLabel));
        assertEquals("6:29", text(main, R.id.songTotalDurationLabel));
        assertEquals(R.drawable.btn_play_hover_file, imageOf(main, R.id.btnPlay));
        assertEquals(R.drawable.btn_previous, imageOf(main, R.id.btnPrevious));
        assertEquals(R.drawable.btn_next, imageOf(main, R.id.btnNext));
        assertEquals(R.drawable.btn_repeat, imageOf(main, R.id.btnRepeat));
        assertEquals(R.drawable.btn_shuffle, imageOf(main, R.id.btnShuffle));
        // With a network the screen asks for an ad; the stand-in answers no fill, which hides it.
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());

        View menu = main.findViewById(R.id.Tracks_menu_textView);
        assertEquals(false, menu.isShown());
        tap(main, 11);
        assertEquals(true, menu.isShown());
        assertEquals("Tracks", text(main, R.id.Tracks_menu_textView));
        assertEquals("Playlists", text(main, R.id.Playlists_menu_textView));
        assertEquals("Share", text(main, R.id.Share_menu_textView));
        assertEquals("About", text(main, R.id.About_menu_textView));
        // This menu entry has no id lookup here and is found through its view tag instead.
        assertEquals("Privacy Policy", ((TextView) main.getWindow().getDecorView().findViewWithTag("9")).getText());
    }

    @Test
    public void anExitStartClosesAtOnce() {
        // A true EXIT extra makes onCreate finish the activity, so isFinishing already holds after
        // create alone.
        Intent exit = new Intent(app, MainActivity.class).putExtra("EXIT", true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, exit).create();
        assertTrue(controller.get().isFinishing());
        // Finished in onCreate, the activity is never resumed: the system destroys it next.
        controller.destroy();
    }
}
