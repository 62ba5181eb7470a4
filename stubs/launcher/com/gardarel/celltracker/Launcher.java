// Start-up launcher (a stand-in for the phone): boots the real CellTracker under Robolectric with
// its permissions granted (create, start, resume), lets it run for a few seconds of main-looper
// time, and prints the 13 screen lines, the files under the app directory and what the map holds.
// Run it with README's start command.
package com.gardarel.celltracker;

import android.Manifest;
import android.app.Application;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Runs the app's activity through its lifecycle on the JVM under Robolectric and prints the
 * resulting state to standard output instead of a device screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    static final int[] LINES = {com.example.myandroid.R.id.txt_message_1, com.example.myandroid.R.id.txt_message_2,
            com.example.myandroid.R.id.txt_message_3, com.example.myandroid.R.id.txt_message_4,
            com.example.myandroid.R.id.txt_message_5, com.example.myandroid.R.id.txt_message_6,
            com.example.myandroid.R.id.txt_message_7, com.example.myandroid.R.id.txt_message_8,
            com.example.myandroid.R.id.txt_message_9, com.example.myandroid.R.id.txt_message_10,
            com.example.myandroid.R.id.txt_message_11, com.example.myandroid.R.id.txt_message_12,
            com.example.myandroid.R.id.txt_message_13};

    /** The user's answer to the app's permission requests: all granted. */
    static void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        // These are granted before the activity is built, so permission checks pass and no dialog
        // is shown.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void run() throws Exception {
        StandInServers.start();
        grantPermissions();
        CellTracker activity = Robolectric.buildActivity(CellTracker.class).setup().get();
        // Advances Robolectric's clock by five seconds and runs the main-looper tasks due by then;
        // no real time passes.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        System.out.println("== Screen");
        for (int i = 0; i < LINES.length; i++) {
            System.out.println(String.format("%2d: %s", i + 1, ((TextView) activity.findViewById(LINES[i])).getText()));
        }
        System.out.println("== Files under " + CellTracker.appDir);
        list(CellTracker.appDir);
        Field field = CellTracker.class.getDeclaredField("map");
        field.setAccessible(true);
        GoogleMap map = (GoogleMap) field.get(activity);
        System.out.println("== Map");
        if (map == null) {
            System.out.println("not ready");
            return;
        }
        System.out.println("type " + map.mapType + ", camera " + map.cameraTarget + " zoom " + map.zoom
                + ", my location " + map.myLocationEnabled);
        for (Marker marker : map.markers) {
            System.out.println("marker " + marker.title + " " + marker.position);
        }
        for (Circle circle : map.circles) {
            System.out.println("circle " + circle.center + " radius " + circle.radius + " tag " + circle.getTag());
        }
    }

    private static void list(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) list(f);
            else System.out.println(f + " (" + f.length() + " bytes)");
        }
    }
}
