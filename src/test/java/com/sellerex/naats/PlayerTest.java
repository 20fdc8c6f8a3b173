/*
 * Robolectric checks of playback, driven by clicks and taps on the main screen and read back from
 * the shared PlayerState.mediaPlayer, the selected index held in GlobalClass and the button
 * images. Tests that play first mark naats as downloaded with download, because a naat without its
 * file is offered for download rather than played. The tests cover pausing and seeking, stepping
 * with wraparound, the repeat and shuffle cycle and its persistence, what a track's end does under
 * each mode, and the menu's screens. They also cover the exit prompt, phone calls, and the
 * notification service that takes over while the screen is paused.
 */
package com.sellerex.naats;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.SeekBar;

import com.allevik.globaldata.GlobalClass;
import com.allevik.globaldata.PlayerState;
import com.allevik.helpers.NotificationHelper;
import com.allevik.services.NotificationService;
import com.naatshareef.mp3.freedownload.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayerTest extends AppTest {

    /**
     * Reads the index the player points at from the application object, where it is shared across
     * screens.
     */
    private static int selected(MainActivity main) {
        return ((GlobalClass) main.getApplication()).selectedIndex;
    }

    @Test
    public void playPausesResumesAndSeeks() throws Exception {
        download(0);
        MainActivity main = startMain();
        click(main, R.id.btnPlay);
        assertTrue(PlayerState.mediaPlayer.isPlaying());
        assertEquals(R.drawable.btn_pause_hover_file, imageOf(main, R.id.btnPlay));

        // Advancing the main looper's clock by a minute lets the screen's timed updates run; the
        // seek bar then shows 60 of 389 seconds, which truncates to 15 percent.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("1:00", text(main, R.id.songCurrentDurationLabel));
        assertEquals("6:29", text(main, R.id.songTotalDurationLabel));
        SeekBar seekBar = (SeekBar) main.findViewById(R.id.seekBarSongs);
        assertEquals(15, seekBar.getProgress());

        click(main, R.id.btnPlay);
        assertFalse(PlayerState.mediaPlayer.isPlaying());
        assertEquals(R.drawable.btn_play_hover_file, imageOf(main, R.id.btnPlay));
        click(main, R.id.btnPlay);
        assertTrue(PlayerState.mediaPlayer.isPlaying());
        assertEquals(R.drawable.btn_pause_hover_file, imageOf(main, R.id.btnPlay));

        // Setting progress alone does not seek; the seek happens in onStopTrackingTouch. Half of
        // 389 seconds, cut to whole seconds, is 194 s, hence 194000 ms rather than 194500.
        seekBar.setProgress(50);
        main.onStopTrackingTouch(seekBar);
        shadowOf(getMainLooper()).idle();
        assertEquals(194000, PlayerState.mediaPlayer.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousWrapAndAskToDownloadWhatIsMissing() throws Exception {
        download(0);
        download(1);
        download(90);
        MainActivity main = startMain();
        click(main, R.id.btnPlay);
        // The first player is kept so the test can check that stepping to the next naat moves it
        // to its END state instead of reusing it.
        MediaPlayer first = PlayerState.mediaPlayer;

        click(main, R.id.btnNext);
        assertEquals("Naat 2", text(main, R.id.txtSongTitle));
        assertTrue(PlayerState.mediaPlayer.isPlaying());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        // The first previous goes back to index 0 and the second wraps round to the last index,
        // 90, shown as Naat 91.
        click(main, R.id.btnPrevious);
        click(main, R.id.btnPrevious);
        assertEquals("Naat 91", text(main, R.id.txtSongTitle));
        assertEquals("91/91", text(main, R.id.txt_index_numbers));
        assertTrue(PlayerState.mediaPlayer.isPlaying());
        click(main, R.id.btnNext);
        assertEquals("1/91", text(main, R.id.txt_index_numbers));
        assertTrue(PlayerState.mediaPlayer.isPlaying());

        // Index 1 is downloaded and plays; index 2 is not, so the player stays stopped on Naat 3
        // and starts DownloadDialogActivity with that naat's file name.
        click(main, R.id.btnNext);
        click(main, R.id.btnNext);
        assertEquals("Naat 3", text(main, R.id.txtSongTitle));
        assertFalse(PlayerState.mediaPlayer.isPlaying());
        Intent dialog = shadowOf(main).getNextStartedActivity();
        assertEquals(DownloadDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("naat_3.mp3", dialog.getStringExtra("ANAME"));
    }

    @Test
    public void repeatAndShuffleCycleClearEachOtherAndAreKept() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Three taps walk the repeat button through its three images, ending back at off; the
        // fourth tap after the loop lights its first image again.
        int[] cycle = {R.drawable.btn_repeat_1_focused, R.drawable.btn_repeat_focused, R.drawable.btn_repeat};
        for (int image : cycle) {
            tap(main, 6);
            assertEquals(image, imageOf(main, R.id.btnRepeat));
        }
        tap(main, 6);
        // Turning shuffle on clears repeat, and turning repeat on clears shuffle, so only one mode
        // is lit at a time.
        tap(main, 7);
        assertEquals(R.drawable.btn_shuffle_focused, imageOf(main, R.id.btnShuffle));
        assertEquals(R.drawable.btn_repeat, imageOf(main, R.id.btnRepeat));
        tap(main, 6);
        assertEquals(R.drawable.btn_shuffle, imageOf(main, R.id.btnShuffle));
        assertEquals(R.drawable.btn_repeat_1_focused, imageOf(main, R.id.btnRepeat));

        // Destroying the screen leaves the mode saved: NotificationHelper then reports 1, the mode
        // shown by the first repeat image, and a fresh screen restores that image.
        controller.pause().stop().destroy();
        assertEquals(1, new NotificationHelper(app).getRepeatMode());
        MainActivity again = startMain();
        assertEquals(R.drawable.btn_repeat_1_focused, imageOf(again, R.id.btnRepeat));
    }

    @Test
    public void aTrackEndFollowsTheModes() throws Exception {
        download(0);
        download(1);
        download(5);
        MainActivity main = startMain();
        click(main, R.id.btnPlay);

        // Only naats 1, 2 and 6 (indices 0, 1 and 5) have files, so a track's end skips all the
        // others.
        tap(main, 6); // repeat one
        finishTrack();
        assertEquals(0, selected(main));
        assertTrue(PlayerState.mediaPlayer.isPlaying());

        // Under repeat all, successive ends go from 0 to 1 to 5 and then wrap to 0.
        tap(main, 6); // repeat all
        finishTrack();
        finishTrack();
        assertEquals("Naat 6", text(main, R.id.txtSongTitle));
        finishTrack();
        assertEquals(0, selected(main));
        assertTrue(PlayerState.mediaPlayer.isPlaying());

        // With repeat off, ends still move through 1 and 5, but the end of index 5, the last
        // downloaded, leaves the selection there and stops playback.
        tap(main, 6); // repeat off
        finishTrack();
        finishTrack();
        assertEquals(5, selected(main));
        assertTrue(PlayerState.mediaPlayer.isPlaying());
        finishTrack();
        assertEquals(5, selected(main));
        assertFalse(PlayerState.mediaPlayer.isPlaying());

        // Shuffle picks the next naat only among the downloaded ones, so the test accepts any of
        // those three indices.
        tap(main, 7); // shuffle
        click(main, R.id.btnPlay);
        finishTrack();
        assertTrue(Arrays.asList(0, 1, 5).contains(selected(main)));
        assertTrue(PlayerState.mediaPlayer.isPlaying());
    }

    @Test
    public void theMenuOpensEachScreen() {
        MainActivity main = startMain();
        // Each tap starts one activity, and getNextStartedActivity takes it off the shadow's
        // queue, so each check reads the intent of the tap just before it.
        tap(main, 8);
        assertEquals(NaatsListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        tap(main, 9);
        Intent policy = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https://apps.example/privacy-policy.html", policy.getDataString());
        tap(main, 10);
        // The send intent is wrapped in a chooser, so it is read from the chooser's EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Download here"));
        tap(main, 13);
        assertEquals(PlaylistActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        tap(main, 14);
        AboutActivity about = next(main, AboutActivity.class);
        assertEquals("Naat Sharif\nVersion 1.0", text(about, R.id.about_text));
    }

    @Test
    public void backAsksBeforeExiting() throws Exception {
        download(0);
        MainActivity main = startMain();
        click(main, R.id.btnPlay);

        main.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to Exit??", shadowOf(dialog).getMessage().toString());
        // The negative button only dismisses the prompt: the screen stays and playback goes on.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(main.isFinishing());
        assertTrue(PlayerState.mediaPlayer.isPlaying());

        // A second back press, confirmed with the positive button, finishes the screen and stops
        // the player.
        main.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(main.isFinishing());
        assertFalse(PlayerState.mediaPlayer.isPlaying());
    }

    @Test
    public void callsPauseAndResumeThePlayer() throws Exception {
        download(0);
        MainActivity main = startMain();
        click(main, R.id.btnPlay);
        TelephonyManager phone = main.getSystemService(TelephonyManager.class);
        // Both a ringing call and an answered one pause the player, and the idle state after
        // either resumes it.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(PlayerState.mediaPlayer.isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(PlayerState.mediaPlayer.isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse(PlayerState.mediaPlayer.isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(PlayerState.mediaPlayer.isPlaying());
    }

    @Test
    public void leavingWhilePlayingShowsTheNotification() throws Exception {
        download(0);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        click(main, R.id.btnPlay);
        // Pausing the screen while a naat plays starts NotificationService; Robolectric only
        // records that start, so the test builds the service from the same intent.
        controller.pause();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        NotificationService service = Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Naat 1", notification.tickerText);
        assertEquals(R.layout.widget, notification.contentView.getLayoutId());

        // A play_song broadcast carries the new title in sName and the file name in sArtist, and
        // the service's foreground notification then shows the new title as its ticker.
        app.sendBroadcast(new Intent("play_song").putExtra("sName", "Naat 2").putExtra("sArtist", "naat_2.mp3"));
        shadowOf(getMainLooper()).idle();
        assertEquals("Naat 2", shadowOf(service).getLastForegroundNotification().tickerText);

        // The screen stops listening, as its exit does; the service's own listener goes on.
        main.telephonyManager.listen(main.phoneStateListener, PhoneStateListener.LISTEN_NONE);
        // With the screen's listener removed, any pause and resume here comes from the service's
        // own call listener.
        TelephonyManager phone = service.getSystemService(TelephonyManager.class);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(PlayerState.mediaPlayer.isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(PlayerState.mediaPlayer.isPlaying());

        // Coming back to the screen stops the service.
        controller.resume();
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
