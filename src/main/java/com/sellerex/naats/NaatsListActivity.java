/*
 * Lists song titles from the song_titles resource array, each matched by position to a file name
 * in song_audio_names. Download state lives in the application object: refreshDownloadStatus
 * rebuilds its flags and ids lists from which files exist, and a "complete_broadcast" with STATUS
 * true reruns it and redraws the rows. Tapping a missing song opens DownloadDialogActivity;
 * tapping a present one stores its index in the application object and finishes with RESULT_OK.
 * Pausing without a back press or tap while the player runs starts NotificationService and
 * finishes. A banner ad loads when online and otherwise retries every ten seconds.
 */
package com.sellerex.naats;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.allevik.adapters.SongAdapter;
import com.allevik.helpers.NotificationHelper;
import com.allevik.globaldata.AnalyticsTracker;
import com.allevik.globaldata.GlobalClass;
import com.allevik.globaldata.GlobalSettings;
import com.allevik.globaldata.PlayerState;
import com.allevik.services.NotificationService;
import com.naatshareef.mp3.freedownload.R;

import java.io.File;
import java.util.ArrayList;

public class NaatsListActivity extends Activity {
    /**
     * Set to this instance in onCreate and not cleared in onDestroy, so it refers to the instance
     * created last.
     */
    public static Activity currentActivity;
    Context context = this;
    ListView songListView;
    /**
     * Filled from songTitles in onCreate and handed to the adapter, so a row position is also the
     * index into songTitles, audioNames and the application flags list.
     */
    ArrayList<String> songTitleList = new ArrayList<>();
    SongAdapter songAdapter;
    String prefsName = "mypref";
    TextView headerText;
    RelativeLayout imageLayout;
    NotificationHelper playerHelper;
    Intent serviceIntent;
    /**
     * Set by a back press or an item tap and cleared in onResume; onPause starts the playback
     * notification only while it is false.
     */
    boolean leavingScreen = false;
    /**
     * Keeps onResume, which runs on every return to the screen, from registering statusReceiver a
     * second time.
     */
    boolean receiverRegistered = false;
    String[] menuItems = new String[]{"", "Add to Playlist", "Set as Ringtone", "Share"};
    // For Ads
    AdView adView;
    ImageView adImage;
    public String[] songTitles = {};
    /**
     * Parallel to songTitles by index: entry i is the file name, under the application folder,
     * whose presence marks song i as downloaded.
     */
    private String[] audioNames = {};
    /**
     * Registered in the first onResume and unregistered in onDestroy.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
                if(intent!=null)
            {
                // getBooleanExtra defaults to false, so a broadcast without a STATUS extra changes
                // nothing.
                if(intent.getBooleanExtra("STATUS", false))
                {
                    // The flags are rebuilt before notifyDataSetChanged so the redrawn rows read
                    // the new download state.
                    refreshDownloadStatus();
                    songAdapter.notifyDataSetChanged();
                }
            }

        }
    };
    // Ads start from here
    private final Handler adHandler = new Handler();
    /**
     * loadAd sets this to maxRetryDelay before each post, so offline retries wait 10 * 1000 =
     * 10000 ms.
     */
    private int retryDelay = 3 * 1000;              // retry loading
    private int maxRetryDelay = 10 * 1000;
    /**
     * Reposted by loadAd while there is no network, so loading is retried until a connection
     * appears; destroyAd removes it.
     */
    private Runnable adRetryTask = new Runnable() {
        @Override
        public void run() {
            Log.v("Ads","Recall");
            loadAd();
        }
    };

    /**
     * Ads region
     */
    private String getErrorMessage(int errorCode) {
        // The four error codes map to log text; any other code yields an empty string.
        String message = "";

        switch (errorCode) {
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
            default:
                message = "";
                break;
        }

        return message;
    }

    /**
     * True when the path names any existing file or directory.
     */
    private boolean fileExists(String filePath) {
        File file = new File(filePath);

        if (file.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Hides both the ad image and the ad view, then shows only the view, and only when a network
     * is connected, and asks for an ad.
     */
    private void setupAds() {

        adView = (AdView) this.findViewById(R.id.adView);
        adImage = (ImageView) this.findViewById(R.id.adimg);
        adImage.setVisibility(View.GONE);
        adView.setVisibility(View.GONE);

        if (isNetworkAvailable()) {
            adView.setVisibility(View.VISIBLE);
        } else {
            adView.setVisibility(View.GONE);
        }

        attachAdListener();
        loadAd();
    }

    /**
     * Both application lists are cleared first so repeated calls don't append. For three audio
     * names where only index 1 exists, flags becomes [false, true, false] and ids becomes [1];
     * flags stays parallel to audioNames while ids holds only the present indexes.
     */
    private void refreshDownloadStatus()
    {
        ((GlobalClass) context.getApplicationContext()).flags.clear();
        ((GlobalClass) context.getApplicationContext()).ids.clear();
        for(int index =0; index < audioNames.length; index++)
        {
            if(fileExists(((GlobalClass) context.getApplicationContext()).folder + "/"+ audioNames[index]))
            {
                ((GlobalClass) context.getApplicationContext()).flags.add(true);
                ((GlobalClass) context.getApplicationContext()).ids.add(index);
            }
            else
            {
                ((GlobalClass) context.getApplicationContext()).flags.add(false);
            }

        }
    }

    // check internet connectivity
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // A null NetworkInfo means no active network, and the short-circuit returns false before
        // it is dereferenced.
        return networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable();
    }

    // load Ads
    private final void loadAd() {

        // Offline, no request is built; instead adRetryTask is rescheduled, and removeCallbacks
        // first leaves at most one retry pending.
        if (isNetworkAvailable()) {
            AdRequest adRequest = new AdRequest.Builder().build();

            adView.loadAd(adRequest);
        } else {
            retryDelay = maxRetryDelay;

            adHandler.removeCallbacks(adRetryTask);
            adHandler.postDelayed(adRetryTask, retryDelay);
        }
    }

    private void attachAdListener() {

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d("Ads", "onAdLoaded");
                // A loaded ad shows the view even when setupAds hid it for lack of network; a
                // failed load hides it again.
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d("Ads", "onAdFailedToLoad: " + getErrorMessage(errorCode));
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdOpened() {
                Log.d("Ads", "onAdOpened");
            }

            ;

            @Override
            public void onAdClosed() {
                Log.d("Ads", "onAdClosed");
            }

            @Override
            public void onAdLeftApplication() {
                Log.d("Ads", "onAdLeftApplication");
            }
        });

    }

    public void onClickAdImage(View view) {

    }

    public void destroyAd() {
        Log.e("Ads", "Destroy");
        // The pending retry is dropped before adView is destroyed and set to null, because a later
        // loadAd would call into that null field.
        adHandler.removeCallbacks(adRetryTask);
        adView.destroy();
        adView = null;
    }

    @Override
    public void onBackPressed() {
        // Marks the exit as deliberate so the onPause that follows neither starts the notification
        // service nor finishes.
        leavingScreen = true;
            super.onBackPressed();

    }
    /*
        Ads region ends here
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.naat_list_layout);
        currentActivity = this;
        // The two arrays are used as parallel lists: a position valid for songTitles indexes
        // audioNames directly, so both need the same length.
        this.songTitles = getResources().getStringArray(R.array.song_titles);
        this.audioNames = getResources().getStringArray(R.array.song_audio_names);
        playerHelper = new NotificationHelper(this);
        serviceIntent = new Intent(getApplicationContext(), NotificationService.class);
        serviceIntent.putExtra(NotificationService.START_PLAY_EXTRA, true);
        headerText = (TextView) findViewById(R.id.txtHeaderSongList);
        imageLayout = (RelativeLayout) findViewById(R.id.Img_layout);
        Typeface myCustomFace = Typeface.createFromAsset(context.getAssets(), "helvetica.ttf");
        headerText.setTypeface(myCustomFace);

        for (int index = 0; index < this.songTitles.length; index++) {
            songTitleList.add(this.songTitles[index]);
        }

        // ads processing starts
        setupAds();

        AnalyticsTracker.getInstance(this).sendScreenView("Naat List Screen");

        // Tapping the header image area closes the screen without setting a result.
        imageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        songListView = (ListView) findViewById(R.id.listViewSongs);
        songAdapter = new SongAdapter(context, songTitleList, menuItems);
        songListView.setAdapter(songAdapter);
        songListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Set before leaving so the onPause caused by the new activity or by finish skips
                // the notification service.
                leavingScreen = true;
                GlobalSettings.lastIndex = 90;
                MainActivity.isPlaylistMode = false;

                AnalyticsTracker.getInstance(NaatsListActivity.this).sendEvent("Naat List", songTitles[pos]);

                // Records in the "mypref" preferences that playback is not in playlist mode;
                // commit writes synchronously before the next screen starts.
                SharedPreferences settings = getSharedPreferences(
                        prefsName, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("isplaylist", false);
                editor.commit();

                // Expects flags to hold an entry for pos, as refreshDownloadStatus provides; false
                // means the file is absent, so the download dialog gets the title, position and
                // audio name.
                if (!((GlobalClass) getApplication()).flags.get(pos)) {
                    Intent downloadIntent = new Intent(NaatsListActivity.this, DownloadDialogActivity.class);
                    downloadIntent.putExtra("SURAHNAME", songTitles[pos]);
                    downloadIntent.putExtra("POSITION", pos);
                    downloadIntent.putExtra("ANAME", audioNames[pos]);
                    startActivity(downloadIntent);
                } else {

                    ((GlobalClass) getApplication()).selectedIndex = pos;
                    // The chosen index travels through the application object; the result intent
                    // itself carries no extras.
                    Intent intent = new Intent();
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // ad
        destroyAd();
            // Pairs with the single registration made in onResume.
            unregisterReceiver(statusReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // show notification if this screen is left while a song is playing

        if (!leavingScreen) {
            // mediaPlayer is checked for null before isPlaying is called on it.
            if (PlayerState.mediaPlayer != null) {
                // The service starts while the player is playing, or when PlayerState.position is
                // 1 even if it is not playing.
                if (PlayerState.mediaPlayer.isPlaying() || PlayerState.position == 1) {
                    // Title and file name come from the application downloads list at the index
                    // the NotificationHelper reports, sent as the "sName" and "sArtist" extras.
                    serviceIntent.putExtra("sName", ((GlobalClass) getApplication()).downloads.get(playerHelper.getCurrentIndex()).getTitle());
                    serviceIntent.putExtra("sArtist", ((GlobalClass) getApplication()).downloads.get(playerHelper.getCurrentIndex()).getFileName());
                    startService(serviceIntent);
                    finish();
                }
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared on every return so a later pause can again trigger the notification.
        leavingScreen = false;
        IntentFilter intentFilter = new IntentFilter("complete_broadcast");
        if (!receiverRegistered)
            registerReceiver(statusReceiver, intentFilter);
        receiverRegistered = true;

    }
}
