/*
 * Drives the download flow end to end on Robolectric: the main screen opens the naat list, the
 * list opens the download dialog, and the dialog starts DownloadService or broadcasts to it. The
 * test plays the system's part by writing each request's destination file, setting its status, and
 * sending the completion broadcast or firing the service's alarm. Each test then checks the files
 * in the storage folder, the rows left in the downloads table, the latest toast and whether the
 * service stopped itself. The helpers keep the order these steps need: ask, then serve, then
 * transfer or complete.
 */
package com.sellerex.naats;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.allevik.database.DownloadDatabase;
import com.allevik.globaldata.GlobalClass;
import com.allevik.globaldata.GlobalSettings;
import com.allevik.globaldata.PlayerState;
import com.allevik.services.DownloadService;
import com.naatshareef.mp3.freedownload.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Applies the legacy storage shadow to every test here, so requests can target a folder under
 * external storage.
 */
@Config(shadows = DownloadTest.LegacyStorageRequest.class)
public class DownloadTest extends AppTest {

    /**
     * A device with legacy external storage, for which this code was written: it makes the
     * download's folder under external storage and takes it, where Android 10 and later refuse a
     * folder that isn't a standard one.
     */
    @Implements(DownloadManager.Request.class)
    public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
        @RealObject
        DownloadManager.Request request;

        @Implementation
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            // Creates the named folder under the external storage root first, so it exists when
            // the test later writes the downloaded file there.
            File folder = new File(Environment.getExternalStorageDirectory(), dirType);
            folder.mkdirs();
            // Hands the created folder and the sub path on as the destination's base.
            setDestinationFromBase(folder, subPath);
            return request;
        }
    }

    /** A DownloadManager that refuses every request. */
    @Implements(DownloadManager.class)
    public static class RefusingDownloadManager extends ShadowDownloadManager {
        @Implementation
        protected long enqueue(DownloadManager.Request request) {
            // Every enqueue fails, so the service never gets a download id for the request.
            throw new IllegalArgumentException("Unknown URL");
        }
    }

    /**
     * Set by serve and kept so a test can destroy the service later.
     */
    private ServiceController<DownloadService> service;

    /** Chooses naat number position + 1 in the list and the given choice in the download dialog. */
    private Intent ask(MainActivity main, int position, int choice) {
        // The view tagged 8 on the main screen opens the naat list.
        tap(main, 8);
        NaatsListActivity list = next(main, NaatsListActivity.class);
        choose((ListView) list.findViewById(R.id.listViewSongs), position);
        DownloadDialogActivity dialog = next(list, DownloadDialogActivity.class);
        click(dialog, choice);
        // Both download buttons finish the dialog after sending the request.
        assertTrue(dialog.isFinishing());
        // Null when the dialog broadcast to a running service instead of starting it.
        return shadowOf(app).getNextStartedService();
    }

    private DownloadService serve(Intent request) {
        assertEquals(DownloadService.class.getName(), request.getComponent().getClassName());
        // Runs onCreate, then onStartCommand with flags 0 and start id 1, as one start by the
        // system would.
        service = Robolectric.buildService(DownloadService.class, request).create().startCommand(0, 1);
        return service.get();
    }

    private void running() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, DownloadService.class);
        // Makes ActivityManager report DownloadService as running, so a later dialog broadcasts
        // instead of starting the service.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
    }

    private int rows() {
        DownloadDatabase database = new DownloadDatabase(app);
        database.open();
        Cursor cursor = database.getDownloads();
        int count = cursor.getCount();
        cursor.close();
        database.close();
        return count;
    }

    /**
     * The download id of the last row for that song number, or -1 when there is none; song number
     * 91 marks the full zip.
     */
    private long idOf(int songNo) {
        DownloadDatabase database = new DownloadDatabase(app);
        database.open();
        Cursor cursor = database.getDownloads();
        long id = -1;
        while (cursor.moveToNext()) {
            if (cursor.getInt(cursor.getColumnIndex("song_no")) == songNo) {
                id = cursor.getInt(cursor.getColumnIndex("download_id"));
            }
        }
        cursor.close();
        database.close();
        return id;
    }

    private static LegacyStorageRequest request(long id) {
        // DownloadService.downloadManager is the manager the service enqueued with; its recorded
        // request for the id comes back as the legacy shadow, whose destination and status the
        // test sets.
        return Shadow.extract(shadowOf(DownloadService.downloadManager).getRequest(id));
    }

    /** The system's part: the download writes its file and gets the given status. */
    private static File transfer(long id, byte[] content, int status) throws IOException {
        // The destination is the file the service named for the request, in the folder the shadow
        // created.
        File file = new File(request(id).getDestination().getPath());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        // The status is set only after the file is written, so whatever reads a successful status
        // finds the whole file.
        request(id).setStatus(status);
        return file;
    }

    private void complete(long id, byte[] content) throws IOException {
        transfer(id, content, DownloadManager.STATUS_SUCCESSFUL);
        // The completion broadcast carries the id; idling the main looper lets the service's
        // receiver run before the test checks.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(getMainLooper()).idle();
    }

    private static byte[] zipOf(String... names) throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                // Each entry sits under a naats/ folder with its own name as content, so the
                // checks also show that extraction flattens paths.
                zip.putNextEntry(new ZipEntry("naats/" + name));
                zip.write(name.getBytes());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static File stored(String name) {
        return new File(GlobalSettings.storageFolder, name);
    }

    private static void fire(ShadowAlarmManager alarms) {
        // Fires the next scheduled alarm, the service's repeating check, and runs what it posts.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void theListShowsEachNaatAndPlaysOrOffersItsDownload() throws Exception {
        // Index 1 makes naat_2.mp3, so row 1 reads Downloaded while row 0 does not.
        download(1);
        MainActivity main = startMain();
        click(main, R.id.naat_list);
        NaatsListActivity list = next(main, NaatsListActivity.class);
        // With a network the list asks for an ad; the stand-in answers no fill, which hides it.
        assertEquals(View.GONE, list.findViewById(R.id.adView).getVisibility());
        ListView songs = (ListView) list.findViewById(R.id.listViewSongs);
        // The list holds all 91 naats, positions 0 to 90.
        assertEquals(91, songs.getAdapter().getCount());
        View row = songs.getAdapter().getView(1, null, songs);
        assertEquals("Naat 2", ((TextView) row.findViewById(R.id.song_title)).getText());
        assertEquals("Downloaded", ((TextView) row.findViewById(R.id.song_status)).getText());
        row = songs.getAdapter().getView(0, null, songs);
        assertEquals("Not downloaded", ((TextView) row.findViewById(R.id.song_status)).getText());

        // A naat not yet downloaded opens the download dialog with its display name.
        choose(songs, 0);
        Intent dialog = shadowOf(list).getNextStartedActivity();
        assertEquals(DownloadDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("Naat 1", dialog.getStringExtra("SURAHNAME"));
        // Img_layout closes the list without a choice.
        click(list, R.id.Img_layout);
        assertTrue(list.isFinishing());

        tap(main, 8);
        list = next(main, NaatsListActivity.class);
        // A downloaded naat is played instead: the list finishes with a result, which the test
        // hands to main itself because no activity stack runs.
        choose((ListView) list.findViewById(R.id.listViewSongs), 1);
        assertTrue(list.isFinishing());
        shadowOf(main).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        shadowOf(getMainLooper()).idle();
        assertEquals("Naat 2", text(main, R.id.txtSongTitle));
        assertTrue(PlayerState.mediaPlayer.isPlaying());
    }

    @Test
    public void oneNaatDownloadsAndEveryScreenHearsOfIt() throws Exception {
        MainActivity main = startMain();
        DownloadService downloads = serve(ask(main, 1, R.id.btn_download));
        // Position 1 is song number 1, and its request fetches naat_2.mp3 from the base URL.
        long id = idOf(1);
        assertEquals(GlobalSettings.serverBaseUrl + "naat_2.mp3", request(id).getUri().toString());
        assertTrue(GlobalSettings.serverBaseUrl.startsWith("https://storage.example/"));

        tap(main, 8);
        NaatsListActivity list = next(main, NaatsListActivity.class);
        // The list stays open while the download completes, so its row must show the new flag on
        // the next getView.
        complete(id, new byte[]{1});
        assertTrue(stored("naat_2.mp3").exists());
        assertFalse(stored("temp_naat_2.mp3").exists());
        // Success renames temp_naat_2.mp3 to naat_2.mp3, removes the row and sets flag 1.
        assertEquals(0, rows());
        assertTrue(((GlobalClass) app).flags.get(1));
        ListView songs = (ListView) list.findViewById(R.id.listViewSongs);
        View row = songs.getAdapter().getView(1, null, songs);
        assertEquals("Downloaded", ((TextView) row.findViewById(R.id.song_status)).getText());
        assertEquals("Downloading Naat:  Naat 2 has been finished!", ShadowToast.getTextOfLatestToast());
        // With no row left, the service stops itself.
        assertTrue(shadowOf(downloads).isStoppedBySelf());
    }

    @Test
    public void aNaatAlreadyDownloadedIsSaidSo() throws Exception {
        MainActivity main = startMain();
        // btnNext starts the download dialog; its intent is kept and built below.
        click(main, R.id.btnNext);
        Intent dialog = shadowOf(main).getNextStartedActivity();
        // The file appears only after main has asked, so the dialog's own check finds it and
        // finishes with RESULT_OK, which main reports as a toast.
        download(1);
        DownloadDialogActivity activity = Robolectric.buildActivity(DownloadDialogActivity.class, dialog).setup().get();
        assertTrue(activity.isFinishing());
        shadowOf(main).receiveResult(dialog, shadowOf(activity).getResultCode(), null);
        assertEquals("Already Downloaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = RefusingDownloadManager.class)
    public void aRefusedRequestIsReported() {
        MainActivity main = startMain();
        DownloadService downloads = serve(ask(main, 1, R.id.btn_download));
        // Idling lets anything the service posted while failing run.
        shadowOf(getMainLooper()).idle();
        assertEquals("Error Occurred downloading Naats Naat 2", ShadowToast.getTextOfLatestToast());
        // A refused request leaves no row and nothing pending, so the service stops.
        assertEquals(0, rows());
        assertTrue(shadowOf(downloads).isStoppedBySelf());
    }

    @Test
    public void allNaatsDownloadAsOneZipWhileTheServiceRuns() throws Exception {
        // AsyncTasks then run on the calling thread, so the zip is extracted before complete
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity main = startMain();
        DownloadService downloads = serve(ask(main, 1, R.id.btn_download));
        // With the service reported running, the second dialog broadcasts: ask returns null, and
        // idling delivers the broadcast.
        running();
        assertNull(ask(main, 2, R.id.btn_download_all));
        shadowOf(getMainLooper()).idle();
        // The full zip is recorded under song number 91, the POSITION the dialog sends for it.
        long id = idOf(91);
        assertEquals(GlobalSettings.serverZipUrl, request(id).getUri().toString());

        complete(id, zipOf("naat_1.mp3", "naat_3.mp3"));
        assertTrue(stored("naat_1.mp3").exists());
        assertTrue(stored("naat_3.mp3").exists());
        assertFalse(stored("temp_" + GlobalSettings.fullZipName).exists());
        assertEquals("Naat Downloading Completely", ShadowToast.getTextOfLatestToast());
        // Naat 2's row remains, so the service keeps running.
        assertEquals(1, rows());
        assertFalse(shadowOf(downloads).isStoppedBySelf());
    }

    @Test
    public void aBrokenZipIsReported() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity main = startMain();
        DownloadService downloads = serve(ask(main, 1, R.id.btn_download_all));
        // Bytes that are not a zip make the extraction fail.
        complete(idOf(91), "not a zip".getBytes());
        assertEquals("Error Occurred downloading Naats", ShadowToast.getTextOfLatestToast());
        assertFalse(stored("temp_" + GlobalSettings.fullZipName).exists());
        // The failed zip leaves nothing pending, so the service stops.
        assertTrue(shadowOf(downloads).isStoppedBySelf());
    }

    @Test
    public void theAlarmStartsTheServiceFinishesDownloadsAndStopsIt() throws Exception {
        MainActivity main = startMain();
        serve(ask(main, 1, R.id.btn_download));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Serving schedules a repeating alarm with an interval of 10000 ms.
        assertEquals(10000, alarms.peekNextScheduledAlarm().getIntervalMs());

        fire(alarms);
        // Fired while no service is reported running, the alarm starts DownloadService.
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        running();
        // The file and status are set but no completion broadcast is sent, so only the alarm's
        // check can find the success.
        transfer(idOf(1), new byte[]{1}, DownloadManager.STATUS_SUCCESSFUL);
        fire(alarms);
        assertTrue(stored("naat_2.mp3").exists());
        assertEquals(0, rows());
        assertEquals("Downloading Naat:  Naat 2 has been finished!", ShadowToast.getTextOfLatestToast());

        // With the table empty, the next alarm stops the service.
        fire(alarms);
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void theAlarmDropsFailedAndForgottenDownloadsAndLeavesRunningOnes() throws Exception {
        MainActivity main = startMain();
        serve(ask(main, 1, R.id.btn_download));
        running();
        ask(main, 2, R.id.btn_download);
        File failed = transfer(idOf(1), new byte[]{1}, DownloadManager.STATUS_FAILED);
        File runningFile = transfer(idOf(2), new byte[]{1}, DownloadManager.STATUS_RUNNING);
        DownloadDatabase database = new DownloadDatabase(app);
        database.open();
        // A row whose id 999 DownloadManager never issued models a download the manager no longer
        // knows.
        database.insertDownload(999, 4, "naat_5.mp3", "temp_naat_5.mp3");
        database.close();
        File forgotten = stored("temp_naat_5.mp3");
        forgotten.createNewFile();

        fire(shadowOf(app.getSystemService(AlarmManager.class)));
        assertFalse(failed.exists());
        assertFalse(forgotten.exists());
        // The running download keeps its file and its row, while the failed and the unknown one
        // lose both.
        assertTrue(runningFile.exists());
        assertEquals(1, rows());
        // startsWith, since the message goes on with the name of the naat that failed.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error Occurred downloading Naats"));
    }

    @Test
    public void theServiceDropsItsPendingDownloadsWhenDestroyed() throws Exception {
        MainActivity main = startMain();
        serve(ask(main, 1, R.id.btn_download));
        File temp = transfer(idOf(1), new byte[]{1}, DownloadManager.STATUS_RUNNING);
        // A temp file with no row is deleted as well.
        File stray = stored("temp_naat_9.mp3");
        stray.createNewFile();
        service.destroy();
        // Destroying removes the request from DownloadManager, its temp file and its row.
        assertEquals(0, shadowOf(DownloadService.downloadManager).getRequestCount());
        assertFalse(temp.exists());
        assertFalse(stray.exists());
        assertEquals(0, rows());
    }

    @Test
    public void theAppsStartRestartsPendingDownloads() {
        DownloadDatabase database = new DownloadDatabase(app);
        database.open();
        // populate creates the tables before the row is inserted.
        database.populate();
        database.insertDownload(7, 3, "naat_4.mp3", "temp_naat_4.mp3");
        database.close();
        startMain();
        // A row left over from before makes the main screen start the service at launch.
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aFileNameThatLeavesTheFolderIsIgnored() {
        MainActivity main = startMain();
        DownloadService downloads = serve(ask(main, 1, R.id.btn_download));
        // Names with a slash or backslash, and the dot names, point into a subfolder or at a
        // folder itself, and each is turned down.
        for (String name : new String[]{"sub/naat_3.mp3", "sub\\naat_3.mp3", "..", "."}) {
            downloads.handleDownloadIntent(new Intent().putExtra("NAME", "Naat 3").putExtra("POSITION", 2).putExtra("ANAME", name));
        }
        assertEquals(1, shadowOf(DownloadService.downloadManager).getRequestCount());
        // Only the request made through the dialog remains.
        assertEquals(1, rows());
    }

    @Test
    public void theStorageRegionFollowsTheTimeZoneBands() {
        String[][] bands = {{"GMT+05:30", "/media_servers_as/"}, {"GMT+04:00", "/media_servers_as/"},
                {"GMT+13:00", "/media_servers_as/"}, {"GMT-04:00", "/media_servers/"}, {"GMT-13:00", "/media_servers/"},
                {"GMT+03:30", "/media_servers_eu/"}, {"GMT-03:00", "/media_servers_eu/"}, {"GMT+14:00", "/media_servers_eu/"}};
        // The default zone is saved and restored in finally, so later tests see the original one.
        TimeZone saved = TimeZone.getDefault();
        try {
            for (String[] band : bands) {
                // Checked offsets: +5:30, +4:00 and +13:00 map to the _as path; -4:00 and -13:00
                // to the plain path; +3:30, -3:00 and +14:00 to _eu.
                TimeZone.setDefault(TimeZone.getTimeZone(band[0]));
                ((GlobalClass) app).updateServerUrls();
                assertTrue(band[0], GlobalSettings.serverBaseUrl.contains(band[1]));
                // The zip URL is the chosen base plus naat_collection.zip in every band checked.
                assertEquals(GlobalSettings.serverBaseUrl + "naat_collection.zip", GlobalSettings.serverZipUrl);
            }
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
