/*
 * Robolectric tests of the files the app writes under CellTracker.appDir: the cell log CSV, the
 * GPS log and the crash log. They also check what Save, a failed write and Exit do to those files.
 * Each test starts the app through Phone and drives it with fake cell info, fake GPS fixes or menu
 * items. It then reads the newest file in a subdirectory and picks values by header name with
 * column. Filenames carry the time to the second, so tests that need a second file sleep just over
 * a second before making it.
 */
package com.gardarel.celltracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    /**
     * Feeds one GPS fix through Robolectric's LocationManager shadow, then runs the main looper so
     * the app's listener has handled it before returning. The elapsed-realtime stamp comes from
     * the same clock Phone.now reads.
     */
    static void fix(double lat, double lon, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setAltitude(12);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(Phone.now());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(manager).simulateLocation(location);
        Phone.idle();
    }

    /**
     * Keeps a file whose name or modification time is later than the one held so far. An empty
     * directory gives null; a missing one makes listFiles return null, and the loop then throws.
     */
    static File newest(String dir) {
        File[] files = new File(CellTracker.appDir, dir).listFiles();
        File best = null;
        for (File f : files) if (best == null || f.getName().compareTo(best.getName()) > 0 || f.lastModified() > best.lastModified()) best = f;
        return best;
    }

    static List<String> lines(File f) throws Exception {
        return Files.readAllLines(f.toPath());
    }

    /**
     * Splitting with limit -1 keeps trailing empty fields, so indices line up with the header. The
     * method returns the field under name in the first row whose second field equals source, such
     * as "CellInfo" or "GPS". No such row throws AssertionError; a name missing from the header
     * gives index -1, and the array read throws.
     */
    static String column(List<String> file, String source, String name) {
        List<String> header = Arrays.asList(file.get(0).split(",", -1));
        for (String row : file) {
            String[] fields = row.split(",", -1);
            if (fields.length > 1 && fields[1].equals(source)) return fields[header.indexOf(name)];
        }
        throw new AssertionError("no " + source + " row");
    }

    @Test
    public void cellLogRowsMatchTheHeader() throws Exception {
        Phone phone = new Phone();
        phone.cells(ScreenTest.lte());
        List<String> file = lines(newest("cell"));
        int columns = file.get(0).split(",", -1).length;
        // Every row, header included, must have as many fields as the header.
        for (String row : file) assertEquals(row, columns, row.split(",", -1).length);
        assertEquals("310", column(file, "CellInfo", "MCC"));
        assertEquals("1234", column(file, "CellInfo", "TAC"));
        // This is the CI 0x1A2B03 from ScreenTest.lte, in decimal.
        assertEquals("1714947", column(file, "CellInfo", "CI"));
        assertEquals("1300", column(file, "CellInfo", "EARFCN"));
        assertEquals("7", column(file, "CellInfo", "LTE_TA"));
    }

    @Test
    public void gpsLogKeepsAccurateFixes() throws Exception {
        Phone phone = new Phone();
        fix(40.5, -74.25, 8f);
        fix(41.5, -74.25, 150f); // worse than 100 m: dropped
        List<String> gps = lines(newest("gps"));
        // Only the 8 m fix was written.
        assertEquals(1, gps.size());
        assertTrue(gps.get(0), gps.get(0).matches("GNSS LL \\S+ \\S+ 40.500000 -74.250000 altitude 12 accuracy 8 .*"));
        // The fix also lands in the cell log as a GPS row, with the latitude written to six
        // decimals.
        assertEquals("40.500000", column(lines(newest("cell")), "GPS", "Phone_Lat"));
    }

    @Test
    public void saveClosesAndReopensTheFiles() throws Exception {
        Phone phone = new Phone();
        File before = newest("cell");
        Thread.sleep(1100); // the new file is named by the second
        phone.app.onMenuSave(new RoboMenuItem(com.example.myandroid.R.id.menuSave));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Saved: "));
        // The old file ends with a Save row, so that row was written before the file was closed.
        assertEquals("Save", lines(before).get(lines(before).size() - 1).split(",")[1]);
        // After Save, a new cell file sits beside the old one.
        assertEquals(2, new File(CellTracker.appDir, "cell").listFiles().length);
    }

    @Test
    public void aFailedWriteLeavesTheNextFilesWritable() throws Exception {
        Phone phone = new Phone();
        // the storage fails: the open cell and GPS files no longer take writes
        ReflectionHelpers.<FileOutputStream>getField(phone.app, "logStream").close();
        ReflectionHelpers.<FileOutputStream>getField(phone.app, "gpsFileStream").close();
        phone.cells(ScreenTest.lte());
        fix(40.5, -74.25, 8f);
        Thread.sleep(1100); // the new files are named by the second
        phone.controller.pause().resume(); // resuming opens new files, and the cell is read again
        fix(41.5, -74.25, 8f);
        // The new cell file, opened on resume, holds the LTE cell read again.
        assertEquals("1714947", column(lines(newest("cell")), "CellInfo", "CI"));
        // The new GPS file holds only the fix taken after resume.
        assertEquals(1, lines(newest("gps")).size());
    }

    @Test
    public void crashWritesTheCrashLogAndExits() throws Exception {
        Phone phone = new Phone();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Runs the default uncaught-exception handler that is in place after start-up. Phone.exits
        // turns its System.exit into a true result instead of ending the JVM.
        assertTrue(Phone.exits(() -> handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"))));
        String crash = String.join("\n", lines(newest("crash")));
        assertTrue(crash, crash.startsWith("CellTracker "));
        assertTrue(crash, crash.contains("IllegalStateException: boom"));
        // The stack trace is written too. The exception was created in this method, so the
        // method's name appears in the trace.
        assertTrue(crash, crash.contains("crashWritesTheCrashLogAndExits"));
    }

    @Test
    public void exitWritesTheExitRowAndEnds() throws Exception {
        Phone phone = new Phone();
        File cell = newest("cell");
        assertTrue(Phone.exits(() -> phone.app.onMenuExit(new RoboMenuItem(com.example.myandroid.R.id.menuExit))));
        List<String> file = lines(cell);
        // The last row of the file that was open before Exit is the Exit row.
        assertEquals("Exit", file.get(file.size() - 1).split(",")[1]);
    }
}
