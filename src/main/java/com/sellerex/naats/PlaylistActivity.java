/*
 * Shows the playlist names stored in DownloadDatabase and lets the user add one through a name
 * dialog. Names are read from column 1 of the playlists cursor into the static playlistNames list,
 * which backs the adapter and maps a tapped row to the name passed to PlaylistSpecificActivity.
 * Creating a playlist checks the name against the stored ones, inserts it and rebuilds the list.
 * The list view, names, adapter and empty text are static so other code can reach them. The banner
 * ad is first requested from onResume through the Handler retry task, not from onCreate.
 */
package com.sellerex.naats;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.allevik.adapters.PlaylistAdapter;
import com.allevik.prefs.PrefsManager;
import com.allevik.database.DownloadDatabase;
import com.allevik.globaldata.AnalyticsTracker;
import com.naatshareef.mp3.freedownload.R;

import java.util.ArrayList;
import java.util.List;

public class PlaylistActivity extends Activity {
    /**
     * Set to this instance in onCreate and not cleared in onDestroy.
     */
    public static Activity currentActivity;
    public static ListView playlistListView;
    /**
     * Replaced on each reloadPlaylists; a tapped row position indexes into it.
     */
    public static List<String> playlistNames;
    public static PlaylistAdapter playlistAdapter;
    DownloadDatabase databaseHelper;
    RelativeLayout createLayout;
    RelativeLayout backLayout;
    public static TextView emptyText;
    AlertDialog nameDialog;
    /**
     * Starts true and is reset in onResume; the create click recomputes it from whether the dialog
     * is showing before deciding to open one.
     */
    boolean dialogEnabled = true;

    // For Ads
    AdView adView;
    ImageView adImage;
    /**
     * Holds the last non-empty name entered in the dialog, set before the duplicate check runs.
     */
    String selectedPlaylist;

    ImageButton backButton;

    /**
     * Only sets visibility and attaches the listener; the first ad request comes from resumeAds in
     * onResume.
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
    }

    // check internet connectivity
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable();
    }

    // load Ads
    private final void loadAd() {

        // Offline, no request is made and adRetryTask is rescheduled after maxRetryDelay, 10000
        // ms; removeCallbacks first leaves at most one pending.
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
                // A loaded ad shows the view even when it was hidden for lack of network; a
                // failure hides it.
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

    private String getErrorMessage(int errorCode) {
        // The four error codes map to log text; other codes give an empty string.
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

    private final Handler adHandler = new Handler();
    /**
     * Offline retries wait 10 * 1000 = 10000 ms because loadAd sets this to maxRetryDelay before
     * posting.
     */
    private int retryDelay = 3 * 1000;              // retry loading
    private int maxRetryDelay = 10 * 1000;
    /**
     * Each run calls loadAd, which reposts this task while there is no network, so loading repeats
     * until a connection appears.
     */
    private Runnable adRetryTask = new Runnable() {
        @Override
        public void run() {
            Log.v("Ads", "Recall");
            loadAd();
        }
    };

    private void releaseHelper() {
        // Calls release on the shared PrefsManager instance; this happens right after the playlist
        // detail screen is started.
        PrefsManager.getInstance(this).release();

    }

    /**
     * A new adapter is set only when names exist; emptyText is visible exactly when the list is
     * empty, so zero names shows it and leaves the list view with its current adapter.
     */
    public void reloadPlaylists() {
        playlistNames = loadPlaylistNames();
        if (playlistNames.size() > 0) {
            playlistAdapter = new PlaylistAdapter(this, playlistNames);

            playlistListView.setAdapter(playlistAdapter);
            playlistAdapter.notifyDataSetChanged();
        }
        emptyText.setVisibility(playlistNames.size() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Opens a fresh DownloadDatabase, inserts and closes it; this method checks nothing, the
     * dialog rejects empty and existing names before calling it.
     */
    public void addPlaylist(String playlistName) {
        databaseHelper = new DownloadDatabase(this);
        databaseHelper.open();
        databaseHelper.insertPlaylist(playlistName);
        databaseHelper.close();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Uses the databaseHelper field, so it must already exist, as onCreate ensures before
     * reloadPlaylists. moveToFirst is false on an empty cursor, giving an empty list; cursor and
     * database are closed before returning.
     */
    public List<String> loadPlaylistNames() {
        List<String> names = new ArrayList<String>();
        databaseHelper.open();
        Cursor cursor = databaseHelper.getPlaylists();
        if (cursor.moveToFirst()) {
            do {
                names.add(cursor.getString(1));
            } while (cursor.moveToNext());
        }
        cursor.close();
        databaseHelper.close();
        return names;
    }

    public boolean showNewPlaylistDialog() {

        // get the name of the new playlist, with a dialog
        final AlertDialog.Builder nameDialogBuilder = new AlertDialog.Builder(this);
        nameDialogBuilder.setTitle("Playlist Name");
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint("Enter Playlist Name");
        // Caps names at 50 characters as they are typed.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        nameDialogBuilder.setView(input);

        nameDialogBuilder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                String playlistName = input.getText().toString();

                // Only an exactly empty name is refused; a name of spaces is not equal to "" and
                // goes on to the duplicate check.
                if (playlistName.equals("")) {
                    Toast.makeText(getApplicationContext(), "Please enter any Playlist name", Toast.LENGTH_LONG).show();
                } else {
                    selectedPlaylist = playlistName;
                    databaseHelper = new DownloadDatabase(PlaylistActivity.this);
                    databaseHelper.open();
                    Cursor cursor = databaseHelper.getPlaylists();

                    //If Playlist name does not exist then a new playlist is created
                    boolean isNewName = true;
                    // The comparison is exact and case-sensitive, so "Mix" and "mix" count as
                    // different names.
                    if (cursor.moveToFirst()) {
                        do {
                            if (playlistName.equals(cursor.getString(1))) {
                                Toast.makeText(getApplicationContext(), "Playlist Already Exist", Toast.LENGTH_LONG).show();
                                isNewName = false;
                            }
                        } while (cursor.moveToNext());
                    }
                    // Cursor and database are closed before addPlaylist opens its own
                    // DownloadDatabase.
                    cursor.close();
                    databaseHelper.close();
                    if (isNewName) {
                        Toast.makeText(getApplicationContext(), "New Playlist Created", Toast.LENGTH_LONG).show();
                        // Inserts selectedPlaylist, which holds the same text as playlistName
                        // here, then rebuilds the list from the database.
                        addPlaylist(selectedPlaylist);
                        reloadPlaylists();
                    }
                }
            }
        });

        nameDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        dialogEnabled = false;
        nameDialog = nameDialogBuilder.create();
        nameDialog.show();
        // Returns false in every case; the click handler ignores the value.
        return false;

    }

    public void resumeAds() {
        Log.i("Ads", "Starts");
        // Visibility follows the current network state before the view is resumed.
        adView.setVisibility(isNetworkAvailable() ? View.VISIBLE : View.GONE);
        adView.resume();

        adHandler.removeCallbacks(adRetryTask);
        // A zero delay runs loadAd on the next Handler turn; removeCallbacks first drops any
        // pending retry so only one is queued.
        adHandler.postDelayed(adRetryTask, 0);
    }

    public void destroyAd() {
        Log.e("Ads", "Destroy");
        // a pending retry must not run on the destroyed ad view
        adHandler.removeCallbacks(adRetryTask);
        adView.destroy();
        adView = null;
    }

    public void onClickAdImage(View view) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.playlist_activity);
        createLayout = (RelativeLayout) findViewById(R.id.Img_layout567);
        backLayout = (RelativeLayout) findViewById(R.id.Img_layout1);
        emptyText = (TextView) findViewById(R.id.txt);

        PlaylistActivity.currentActivity = this;
        playlistListView = (ListView) findViewById(R.id.list1);
        // Created before reloadPlaylists, which opens it through loadPlaylistNames.
        databaseHelper = new DownloadDatabase(this);
        reloadPlaylists();
        setupAds();
        AnalyticsTracker.getInstance(this).sendScreenView("PlayList Screen");
        backButton = (ImageButton) findViewById(R.id.img_back);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        playlistListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes playlistNames, the same list the adapter was built from in
                // reloadPlaylists.
                final String selectedPlaylist = playlistNames.get(position);
                Intent intent = new Intent(PlaylistActivity.this, PlaylistSpecificActivity.class);
                intent.putExtra("name", selectedPlaylist);
                startActivity(intent);
                releaseHelper();

            }

        });

        createLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the first click nameDialog is null, so dialogEnabled keeps its true value
                // from onResume and a dialog opens. Later clicks toggle: a showing dialog is
                // dismissed and not reopened, while a hidden one leads to a newly built dialog.
                if (nameDialog != null) {
                    if (nameDialog.isShowing()) {
                        dialogEnabled = false;
                        nameDialog.dismiss();
                    } else
                        dialogEnabled = true;

                }
                if (dialogEnabled)
                    showNewPlaylistDialog();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // ad
        destroyAd();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        /* Ads */
        resumeAds();
        // Re-enables the create layout and resets dialogEnabled so the next click can open a
        // dialog.
        createLayout.setEnabled(true);
        createLayout.setClickable(true);
        dialogEnabled = true;
    }
}
