/*
 * Builds MainActivity through its full startup lifecycle and lets the main looper run everything
 * startup posted. It then reads four labels from the activity's layout and draws the laid-out
 * decor view into a bitmap.
 */
package com.sellerex.naats;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.naatshareef.mp3.freedownload.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The app's start: MainActivity, with GlobalClass as its application, under Robolectric. It prints
 * what the main screen shows and writes a screenshot to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Setup can post work to the main looper, and idle runs it, so the labels printed below
        // show the state after that work has run.
        shadowOf(getMainLooper()).idle();
        // Each id must be a TextView in the inflated layout: a missing view makes findViewById
        // give null and the call fails, and any other view type throws ClassCastException.
        for (int id : new int[]{R.id.txtSongTitle, R.id.txt_index_numbers, R.id.songCurrentDurationLabel, R.id.songTotalDurationLabel}) {
            System.out.println(((TextView) activity.findViewById(id)).getText());
        }
        View screen = activity.getWindow().getDecorView();
        // createBitmap throws when the width or height is zero, so this needs a laid-out decor
        // view; native graphics mode makes draw paint real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and opening the stream fails
        // if the target folder does not exist.
        File file = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getPath());
    }
}
