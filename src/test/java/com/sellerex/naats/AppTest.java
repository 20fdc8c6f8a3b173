package com.sellerex.naats;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.allevik.globaldata.GlobalSettings;
import com.allevik.globaldata.PlayerState;
import com.allevik.prefs.PrefsManager;
import com.allevik.services.DownloadService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the app's static state set back before each test, as a new process has
 * it, and the device's part (files that stand downloaded, and the player's media).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** Each naat's length on the device: 6:29. */
    static final int DURATION = 389000;

    Application app;

    @Before
    public void resetProcess() {
        app = RuntimeEnvironment.getApplication();
        GlobalSettings.storageFolder = new File(Environment.getExternalStorageDirectory(), GlobalSettings.folderName);
        GlobalSettings.storageFolder.mkdirs();
        GlobalSettings.lastIndex = 90;
        PlayerState.mediaPlayer = new MediaPlayer();
        PlayerState.isPlaying = false;
        PlayerState.position = 0;
        MainActivity.isPlaylistMode = false;
        MainActivity.playlistPositions = null;
        PrefsManager.getInstance(app).release();
        DownloadService.downloadManager = null;
    }

    /** Makes naat number index + 1 stand downloaded, with its media known to the player. */
    static File download(int index) throws IOException {
        File file = new File(GlobalSettings.storageFolder, "naat_" + (index + 1) + ".mp3");
        new FileOutputStream(file).close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        return file;
    }

    static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Builds the activity that the given one started last, as the system would. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Clicks the view with the given tag, as its android:onClick does. */
    static void tap(MainActivity activity, int tag) {
        View view = activity.getWindow().getDecorView().findViewWithTag(String.valueOf(tag));
        view.performClick();
        shadowOf(getMainLooper()).idle();
    }

    static void finishTrack() {
        shadowOf(PlayerState.mediaPlayer).invokeCompletionListener();
        shadowOf(getMainLooper()).idle();
    }

    static void choose(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(getMainLooper()).idle();
    }

    static int imageOf(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
