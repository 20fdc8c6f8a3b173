package com.allevik.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.sellerex.naats.MainActivity;
import com.allevik.globaldata.GlobalClass;
import com.allevik.globaldata.PlayerState;
import com.allevik.helpers.NotificationHelper;
import com.naatshareef.mp3.freedownload.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * {@code NotificationService} shows notification when mp3 files are playing.
 *
 */

public class NotificationService extends Service {

    public static String START_PLAY_EXTRA = "START_PLAY";    // intent extra key for the play status

    static int notificationId = 1;                          // notification id

    static String songName;                                 // Name of the Playing song
    static String artistName = "";                          // Artist/Reciter of the Playing song
    static Context appContext;                              // application context
    NotificationHelper notificationHelper;                  // NotificationHelper instance

    private static final Class[] startForegroundSignature = new Class[]{int.class, Notification.class};
    private static final Class[] stopForegroundSignature = new Class[]{boolean.class};

    private static NotificationManager notificationManager; // notification manager
    private Method startForegroundMethod;
    private Method stopForegroundMethod;
    private Object[] startForegroundArgs = new Object[2];
    private Object[] stopForegroundArgs = new Object[1];

    TelephonyManager telephonyManager;                      // Telephony Manager
    PhoneStateListener phoneStateListener;                  // Listener for Incoming Call


    /**
     * Listens for call state changes using TelephonyManager and phoneStateListener,
     * pausing the mediaPlayer during a call and restarting it after the call has ended.
     */

    public void listenForCallState() {

        phoneStateListener = new PhoneStateListener() {

            private boolean pausedByCall = false;

            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                if (PlayerState.mediaPlayer == null)
                    return;
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    if (PlayerState.mediaPlayer.isPlaying()) {
                        pausedByCall = true;
                        PlayerState.mediaPlayer.pause();
                    }
                } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                    // Start playing only if music was paused because of Phone call
                    if (pausedByCall) {
                        if (PlayerState.mediaPlayer != null) {
                            pausedByCall = false;
                            PlayerState.mediaPlayer.start();
                        }
                    }
                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    if (PlayerState.mediaPlayer.isPlaying()) {
                        pausedByCall = true;
                        PlayerState.mediaPlayer.pause();
                    }
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * This is a wrapper around the stopForeground method, invoked by reflection
     * when it could be looked up.
     */
    void stopForegroundCompat(int id) {
        if (stopForegroundMethod != null) {
            stopForegroundArgs[0] = Boolean.TRUE;
            try {
                stopForegroundMethod.invoke(this, stopForegroundArgs);
            } catch (InvocationTargetException e) {
                Log.w("MyApp", "Unable to invoke stopForeground", e);
            } catch (IllegalAccessException e) {
                Log.w("MyApp", "Unable to invoke stopForeground", e);
            }
            return;
        }
        /* Fall back on cancelling the notification directly */
        notificationManager.cancel(id);
        stopForeground(true);
    }

    /**
     * This is a wrapper around the startForeground method, invoked by reflection
     * when it could be looked up.
     */
    void startForegroundCompat(int id, Notification notification) {
        if (startForegroundMethod != null) {
            startForegroundArgs[0] = id;
            startForegroundArgs[1] = notification;
            try {
                startForegroundMethod.invoke(this, startForegroundArgs);
            } catch (InvocationTargetException e) {
                Log.w("MyApp", "Unable to invoke startForeground", e);
            } catch (IllegalAccessException e) {
                Log.w("MyApp", "Unable to invoke startForeground", e);
            }
            return;
        }
        /* Fall back on posting the notification directly */
        stopForeground(false);
        notificationManager.notify(id, notification);
    }

    /**
     * Service method which show notification if MediaPlayer is in playing state.
     */

    public void showNotification() {

        if (PlayerState.mediaPlayer != null && PlayerState.mediaPlayer.isPlaying()) {
            /* Display the notification */

            long when = System.currentTimeMillis();
            Notification notification = new Notification(R.drawable.ic_launcher, songName,
                    when);
            RemoteViews contentView = new RemoteViews(appContext.getPackageName(),
                    R.layout.widget);
            contentView.setImageViewResource(R.id.notification_cover, R.drawable.ic_launcher);
            contentView.setTextViewText(R.id.notification_title, songName);
            contentView.setTextViewText(R.id.notification_text, "Naat Collection");
            notification.contentView = contentView;

            Intent intent = new Intent(appContext, MainActivity.class);

            notification.contentIntent = PendingIntent.getActivity(appContext, 0,
                    intent, 0);

            notification.flags |= Notification.FLAG_NO_CLEAR;

            startForegroundCompat(notificationId, notification);

        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Receiver which registered to listen for broadcast for playing new Song or to show new Notification.
     * Gets the data of new song needed to handle notification.
     */

    private BroadcastReceiver playSongReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            if (intent != null) {
                NotificationService.songName = intent.getStringExtra("sName");  // name of song
                NotificationService.artistName = intent.getStringExtra("sArtist"); // reciter of song
                showNotification();
            }
        }
    };

    /**
     * Registers the play receiver and the call listener and looks up the foreground methods.
     */

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        notificationHelper = new NotificationHelper(getApplicationContext());
        IntentFilter playIntentFilter = new IntentFilter("play_song");
        registerReceiver(playSongReceiver, playIntentFilter);
        listenForCallState();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        try {
            startForegroundMethod = getClass().getMethod("startForeground", startForegroundSignature);
            stopForegroundMethod = getClass().getMethod("stopForeground", stopForegroundSignature);
        } catch (NoSuchMethodException e) {
            // Methods not available on this platform.
            startForegroundMethod = stopForegroundMethod = null;
        }
    }

    @Override
    public void onDestroy() {
        Log.e("onDestroy", "Enter");
        unregisterReceiver(playSongReceiver);
        stopForegroundCompat(notificationId);
        if (telephonyManager != null)
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ((GlobalClass) getApplicationContext()).isDownloading = true;
        Log.e("onStartCommand", "Enter");
        String destroyMessage = "";

        if (intent != null) {
            Log.e("onStartCommand", "Find");
            intent.getBooleanExtra(START_PLAY_EXTRA, false);
            songName = intent.getStringExtra("sName");
            artistName = intent.getStringExtra("sArtist");

            if (songName != null && artistName != null) {
                Log.e("onStartCommand", artistName);
                showNotification();
                return Service.START_NOT_STICKY;
            } else {
                destroyMessage = "stopSelf Names NUll";
            }

        } else {
            destroyMessage = "Destroy Intent Null";
        }
        Log.d("onStartCommand", destroyMessage);
        /* Destroy Notification */
        stopForegroundCompat(notificationId);
        stopSelf();

        return Service.START_NOT_STICKY;
    }

}
