/*
 * Plays a catalog of audio tracks, or a user playlist, from files in an app folder on external
 * storage, and opens a download dialog when a track's file is missing. Playback state is shared
 * through the static PlayerState (one MediaPlayer plus position and isPlaying flags) and the
 * application object (downloads list, selectedIndex, and the flags and ids lists of which files
 * exist), so other screens and services see the same state. Clicks reach onClick by view tag and
 * drive startPlayback and stopPlayback; startPlayback calls playSong, which loads the file and
 * installs a completion listener that picks the next track from the repeat and shuffle modes. A
 * handler loop refreshes the seek bar and time labels, a receiver rescans files after downloads,
 * and a phone listener pauses for calls. onPause hands a playing track to a notification service
 * and onResume takes it back.
 */
package com.sellerex.naats;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.allevik.database.DownloadDatabase;
import com.allevik.format.AudioFileManager;
import com.allevik.format.TimeFormatter;
import com.allevik.globaldata.AnalyticsTracker;
import com.allevik.globaldata.GlobalClass;
import com.allevik.globaldata.GlobalSettings;
import com.allevik.globaldata.PlayerState;
import com.allevik.models.DownloadItem;
import com.allevik.prefs.PrefsManager;
import com.allevik.services.DownloadService;
import com.allevik.services.NotificationService;
import com.allevik.helpers.NotificationHelper;
import com.naatshareef.mp3.freedownload.R;
import com.sdk.Installer;
import com.sdk.lifecycle.LifecycleHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Implements the seek bar listener so that when the user releases a drag, the shared player seeks
 * to the chosen point.
 */
public class MainActivity extends Activity implements SeekBar.OnSeekBarChangeListener {

    TextView songTitleText;

    /**
     * Set to true when playSong opens the download dialog. While it is true, the next and previous
     * cases in onClick do nothing. onResume clears it.
     */
    private boolean downloadPending = false;
    /**
     * Cleared when the chosen file is missing, so startPlayback stops instead of starting.
     * playSong sets it again after a successful load, and the download receiver sets it after a
     * finished download.
     */
    boolean autoPlay = true;
    boolean isDownloadingZip = false;
    AdView adView;
    ImageView adImage;
    /**
     * Repeat mode: 0 is off, 1 repeats one track and 2 repeats all, matching the icons set in
     * updateRepeatShuffleButtons. Shuffle mode is 0 for off and 1 for on. Both are saved through
     * playbackSettings in onPause and read back on resume.
     */
    int repeatMode = 0;
    int shuffleMode = 0;
    /**
     * Runs progressRunnable on the main thread. Every start or resume path calls
     * scheduleProgressUpdate, and every pause or stop path removes the callbacks, so the loop runs
     * only while audio plays.
     */
    private Handler progressHandler = new Handler();
    private final Handler adHandler = new Handler();
    /**
     * Delay in milliseconds before an ad retry. loadAd replaces it with adRetryDelay when there is
     * no network, so retries come every 10000 ms while offline.
     */
    private int adDelay = 3000;
    private int adRetryDelay = 10000;
    boolean exiting = false;
    Context context = this;
    /**
     * True while this screen opens the track list. onPause then returns before starting the
     * notification service, and onResume resets it to false.
     */
    private boolean leavingScreen = false;
    /**
     * Limits registerReceiver to the first onResume and tells onDestroy whether there is a
     * registration to undo.
     */
    private boolean receiverRegistered = false;

    SharedPreferences preferences;

    /**
     * Static reference to the most recently created instance, set in onCreate.
     */
    public static Activity currentActivity;

    TelephonyManager telephonyManager;

    /**
     * The "position" string extra from the launching intent. When it is not null, the screen was
     * opened to play an entry of a playlist.
     */
    public static String startPositionExtra = "";

    /**
     * When true, playPosition reads the catalog index from playlistPositions at playlistIndex, and
     * the index label counts playlist entries instead of catalog tracks.
     */
    public static boolean isPlaylistMode;

    boolean wasPlayingOnResume = false;
    Intent notificationServiceIntent;

    NotificationHelper playbackSettings;

    String preferencesName = "mypref";
    /**
     * songTitles and audioFileNames are parallel arrays: index i of each names the same track.
     * Both are loaded from resources in onCreate. loadSongList swaps them for the playlist tracks
     * when the application's isReady flag is set.
     */
    public  String[] songTitles = {};  //names
    private String[] audioFileNames = {}; //filenames
    /**
     * Slot in playlistPositions used in playlist mode. Next, previous and the completion listener
     * move it and wrap it between 0 and GlobalSettings.lastIndex.
     */
    int playlistIndex;
    /**
     * Catalog indices of the playlist, taken from the "position_arr" extra. It stays null when the
     * launching intent lacks that extra.
     */
    public static ArrayList<Integer> playlistPositions;

    /**
     * All UI Controls
     **/
    ImageView coverImageView;
    public ImageView naatListView;
    TextView mainHeaderText;
    TextView aboutMenuText;
    TextView shareMenuText;
    TextView tracksMenuText;
    TextView playlistsMenuText;
    ImageButton playButton;
    ImageButton previousButton;
    ImageButton nextButton;
    ImageButton repeatButton;
    ImageButton shuffleButton;
    SeekBar seekBar;
    TextView currentDurationText;
    TextView totalDurationText;
    TextView indexText;
    TextView slideHeaderText;
    TextView playlistMenuText;


    /**
     * Converts millisecond positions to label text, and converts between seek bar progress and
     * playback position.
     */
    TimeFormatter timeFormatter;

    String fontFileName = "helvetica.ttf";

    /**
     * SlidingMenu
     **/
    SlidingMenu slidingMenu;


    /**
     * Pauses the shared player when a call rings or goes off-hook, and resumes on idle only if the
     * pause came from here. Example: music plays and a call rings, so playback pauses and
     * pausedByCall becomes true. Answering makes the state off-hook, but the player is already
     * paused, so the flag stays true. Hanging up makes the state idle, which restarts playback and
     * the progress loop. If the user had paused before the call, the flag stays false and idle
     * resumes nothing.
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {

        private boolean pausedByCall = false;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // When no player exists, every state is ignored, including the superclass call at the
            // end.
            if (PlayerState.mediaPlayer != null) {
                if (state == TelephonyManager.CALL_STATE_RINGING) {

                    // Phone is ringing
                    progressHandler.removeCallbacks(progressRunnable);
                    if (PlayerState.mediaPlayer.isPlaying()) {
                        pausedByCall = true;
                        PlayerState.mediaPlayer.pause();

                    }
                } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                    // Phone idle. Start playing.
                    if (pausedByCall) {


                        if (PlayerState.mediaPlayer != null) {
                            pausedByCall = false;
                            scheduleProgressUpdate();
                            PlayerState.mediaPlayer.start();

                        }
                    }
                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    // A call is dialing, active or on hold
                    progressHandler.removeCallbacks(progressRunnable);
                    if (PlayerState.mediaPlayer.isPlaying()) {
                        pausedByCall = true;
                        PlayerState.mediaPlayer.pause();

                    }

                }
                super.onCallStateChanged(state, incomingNumber);
            }

        }
    };

    /**
     * Reads the player's duration and position, writes both labels and the seek bar, then reposts
     * itself after 10 ms. It keeps running until progressHandler's callbacks are removed or the
     * shared player becomes null.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (PlayerState.mediaPlayer != null) {
                long totalDuration = PlayerState.mediaPlayer.getDuration();
                long currentDuration = PlayerState.mediaPlayer.getCurrentPosition();
                totalDurationText.setText(timeFormatter.formatDuration(totalDuration));
                currentDurationText.setText(timeFormatter.formatDuration(currentDuration));
                // percentage turns position and duration into seek bar progress.
                // onStopTrackingTouch does the reverse with scaleByPercent.
                seekBar.setProgress(timeFormatter.percentage(currentDuration, totalDuration));

                progressHandler.postDelayed(this, 10);
            }
        }
    };


    /**
     * Handles "complete_broadcast" intents (registered in onResume) that carry STATUS, FROM, NAME
     * and POSITION extras. On success for a single track, it reads the title at POSITION in
     * downloads. If the player exists but is idle, it selects that track, resets playback and
     * reports completion. On failure it shows a message naming the source. Either way it ends with
     * refreshDownloadStatus, so flags and ids include the new file.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            if (arg1 != null) {
                boolean status = arg1.getBooleanExtra("STATUS", false);
                String from = arg1.getStringExtra("FROM");
                String name = arg1.getStringExtra("NAME");
                // POSITION defaults to -1 when the extra is absent. The single-track success
                // branch uses it as an index into downloads.
                int position = arg1.getIntExtra("POSITION", -1);

                if (status) {

                    // A "zip" success only shows the completion message while isDownloadingZip is
                    // false. Otherwise it falls through to the single-track branch.
                    if (from.equals("zip") && (!isDownloadingZip)) {
                        showToast("Naat Downloading Completely");
                    } else {
                        String surahName = ((GlobalClass) getApplication()).downloads.get(position).getTitle();

                        if (PlayerState.mediaPlayer != null) {
                            if (!PlayerState.mediaPlayer.isPlaying()) {
                                // Restoring autoPlay and pointing selectedIndex at the finished
                                // download means the next startPlayback plays that track.
                                autoPlay = true;
                                ((GlobalClass) getApplication()).selectedIndex = position;

                                try{
                                    stopPlayback();
                                }catch(Exception e){}
                                showToast("Downloading Naat:  " + surahName + " has been finished!");
                            }
                        } else {
                            showToast("Downloading Naat:  " + surahName + " has been canceled!");
                        }
                    }

                } else {
                    String errorMsg = "";
                    if (from.equals("zip")) {
                        errorMsg = "Error Occurred downloading Naats";
                    } else {
                        errorMsg = "Error Occurred downloading Naats " + name;
                    }
                    showToast(errorMsg);
                }
                refreshDownloadStatus();

            }
        }
    };


    /**
     * Compares the title with the first 90 entries of R.array.song_titles and returns the first
     * match. An unmatched title returns 0, so it maps to the first track. The resource array must
     * hold at least 90 entries for the loop to complete.
     */
    public int getTitleIndex(String title) {
        int index = 0;
        String[] allTitles = getResources().getStringArray(R.array.song_titles);

        for (int i = 0; i<90;i++) {
            if (title.equals(allTitles[i])) {
                index = i;
                break;
            }
        }
        return index;
    }


    /**
     * Opens the download database, populates it and closes it. Any exception is swallowed, so
     * onCreate continues even if this step fails.
     */
    public void setUpDatabase(){
        DownloadDatabase dbDownloadHelper = new DownloadDatabase(this);
        try{
            dbDownloadHelper.open();
            dbDownloadHelper.populate();
            dbDownloadHelper.close();
        }catch(Exception e){}
    }


    public int findSongIndexByName(String title){
        int index = 0;
        // Scans the downloads entries for every title. No match returns 0.
        for(int i=0;i<songTitles.length;i++){
            // The loop is bounded by songTitles.length, so downloads must hold at least that many
            // entries.
            if(((GlobalClass) getApplication()).downloads.get(i).getTitle().equals(title)){
                index = i;
                break;
            }
        }
        return index;
    }


    /**
     * Prepares AudioFileManager, then starts DownloadService only if the database has at least one
     * row and the service is not already running. This avoids a second start. The cursor and the
     * database are closed in both cases.
     */
    public void startDownloadIfNeeded(){
        AudioFileManager.prepare(this);
        DownloadDatabase dbDownloadHelper=new DownloadDatabase(this);
        dbDownloadHelper.open();
        Cursor fileCursor = dbDownloadHelper.queryAll();
        if(fileCursor.moveToFirst() && ((GlobalClass) getApplication()).isDownloadServiceRunning() == false) {
            Intent dService = new Intent(MainActivity.this, DownloadService.class);
            startService(dService);
        }
        fileCursor.close();
        dbDownloadHelper.close();
    }


    /**
     * Setup order matters here. The resource arrays are loaded before loadSongList reads them.
     * Preferences and the app folder exist before refreshDownloadStatus builds paths.
     * playbackSettings is built before updateRepeatShuffleButtons reads it. The sliding menu is
     * inflated before its text views are looked up.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // hides the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        if( Build.VERSION.SDK_INT >= 15)
            Installer.install( getApplicationContext() );

        // finish() does not return from onCreate, so the remaining setup below still runs before
        // the activity is torn down.
        if(getIntent().getBooleanExtra("EXIT", false)){
            finish();
        }

        if(Build.VERSION.SDK_INT >=23)
        {
            // The request for both storage permissions, with request code 1004, is made only when
            // neither permission is granted.
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        MainActivity.this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                        1004);
            }else{
                Log.e("DB", "PERMISSION GRANTED");
            }
        }

        context = this;

        currentActivity = this;

        // Both arrays come from resources and must have equal length, because loadSongList pairs
        // them by index.
        audioFileNames = getResources().getStringArray(R.array.song_audio_names);
        songTitles = getResources().getStringArray(R.array.song_titles);

        setupAds();


        AnalyticsTracker.getInstance(this).sendScreenView("Index Screen");

        coverImageView = (ImageView) findViewById(R.id.Cover_imageView);

        naatListView = (ImageView) findViewById(R.id.naat_list);


        // The "mypref" file holds the "isplaylist" flag and the "list_playlist" string read by
        // playSong.
        preferences = getSharedPreferences(preferencesName, 0);
        // Must run before loadSongList, whose refreshDownloadStatus builds each file path from the
        // folder set here.
        createAppFolder();
        songTitleText = (TextView) findViewById(R.id.txtSongTitle);
        mainHeaderText = (TextView) findViewById(R.id.Main_Header_textView);
        playButton = (ImageButton) findViewById(R.id.btnPlay);
        previousButton = (ImageButton) findViewById(R.id.btnPrevious);
        nextButton = (ImageButton) findViewById(R.id.btnNext);
        repeatButton = (ImageButton) findViewById(R.id.btnRepeat);
        shuffleButton = (ImageButton) findViewById(R.id.btnShuffle);
        indexText = (TextView) findViewById(R.id.txt_index_numbers);
        currentDurationText = (TextView) findViewById(R.id.songCurrentDurationLabel);
        totalDurationText = (TextView) findViewById(R.id.songTotalDurationLabel);

        seekBar = (SeekBar) findViewById(R.id.seekBarSongs);
        seekBar.setOnSeekBarChangeListener(MainActivity.this);


        timeFormatter = new TimeFormatter();
        playbackSettings = new NotificationHelper(context);
        // Needs the repeat and shuffle buttons found above and the playbackSettings built just
        // before it.
        updateRepeatShuffleButtons();
        // Builds the track list and file status first, then fills the database, and only then
        // starts the download service if rows are waiting.
        loadSongList();
        setUpDatabase();
        startDownloadIfNeeded();

        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMode(SlidingMenu.LEFT);

        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingMenu.setFadeDegree(0.5f);
        slidingMenu.attachToActivity(this,
                SlidingMenu.SLIDING_CONTENT);

        // The menu text views below exist only after setMenu inflates slide_menu, so the lookups
        // must come after this call.
        slidingMenu.setMenu(R.layout.slide_menu);


        slideHeaderText = (TextView) findViewById(R.id.SlideMenu_Header_textView);
        tracksMenuText = (TextView) findViewById(R.id.Tracks_menu_textView);
        playlistMenuText = (TextView) findViewById(R.id.playlist_menu_textView);

        aboutMenuText = (TextView) findViewById(R.id.About_menu_textView);
        shareMenuText = (TextView) findViewById(R.id.Share_menu_textView);
        playlistsMenuText = (TextView) findViewById(R.id.Playlists_menu_textView);


        // Decides whether the "position" extra is also used as the playlist slot.
        boolean isPlaylist = preferences.getBoolean("isplaylist", false);
        // Any exception in this block is swallowed, for example a null playlistPositions or an
        // unparsable position. The labels then keep whatever they held.
        try {
            Intent startIntent = getIntent();
            if (startIntent != null) {

                startPositionExtra = startIntent.getStringExtra("position");
                playlistPositions = startIntent.getIntegerArrayListExtra("position_arr");
                playlistIndex = 0;
                // Example: position "2" with five playlist entries and isplaylist true gives
                // playlistIndex 2, lastIndex 4 and the label "3/5", with the title taken at
                // playlistPositions.get(2). When isplaylist is false, playlistIndex stays 0 while
                // the title still comes from the position.
                if (startPositionExtra != null) {
                    if (isPlaylist)
                        playlistIndex = Integer.valueOf(startPositionExtra);
                    isPlaylistMode = true;
                    GlobalSettings.lastIndex = playlistPositions.size() - 1;

                    indexText.setText((playlistIndex + 1) + "/" + playlistPositions.size());
                    int index = Integer.valueOf(startPositionExtra);
                    songTitleText.setText(((GlobalClass) getApplication()).downloads.get(playlistPositions.get(index)).getTitle());
                    // Calls the track-list return path directly: stopPlayback, then startPlayback
                    // on the chosen entry.
                    onActivityResult(2, RESULT_OK, null);

                } else {

                    // Without a position extra, the playlist flag is cleared and the label shows
                    // the catalog position as "selectedIndex + 1 / total".
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("isplaylist", false);
                    editor.commit();
                    indexText.setText((((GlobalClass) getApplication()).selectedIndex + 1) + "/" + songTitles.length);
                    songTitleText.setText(((GlobalClass) getApplication()).downloads.get(((GlobalClass) getApplication()).selectedIndex).getTitle());
                    isPlaylistMode = false;
                }
            }

        } catch (Exception e) {
        }


        // This registration is undone with LISTEN_NONE in onDestroy and in the exit dialog.
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener,
                    PhoneStateListener.LISTEN_CALL_STATE);
        }
        // Initiate the Intent object
        notificationServiceIntent = new Intent(context, NotificationService.class);
        // The same intent is started by onPause and stopped by onResume. onPause adds fresh title
        // extras each time.
        notificationServiceIntent.putExtra(NotificationService.START_PLAY_EXTRA, true);
        // && binds tighter than ||, so this reads as (playlist known and empty) or not in playlist
        // mode. Both cases show the catalog count.
        if (playlistPositions != null && playlistPositions.size() < 1 || !isPlaylistMode) {

            indexText.setText((((GlobalClass) getApplication()).selectedIndex + 1) + "/" + songTitles.length);
            songTitleText.setText(((GlobalClass) getApplication()).downloads.get(((GlobalClass) getApplication()).selectedIndex).getTitle());

        } else if (playlistPositions != null && playlistPositions.size() > 0) {
            GlobalSettings.lastIndex = playlistPositions.size() - 1;
            indexText.setText((playlistIndex + 1) + "/" + playlistPositions.size());
        }
        preferences.getBoolean("isplay_media", false);
        if (!isPlaylistMode) {
            totalDurationText.setText("6:29");
        } else {
            totalDurationText.setText("0:00");
        }
        currentDurationText.setText("0:00");

        // Setting leavingScreen keeps onPause from starting the notification service. Request code
        // 2 makes onActivityResult restart playback when the list returns RESULT_OK.
        naatListView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                leavingScreen = true;
                refreshDownloadStatus();
                Intent intent = new Intent(context, NaatsListActivity.class);
                startActivityForResult(intent, 2);
            }
        });


    }

    /**
     * Sets selectedIndex and works out the title and file for it (from the stored playlist string
     * in playlist mode). If the file exists and AudioFileManager reports it downloaded, it loads
     * the file into a new shared player and installs the completion listener. Otherwise it resets
     * playback, clears autoPlay, sets downloadPending and opens DownloadDialogActivity with
     * request code 1. It never starts audio; startPlayback does that when autoPlay is still set.
     */
    private void playSong(final int selectedIndex) {
            ((GlobalClass) getApplication()).selectedIndex = selectedIndex;
            String displayTitle = "";
            String displayFile = "";

            if (isPlaylistMode) {
                // The stored value loses its first character before being split on commas. For
                // example, a value ";A,B" becomes ["A","B"], and playlistIndex 1 selects "B".
                String str = preferences.getString("list_playlist", null);
                if (str != null) {
                    str = str.substring(1, str.length());
                    String[] array = str.split(",");
                    displayTitle = array[playlistIndex];
                    // Maps the playlist title back to its downloads index so that entry's file
                    // name can be used.
                    int pos = findSongIndexByName(displayTitle);
                    displayFile = ((GlobalClass) getApplication()).downloads.get(pos).getFileName();
                }
            } else {

                displayTitle = ((GlobalClass) getApplication()).downloads.get(selectedIndex)
                        .getTitle();
                displayFile = ((GlobalClass) getApplication()).downloads.get(selectedIndex)
                        .getFileName();
            }

            String surahFile = ((GlobalClass) context.getApplicationContext()).folder + "/" + displayFile;
            boolean success = true;

            // The file-name check passes the number after the first underscore and before the
            // first dot, minus one. For example, "x_12.mp3" gives "12" and then 11. A name without
            // an underscore or with a non-numeric part there throws here, outside the try.
            if (fileExists(surahFile) && AudioFileManager.isDownloaded(context, displayFile, Integer.parseInt(displayFile.split("\\_")[1].split("\\.")[0].trim()) - 1)) {
                try {
                    // PlayerState.mediaPlayer must already be non-null. startPlayback creates one,
                    // and the direct calls in onClick check for null first.
                    PlayerState.mediaPlayer.release();
                    PlayerState.mediaPlayer = new MediaPlayer();
                    PlayerState.mediaPlayer.setDataSource(surahFile);
                    // prepare() blocks the main thread until the file is ready and throws
                    // IOException if the file cannot be read.
                    PlayerState.mediaPlayer.prepare();
                    autoPlay = true;

                    songTitleText.setText(displayTitle);
                    if (playlistPositions != null && playlistPositions.size() < 1 || !isPlaylistMode) {
                        indexText.setText((((GlobalClass) getApplication()).selectedIndex + 1)
                                + "/" + songTitles.length);
                    } else {
                        GlobalSettings.lastIndex = playlistPositions.size() - 1;
                        indexText.setText((playlistIndex + 1) + "/" + playlistPositions.size());
                    }
                } catch (IllegalArgumentException e) {
                    // Each of these failures leaves success false, so no completion listener is
                    // attached, and the new player stays unprepared.
                    success = false;
                    e.printStackTrace();
                } catch (SecurityException e) {
                    success = false;
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    success = false;
                    e.printStackTrace();
                } catch (IOException e) {
                    success = false;
                    e.printStackTrace();
                }
            } else {

                // onResume clears this flag, which happens once the download dialog has closed.
                downloadPending = true;

                songTitleText.setText(displayTitle);

                if (playlistPositions != null && playlistPositions.size() < 1 || !isPlaylistMode) {

                    indexText.setText(""
                            + (((GlobalClass) getApplication()).selectedIndex + 1)
                            + "/" + songTitles.length);
                } else {
                    GlobalSettings.lastIndex = playlistPositions.size() - 1;
                    indexText.setText((playlistIndex + 1) + "/" + playlistPositions.size());

                }
                // autoPlay is set to false after this reset, so a surrounding startPlayback calls
                // stopPlayback instead of starting the player.
                stopPlayback();
                totalDurationText.setText("0:00");
                currentDurationText.setText("0:00");
                PlayerState.position = 0;
                PlayerState.isPlaying =false;
                autoPlay = false;
                Intent intent = new Intent(MainActivity.this, DownloadDialogActivity.class);
                intent.putExtra("SURAHNAME", displayTitle);
                intent.putExtra("POSITION",
                        ((GlobalClass) getApplication()).selectedIndex);
                // In playlist mode selectedIndex equals the catalog position passed in, so
                // POSITION and ANAME refer to that catalog entry.
                intent.putExtra("ANAME", audioFileNames[((GlobalClass) getApplication()).selectedIndex]);
                startActivityForResult(intent, 1);
                success = false;
            }

            if (success) {
                // Runs when a track ends, after clearNotifications. Repeat one restarts the same
                // track. Repeat all moves to the next track and wraps at the end. With repeat off,
                // shuffle picks a random downloaded track; otherwise playback advances and stops
                // after the last track. If the notification service is running, it then receives a
                // "play_song" broadcast with the title and file name at selectedIndex.
                PlayerState.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        clearNotifications();
                        if (repeatMode != 0) {
                            if (repeatMode == 1) {
                                if (PlayerState.mediaPlayer != null) {
                                    stopPlayback();
                                    // startPlayback goes back through playSong, which attaches a
                                    // new listener to the new player.
                                    startPlayback();
                                }

                            } else if (repeatMode == 2) {
                                if (PlayerState.mediaPlayer != null) {
                                    // There is no else after this block, so after the playlist
                                    // step the catalog checks below also run against
                                    // selectedIndex.
                                    if (isPlaylistMode) {
                                        if (playlistIndex < GlobalSettings.lastIndex) {
                                            stopPlayback();
                                            playlistIndex = playlistIndex + 1;
                                        } else {
                                            stopPlayback();
                                            playlistIndex = 0;
                                        }
                                        startPlayback();
                                    }
                                    // ids lists the indices of existing files in ascending order,
                                    // so its last element is the highest downloaded index.
                                    // Example: ids [0,3,7], lastIndex 9 and selectedIndex 3 move
                                    // on to 7. At 7 the second branch wraps selectedIndex to 0.
                                    if (((GlobalClass) getApplication()).selectedIndex < GlobalSettings.lastIndex
                                            && ((GlobalClass) getApplication()).selectedIndex < ((GlobalClass) getApplication()).ids
                                            .get(((GlobalClass) getApplication()).ids.size() - 1)) {
                                        stopPlayback();
                                        advanceToNextAvailableSong();
                                        startPlayback();

                                    } else if (((GlobalClass) getApplication()).selectedIndex == GlobalSettings.lastIndex
                                            || ((GlobalClass) getApplication()).selectedIndex == ((GlobalClass) getApplication()).ids
                                            .get(((GlobalClass) getApplication()).ids.size() - 1)) {
                                        stopPlayback();
                                        ((GlobalClass) getApplication()).selectedIndex = 0;
                                        startPlayback();
                                    }

                                }
                            }
                        } else {
                            if (shuffleMode == 1) {
                                if (PlayerState.mediaPlayer != null) {
                                    stopPlayback();
                                    pickRandomSong();
                                    startPlayback();
                                }

                            } else {
                                if (repeatMode == 0) {
                                    if (PlayerState.mediaPlayer != null) {
                                        if (isPlaylistMode) {
                                            if (playlistIndex < GlobalSettings.lastIndex) {
                                                stopPlayback();
                                                playlistIndex = playlistIndex + 1;
                                                startPlayback();
                                            } else {
                                                // At the end of a playlist the slot resets to 0 but
                                                // startPlayback is not called, so playback stops
                                                // after the last entry.
                                                stopPlayback();
                                                playlistIndex = 0;
                                            }

                                        } else if (((GlobalClass) getApplication()).selectedIndex < GlobalSettings.lastIndex
                                                && ((GlobalClass) getApplication()).selectedIndex < ((GlobalClass) getApplication()).ids
                                                .get(((GlobalClass) getApplication()).ids.size() - 1)) {
                                            stopPlayback();
                                            advanceToNextAvailableSong();
                                            startPlayback();

                                        } else if (((GlobalClass) getApplication()).selectedIndex == GlobalSettings.lastIndex
                                                || ((GlobalClass) getApplication()).selectedIndex == ((GlobalClass) getApplication()).ids
                                                .get(((GlobalClass) getApplication()).ids.size() - 1)) {
                                            // Reaching the last downloaded catalog track stops
                                            // playback without wrapping.
                                            stopPlayback();

                                        }


                                    }
                                }
                            }
                        }

                        // The broadcast goes out only when the notification service is running, so
                        // its display follows the new track.
                        boolean isServiceRunning = isNotificationServiceRunning();

                        if (isServiceRunning) {
                            Intent intent = new Intent("play_song");
                            intent.putExtra("sName", ((GlobalClass) getApplication()).downloads
                                    .get(((GlobalClass) getApplication()).selectedIndex).getTitle());
                            intent.putExtra("sArtist", ((GlobalClass) getApplication()).downloads
                                    .get(((GlobalClass) getApplication()).selectedIndex).getFileName());

                            sendBroadcast(intent);

                        }
                    }
                });
            }

    }

    /**
     * Turns AdRequest error codes into text for the log. Any other code yields an empty string.
     */
    private String getErrorMessage(int error) {
        String message = "";
        switch (error) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                message = "Internal error";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                message = "Invalid request";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                message = "Network Error";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                message = "No fill";
                break;
        }
        return message;
    }

    private boolean fileExists(String value) {
        File f = new File(value);
        if (f.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Stores the folder in the application object as folderName under the external storage root.
     * mkdir creates only the last level of the path, and a failed mkdir is ignored.
     */
    private void createAppFolder() {

        ((GlobalClass) getApplicationContext()).folder = new File(
                Environment.getExternalStorageDirectory(),
                ((GlobalClass) getApplicationContext()).folderName);

        File folder = ((GlobalClass) getApplicationContext()).folder;
        if (!folder.exists()) {
            folder.mkdir();
        }
    }

    /**
     * Rebuilds flags, with one boolean per audioFileNames entry that is true when the file exists,
     * and ids, the ascending indices of existing files. Example: three names where files 0 and 2
     * exist give flags [true,false,true] and ids [0,2]. Both lists are cleared first, so repeated
     * calls do not pile up entries. pickRandomSong, advanceToNextAvailableSong and the completion
     * listener rely on them.
     */
    private void refreshDownloadStatus() {

        ((GlobalClass) context.getApplicationContext()).flags.clear();
        ((GlobalClass) context.getApplicationContext()).ids.clear();
        for (int i = 0; i < audioFileNames.length; i++) {
            if (fileExists(((GlobalClass) context.getApplicationContext()).folder
                    + "/" + audioFileNames[i])) {
                ((GlobalClass) context.getApplicationContext()).flags.add(true);
                ((GlobalClass) context.getApplicationContext()).ids.add(i);

            } else {
                ((GlobalClass) context.getApplicationContext()).flags.add(false);
            }
        }

    }

    /**
     * Reads the saved modes into the fields and sets matching icons. A repeat value outside 0 to
     * 2, or a shuffle value outside 0 to 1, leaves that icon unchanged.
     */
    private void updateRepeatShuffleButtons() {
        repeatMode = playbackSettings.getRepeatMode();

        shuffleMode = playbackSettings.getShuffleMode();

        if (repeatMode == 0) {
            repeatButton.setImageResource(R.drawable.btn_repeat);
        } else if (repeatMode == 1) {
            repeatButton.setImageResource(R.drawable.btn_repeat_1_focused);
        } else if (repeatMode == 2) {
            repeatButton.setImageResource(R.drawable.btn_repeat_focused);
        }

        if (shuffleMode == 0) {
            shuffleButton.setImageResource(R.drawable.btn_shuffle);
        } else if (shuffleMode == 1) {
            shuffleButton.setImageResource(R.drawable.btn_shuffle_focused);
        }
    }


    /**
     * Clears every value held by the PrefsManager instance.
     */
    private void clearNotifications() {
        PrefsManager prefManager = PrefsManager.getInstance(this);
        prefManager.clear();
    }

    /**
     * Example: playlistPositions [5,9,2] with playlistIndex 1 gives catalog index 9. Outside
     * playlist mode it returns selectedIndex.
     */
    private int playPosition() {
        return isPlaylistMode ? playlistPositions.get(playlistIndex) : ((GlobalClass) getApplication()).selectedIndex;
    }

    /**
     * Releases any previous player, creates a new one and lets playSong load the chosen track. If
     * autoPlay survived playSong, it starts audio, shows the pause icon, sets position 1 and
     * isPlaying, and starts the progress loop. If playSong opened the download dialog, autoPlay is
     * false and the screen is reset instead.
     */
    private void startPlayback() {

        if (PlayerState.mediaPlayer != null) PlayerState.mediaPlayer.release();
        PlayerState.mediaPlayer = new MediaPlayer();
        playSong(playPosition());
        if (PlayerState.mediaPlayer != null) {
            if (autoPlay) {
                PlayerState.mediaPlayer.start();
                playButton.setImageResource(R.drawable.btn_pause_hover_file);
                // position 1 means a track has been started. The play case in onClick combines it
                // with isPlaying to choose between start, pause and resume.
                PlayerState.position = 1;
                PlayerState.isPlaying = true;
                scheduleProgressUpdate();
            } else {
                stopPlayback();
            }
        } else {
            stopPlayback();
        }
    }

    /**
     * If the player is playing, rewinds it to 0 and pauses it. The player is not stopped or
     * released, so it stays prepared and can start again. Then it resets the flags, seek bar,
     * progress loop, icon and labels. It does nothing when no player exists.
     */
    private void stopPlayback() {
        if (PlayerState.mediaPlayer != null) {
            if (PlayerState.mediaPlayer.isPlaying()) {
                PlayerState.mediaPlayer.seekTo(0);
                PlayerState.mediaPlayer.pause();
            }
            PlayerState.isPlaying = false;
            PlayerState.position = 0;
            seekBar.setProgress(0);
            progressHandler.removeCallbacks(progressRunnable);
            playButton.setImageResource(R.drawable.btn_play_hover_file);
            totalDurationText.setText("0:00");
            currentDurationText.setText("0:00");

        }

    }

    /**
     * Counts the true entries of flags, which equals the size of ids, and picks one of them
     * uniformly. Example: ids [0,3,7] gives max 3, and nextInt(3) returning 1 makes selectedIndex
     * 3. With no downloaded files max is 0, and nextInt(0) throws IllegalArgumentException.
     */
    private void pickRandomSong() {
        int min = 0;
        int max = 0;
        for (int x = 0; x < ((GlobalClass) getApplication()).flags.size(); x++) {
            if (((GlobalClass) getApplication()).flags.get(x)) {
                max++;
            }
        }
        Random rand = new Random();
        int randomNum = rand.nextInt((max - min)) + min;
        ((GlobalClass) getApplication()).selectedIndex = ((GlobalClass) getApplication()).ids
                .get(randomNum);
        if (isPlaylistMode) {
            Random pRand = new Random();
            // In playlist mode the playlist slot is drawn independently, in [0,
            // GlobalSettings.lastIndex].
            playlistIndex = pRand.nextInt((GlobalSettings.lastIndex + 1) - min) + min;
        }
    }

    /**
     * Moves to the first id greater than selectedIndex. Because ids is ascending, that is the next
     * downloaded track; for example, ids [0,3,7] from 3 gives 7. When no id is greater,
     * selectedIndex is unchanged.
     */
    private void advanceToNextAvailableSong() {
        for (int x = 0; x < ((GlobalClass) getApplication()).ids.size(); x++) {
            if (((GlobalClass) getApplication()).ids.get(x) > ((GlobalClass) getApplication()).selectedIndex) {
                ((GlobalClass) getApplication()).selectedIndex = ((GlobalClass) getApplication()).ids
                        .get(x);
                break;
            }
        }
    }

    /**
     * Hides both ad views, shows the banner only when a network is up, attaches the listener and
     * requests an ad. The listener then shows the banner on load and hides it on failure.
     */
    private void setupAds() {
        adView = (AdView) findViewById(R.id.adView);
        adImage = (ImageView) findViewById(R.id.adimg);
        adImage.setVisibility(View.GONE);
        adView.setVisibility(View.GONE);
        adView.setVisibility(isNetworkAvailable() ? View.VISIBLE : View.GONE);
        setupAdListener();
        loadAd();
    }

    /**
     * Yes stops listening for calls, stops playback if a track is playing and finishes the
     * activity. No only dismisses the dialog.
     */
    private void showExitDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Close App").setMessage("Do you want to Exit??")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        if (telephonyManager != null) {
                            telephonyManager.listen(phoneStateListener,
                                    PhoneStateListener.LISTEN_NONE);
                        }

                        if (PlayerState.isPlaying && PlayerState.position == 1) {
                            stopPlayback();
                        }

                        exiting = true;
                        MainActivity.this.finish();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
            }
        });

        AlertDialog d = dialog.create();
        d.show();
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNwInfo = cm.getActiveNetworkInfo();
        return activeNwInfo != null && activeNwInfo.isConnected()
                && activeNwInfo.isAvailable();
    }

    /**
     * When online, it requests an ad. When offline, it schedules adRetryRunnable after
     * adRetryDelay, removing any pending retry first so at most one is queued. The retries repeat
     * until a network appears or destroyAds removes them.
     */
    private final void loadAd() {
        if (isNetworkAvailable()) {
			 /* Load ad */
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } else {
            adDelay = adRetryDelay;
            adHandler.removeCallbacks(adRetryRunnable);
            adHandler.postDelayed(adRetryRunnable, adDelay);
        }
    }


    private Runnable adRetryRunnable = new Runnable() {
        public void run() {
			/* In case we are scheduled, load */
            Log.v("Ads", "Recall");
            loadAd();
        }
    };

    private void setupAdListener() {
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                Log.d("Ads", "onAdOpened");
            }

            @Override
            public void onAdLoaded() {
                Log.d("Ads", "onAdLoaded");
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClosed() {
                Log.d("Ads", "onAdClosed");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d("Ads", "onAdFailedToLoad: " + getErrorMessage(errorCode));
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLeftApplication() {
                Log.d("Ads", "onAdLeftApplication");
            }
        });
    }





    /**
     * Looks for NotificationService by class name among the running services that ActivityManager
     * reports.
     */
    public boolean isNotificationServiceRunning() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (NotificationService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes any pending retry before destroying the view, so a retry cannot call loadAd once
     * adView is null.
     */
    public void destroyAds(){

        Log.e("Ads", "Destroy");
        adHandler.removeCallbacks(adRetryRunnable);
        adView.destroy();
        adView=null;
    }

    /**
     * Only RESULT_OK is acted on. Request code 1 (download dialog) shows a message, and request
     * code 2 (track list, or the call in onCreate) stops and restarts playback on the current
     * selection. Request code 3 results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                showToast("Already Downloaded");

            } else if (requestCode == 2) {
                try {
                    stopPlayback();
                } catch (Exception e) {
                }
                startPlayback();
            }


        }
    }

    /**
     * Back always asks for confirmation through the exit dialog instead of finishing directly.
     */
    @Override
    public void onBackPressed() {
            showExitDialog();
    }


    public void onClickAdImage(View v) {

    }


    /**
     * Before the application's isReady flag is set, it appends one DownloadItem per title and file
     * pair to downloads without clearing it first. After that, it builds tracks from
     * PlaylistSpecificActivity.selectedTitles, finds each file through getTitleIndex, replaces
     * downloads with those tracks and resizes both arrays and lastIndex to match. Both paths end
     * with refreshDownloadStatus, so flags and ids line up with the new audioFileNames.
     */
    public void loadSongList(){

        if(!((GlobalClass) getApplication()).isReady){
            for(int i=0;i<audioFileNames.length;i++){
                ((GlobalClass) context.getApplicationContext()).downloads.add(new DownloadItem(songTitles[i],audioFileNames[i]));
            }
        }else{
            List<String> displayTitles = PlaylistSpecificActivity.selectedTitles;
            String[] officialAudioFileNames = getResources().getStringArray(R.array.song_audio_names);
            ((GlobalClass) getApplication()).tracks = new ArrayList<DownloadItem>();
            for (int x = 0; x < displayTitles.size(); x++) {

                // A title not found in the resource array maps to index 0 and so receives the
                // first file name.
                int pos = getTitleIndex(displayTitles.get(x));
                String file = officialAudioFileNames[pos];
                DownloadItem item=new DownloadItem(displayTitles.get(x),file);
                ((GlobalClass) getApplication()).tracks.add(item);
            }
            ((GlobalClass) getApplication()).downloads = new ArrayList<DownloadItem>();
            ((GlobalClass) context.getApplicationContext()).downloads.addAll(((GlobalClass) getApplication()).tracks);
            songTitles=new String[((GlobalClass) getApplication()).tracks.size()] ;
            audioFileNames=new String[((GlobalClass) getApplication()).tracks.size()] ;
            // The bound is the last track's index, as in playlist mode.
            GlobalSettings.lastIndex  = ((GlobalClass) getApplication()).tracks.size() - 1;
            for(int x=0;x< ((GlobalClass) getApplication()).tracks.size();x++){
                songTitles[x] = ((GlobalClass) getApplication()).tracks.get(x).getTitle();
                audioFileNames[x] = ((GlobalClass) getApplication()).tracks.get(x).getFileName();
            }
        }
        refreshDownloadStatus();
    }


    /**
     * Shows a long, centred toast through the base context.
     */
    public void showToast(String message){
        Toast toast=Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER,0,0);
        toast.show();
    }


    /**
     * The view's tag, parsed as an integer, picks the action: 1 play or pause, 2 next, 3 previous,
     * 6 repeat, 7 shuffle, 8 tracks, 9 web page, 10 share, 11 menu toggle, 13 playlists, 14 about.
     * Other values, including 4 and 5, do nothing. A tag that is not numeric makes parseInt throw.
     */
    public void onClick(View v) {
        int id = Integer.parseInt(v.getTag().toString());
        switch (id) {
            case 1:
                // play
                if ((PlayerState.position == 0 && !PlayerState.isPlaying)) {
                    startPlayback();
                } else {
                    if (PlayerState.position == 1 && PlayerState.isPlaying) {
                        if (PlayerState.mediaPlayer != null) {
                            PlayerState.mediaPlayer.pause();
                            progressHandler.removeCallbacks(progressRunnable);
                            playButton
                                    .setImageResource(R.drawable.btn_play_hover_file);
                            PlayerState.isPlaying = false;
                        }

                    } else if (PlayerState.position == 1) {
                        if (PlayerState.mediaPlayer != null) {
                            PlayerState.mediaPlayer.start();
                            playButton
                                    .setImageResource(R.drawable.btn_pause_hover_file);
                            scheduleProgressUpdate();
                            PlayerState.isPlaying = true;
                        }
                    }
                }
                break;
            case 2:
                // next
                if (!downloadPending) {
                    // In playlist mode selectedIndex is set to the playlist slot so the bound
                    // checks against lastIndex work on slots. playPosition maps the slot back to a
                    // catalog index afterwards.
                    if (isPlaylistMode) {
                        ((GlobalClass) getApplication()).selectedIndex = playlistIndex;
                    }
                    // Example: with lastIndex 4, index 2 steps to 3 and index 4 wraps to 0. While
                    // playing, startPlayback starts the new track. When paused, playSong only
                    // loads it, which may open the download dialog.
                    if (((GlobalClass) getApplication()).selectedIndex < GlobalSettings.lastIndex) {

                        if (PlayerState.mediaPlayer != null) {
                            if (PlayerState.mediaPlayer.isPlaying()) {
                                stopPlayback();
                                if (shuffleMode == 1) {
                                    pickRandomSong();
                                } else {
                                    ((GlobalClass) getApplication()).selectedIndex = ((GlobalClass) getApplication()).selectedIndex + 1;
                                    if (isPlaylistMode) playlistIndex = playlistIndex + 1;

                                }
                                startPlayback();
                            } else {
                                stopPlayback();
                                if (shuffleMode == 1) {
                                    pickRandomSong();
                                } else {
                                    if (isPlaylistMode) playlistIndex = playlistIndex + 1;
                                    ((GlobalClass) getApplication()).selectedIndex = ((GlobalClass) getApplication()).selectedIndex + 1;

                                }
                                playSong(playPosition());

                            }
                        }

                    } else if (((GlobalClass) getApplication()).selectedIndex == GlobalSettings.lastIndex) {
                        if (PlayerState.mediaPlayer != null) {
                            if (PlayerState.mediaPlayer.isPlaying()) {
                                stopPlayback();
                                ((GlobalClass) getApplication()).selectedIndex = 0;
                                if (isPlaylistMode) playlistIndex = 0;
                                startPlayback();
                            } else {
                                stopPlayback();
                                ((GlobalClass) getApplication()).selectedIndex = 0;
                                if (isPlaylistMode) playlistIndex = 0;
                                playSong(playPosition());
                            }
                        }
                    }
                }
                break;
            case 3:
                // previous
                if (!downloadPending) {
                    if (isPlaylistMode) {

                        ((GlobalClass) getApplication()).selectedIndex = playlistIndex;
                    }
                    // Index above 0 steps back by one, or to a random downloaded track when
                    // shuffling. Index 0 wraps to lastIndex.
                    if (((GlobalClass) getApplication()).selectedIndex != 0) {

                        if (PlayerState.mediaPlayer != null) {
                            if (PlayerState.mediaPlayer.isPlaying()) {
                                stopPlayback();
                                if (shuffleMode == 1) {
                                    pickRandomSong();
                                } else {
                                    ((GlobalClass) getApplication()).selectedIndex = ((GlobalClass) getApplication()).selectedIndex - 1;
                                    if (isPlaylistMode)
                                        playlistIndex = playlistIndex - 1;

                                }

                                startPlayback();
                            } else {
                                stopPlayback();

                                if (shuffleMode == 1) {
                                    pickRandomSong();
                                } else {
                                    if (isPlaylistMode) playlistIndex = playlistIndex - 1;
                                    ((GlobalClass) getApplication()).selectedIndex = ((GlobalClass) getApplication()).selectedIndex - 1;

                                }

                                playSong(playPosition());

                            }
                        }

                    } else if (((GlobalClass) getApplication()).selectedIndex == 0) {
                        if (PlayerState.mediaPlayer != null) {
                            if (PlayerState.mediaPlayer.isPlaying()) {
                                // At the first track the index jumps to lastIndex before stopping,
                                // and shuffle then replaces it with a random downloaded track.
                                if (isPlaylistMode)
                                    playlistIndex = GlobalSettings.lastIndex;
                                ((GlobalClass) getApplication()).selectedIndex = GlobalSettings.lastIndex;
                                stopPlayback();

                                if (shuffleMode == 1) {
                                    pickRandomSong();
                                } else if (isPlaylistMode) {
                                    isPlaylistMode = true;
                                }

                                startPlayback();

                            } else {
                                if (isPlaylistMode)
                                    playlistIndex = GlobalSettings.lastIndex;
                                ((GlobalClass) getApplication()).selectedIndex = GlobalSettings.lastIndex;
                                stopPlayback();
                                playSong(playPosition());
                            }
                        }
                    }
                }

                break;
            case 4:
                break;
            case 5:
                break;
            case 6:
                // repeat
                if (repeatMode == 0) {
                    // enter repeat 1
                    if (shuffleMode == 1) {
                        shuffleMode = 0;
                        shuffleButton.setImageResource(R.drawable.btn_shuffle);
                    }
                    repeatMode = 1;
                    repeatButton.setImageResource(R.drawable.btn_repeat_1_focused);
                } else if (repeatMode == 1) {
                    // enter repeat all
                    if (shuffleMode == 1) {
                        shuffleMode = 0;
                        shuffleButton.setImageResource(R.drawable.btn_shuffle);
                    }
                    repeatMode = 2;
                    repeatButton.setImageResource(R.drawable.btn_repeat_focused);
                } else if (repeatMode == 2) {
                    // disable repeat
                    repeatMode = 0;
                    repeatButton.setImageResource(R.drawable.btn_repeat);
                }
                break;
            case 7:
                // shuffle
                if (shuffleMode == 1) {
                    // is shuffling
                    shuffleMode = 0;
                    shuffleButton.setImageResource(R.drawable.btn_shuffle);
                    if (repeatMode == 1 || repeatMode == 2) {
                        repeatMode = 0;
                        repeatButton.setImageResource(R.drawable.btn_repeat);
                    }
                } else {
                    // not shuffling
                    if (repeatMode == 1 || repeatMode == 2) {
                        repeatMode = 0;
                        repeatButton.setImageResource(R.drawable.btn_repeat);
                    }
                    shuffleMode = 1;
                    shuffleButton.setImageResource(R.drawable.btn_shuffle_focused);
                }
                break;
          case 8:
                // Tracks
                leavingScreen = true;
                refreshDownloadStatus();
                Intent naatListIntent = new Intent(context, NaatsListActivity.class);
                startActivityForResult(naatListIntent, 2);

                slidingMenu.showContent();
                break;
            case 9:
                String url = "https://apps.example/privacy-policy.html";
                // Opens a fixed web page in whatever app handles ACTION_VIEW, then closes the
                // menu.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                slidingMenu.showContent();


                break;
            case 10:
                // Share
                slidingMenu.showContent();

                // Opens a share chooser with a plain-text message and the app name as subject.
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                String shareMessage = "I just found this amazing App \"Naat sharif Mp3 \" - Download here: "
                        + "https://play.google.com/store/apps/details?id=com.naatshareef.mp3.freedownload";
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(Intent.createChooser(shareIntent, "Share via"));
                break;
            case 11:
                slidingMenu.toggle();
                break;
            case 13:
                Intent playListIntent = new Intent(context, PlaylistActivity.class);
                // Request code 3 results are ignored by onActivityResult.
                startActivityForResult(playListIntent, 3);
                slidingMenu.showContent();
                break;

            case 14:
                Intent aboutIntent = new Intent(context, AboutActivity.class);
                startActivityForResult(aboutIntent, 3);
                slidingMenu.showContent();

                break;
            default:
                break;
        }
    }

    /**
     * Drag movements are ignored. Seeking happens only on release, and progressRunnable keeps
     * updating the bar in the meantime.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromTouch) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (PlayerState.mediaPlayer != null) {
            int totalDuration = PlayerState.mediaPlayer.getDuration();

            // scaleByPercent turns the bar's progress back into a position in milliseconds within
            // the track's duration.
            int seekTo = timeFormatter.scaleByPercent(seekBar.getProgress(), totalDuration);
            // forward or backward to certain seconds
            PlayerState.mediaPlayer.seekTo(seekTo);
        }

    }

    /**
     * Removing pending callbacks before posting keeps a single loop running. The first tick comes
     * after 100 ms, and the runnable then reposts itself every 10 ms.
     */
    public void scheduleProgressUpdate() {
        progressHandler.removeCallbacks(progressRunnable);
        progressHandler.postDelayed(progressRunnable, 100);
    }

    /**
     * Destroys ads, stops listening for calls, resets the controls and pauses playback. The player
     * itself is not released and stays in PlayerState.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyAds();
        // Important - reverses what happens in onCreate
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener,
                    PhoneStateListener.LISTEN_NONE);
        }
        PlayerState.position = 0;
        seekBar.setProgress(0);
        progressHandler.removeCallbacks(progressRunnable);
        playButton.setImageResource(R.drawable.btn_play_hover_file);
        totalDurationText.setText("0:00");
        currentDurationText.setText("0:00");
        stopPlayback();

        // Pairs with the registration in onResume, which an activity finished in onCreate never reaches.
        if (receiverRegistered)
            unregisterReceiver(downloadReceiver);
    }

    /**
     * Always saves the repeat and shuffle modes. Unless this screen is opening the track list, a
     * track that is playing with autoPlay set is handed to the notification service. The player is
     * not paused, so audio continues in the background.
     */
    protected void onPause() {
        super.onPause();
        if( Build.VERSION.SDK_INT >= 15 )
            LifecycleHelper.onPaused(this);

        playbackSettings.setRepeatMode(repeatMode);
        playbackSettings.setShuffleMode(shuffleMode);

        if (leavingScreen)
            return;

        if (PlayerState.mediaPlayer != null) {
            // The title and file name come from downloads at selectedIndex, which playSong set to
            // the catalog index being played.
            if (PlayerState.mediaPlayer.isPlaying() && autoPlay) {
                notificationServiceIntent.putExtra("sName", ((GlobalClass) getApplication()).downloads
                        .get(((GlobalClass) getApplication()).selectedIndex).getTitle());
                notificationServiceIntent.putExtra("sArtist", ((GlobalClass) getApplication()).downloads
                        .get(((GlobalClass) getApplication()).selectedIndex).getFileName());

                startService(notificationServiceIntent);
            }
        }
    }


    protected void onResume() {
        super.onResume();
        if( Build.VERSION.SDK_INT >= 15 )
            LifecycleHelper.onResumed(this);

        // Reaching onResume means any download dialog opened by playSong has closed, so next and
        // previous work again.
        downloadPending = false;

        IntentFilter localIntentFilter = new IntentFilter("complete_broadcast");
        // Registered on the first resume and unregistered only in onDestroy.
        if (!receiverRegistered)
            registerReceiver(downloadReceiver, localIntentFilter);
        receiverRegistered = true;

        leavingScreen = false;

        updateRepeatShuffleButtons();
        if (PlayerState.mediaPlayer != null) {
            // The autoPlay check skips a player left over from opening the download dialog. A
            // playing track gets the notification service stopped, and its progress loop, labels
            // and pause icon restored.
            if (PlayerState.mediaPlayer.isPlaying() && autoPlay) {

                stopService(notificationServiceIntent);

                wasPlayingOnResume = true;
                scheduleProgressUpdate();
                songTitleText.setText(((GlobalClass) getApplication()).downloads
                        .get(((GlobalClass) getApplication()).selectedIndex).getTitle());
                if (playlistPositions != null && playlistPositions.size() < 1 || !isPlaylistMode) {
                    indexText.setText(""
                            + (((GlobalClass) getApplication()).selectedIndex + 1)
                            + "/" + songTitles.length);
                } else if (playlistPositions != null && playlistPositions.size() > 0) {
                    GlobalSettings.lastIndex = playlistPositions.size() - 1;
                    indexText.setText((playlistIndex + 1) + "/" + playlistPositions.size());
                }
                if (!PlayerState.isPlaying || PlayerState.position == 0) {

                } else {
                    if (PlayerState.position == 1) {
                        playButton
                                .setImageResource(R.drawable.btn_pause_hover_file);
                    }
                }
            }
        } else {
            wasPlayingOnResume = false;
        }
    }
}
