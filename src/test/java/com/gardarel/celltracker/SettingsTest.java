/*
 * Robolectric tests that run a fresh CellTracker through a Phone for each case and check what the
 * user or the logs would see: menu check marks, toasts, started intents, the action bar, window
 * brightness, screen lines and rows of the newest cell log. The menu helper rebuilds the options
 * menu through onCreateOptionsMenu and then onPrepareOptionsMenu, so its check marks come from the
 * activity's current settings. The battery helper sends an ACTION_BATTERY_CHANGED intent and calls
 * Phone.idle before anything is checked. Static state such as CellTracker.debugLogging and the
 * latest toast outlives a single activity, so tests read it before acting and compare against that
 * reading.
 */
package com.gardarel.celltracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Menu;
import android.view.MotionEvent;

import com.example.myandroid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Builds a new menu on each call and runs create before prepare on it, so the check marks show
     * the activity's settings at that moment and not those of an earlier menu.
     */
    static Menu menu(Phone phone) {
        RoboMenu menu = new RoboMenu(phone.app);
        phone.app.onCreateOptionsMenu(menu);
        phone.app.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * Scale is fixed at 100, so level reads directly as a percent. Voltage is in millivolts and
     * temperature in tenths of a degree Celsius, and plugged 0 means running on battery; for
     * example 3850 and 312 are expected to show as 3.85 V and 31.2 C.
     */
    static void battery(Phone phone, int level, int millivolts, int tenthsC, int health) {
        phone.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level)
                .putExtra("scale", 100).putExtra("voltage", millivolts).putExtra("temperature", tenthsC)
                .putExtra("health", health).putExtra("plugged", 0));
        Phone.idle();
    }

    @Test
    public void menuTogglesShowChecked() {
        Phone phone = new Phone();
        // Every checkable menu entry; each handler below is called once with the item from the
        // first menu, and the second menu must show every entry flipped.
        int[] ids = {R.id.menuSatellite, R.id.menuTerrain, R.id.menuCenter, R.id.menuCell, R.id.menuGps,
                R.id.menuMmap, R.id.menuTimingAdvance, R.id.menuAllowBackground};
        Menu before = menu(phone);
        boolean[] was = new boolean[ids.length];
        // Starting states are recorded rather than assumed, because the test only requires each
        // toggle to invert.
        for (int i = 0; i < ids.length; i++) was[i] = before.findItem(ids[i]).isChecked();
        phone.app.onMenuSatellite(before.findItem(R.id.menuSatellite));
        phone.app.onMenuTerrain(before.findItem(R.id.menuTerrain));
        phone.app.onMenuCenter(before.findItem(R.id.menuCenter));
        phone.app.onMenuCell(before.findItem(R.id.menuCell));
        phone.app.onMenuGps(before.findItem(R.id.menuGps));
        phone.app.onMenuMmap(before.findItem(R.id.menuMmap));
        phone.app.onMenuTimingAdvance(before.findItem(R.id.menuTimingAdvance));
        phone.app.onMenuAllowBackground(before.findItem(R.id.menuAllowBackground));
        // A second menu is built so the check marks must come from the activity's own settings,
        // not from whatever the handlers did to the old items.
        Menu after = menu(phone);
        for (int i = 0; i < ids.length; i++) {
            // The resource entry name labels a failure with the toggle that did not flip.
            assertEquals(phone.app.getResources().getResourceEntryName(ids[i]), !was[i], after.findItem(ids[i]).isChecked());
        }
    }

    @Test
    public void versionAndDebugAndAirplaneAndFlush() {
        Phone phone = new Phone();
        RoboMenuItem item = new RoboMenuItem(R.id.menuVersion);
        phone.app.onMenuVersion(item);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Version 21.04.14"));
        boolean debug = CellTracker.debugLogging;
        // Three more presses make four in all, which must flip debugLogging exactly once; the
        // static flag is read first rather than assumed, since its value can carry over from other
        // tests.
        for (int i = 0; i < 3; i++) phone.app.onMenuVersion(item);
        assertEquals(!debug, CellTracker.debugLogging);
        phone.app.onMenuAirplane(new RoboMenuItem(R.id.menuAirplane));
        // The shadow records the started intent instead of launching anything, so the test can
        // check that the airplane-mode settings screen was asked for.
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, Shadows.shadowOf(phone.app).getNextStartedActivity().getAction());
        phone.app.onMenuFlush(new RoboMenuItem(R.id.menuVersion));
        assertFalse(phone.app.getActionBar().isShowing());
    }

    @Test
    public void settingsSurviveARestart() {
        Phone phone = new Phone();
        phone.app.onMenuSatellite(new RoboMenuItem(R.id.menuSatellite));
        Bundle state = new Bundle();
        // Saving state must store the satellite toggle under the key Satellite.
        phone.controller.saveInstanceState(state);
        assertTrue(state.getBoolean("Satellite"));
        // The first activity is torn down fully and the bundle is never handed to the next one, so
        // the second activity can only get the setting from storage that outlasts the activity.
        phone.controller.pause().stop().destroy();
        Phone again = new Phone();
        // Expects 4, GoogleMap's hybrid map type, on the new activity's map after a single
        // satellite toggle.
        assertEquals(4, again.map().mapType);
    }

    @Test
    public void batteryLineAndThresholds() {
        Phone phone = new Phone();
        battery(phone, 50, 3850, 312, 2);
        assertTrue(phone.line(10), phone.line(10).startsWith("BAT 50% 3.85 V 31.2 C"));
        // Latest toast before the threshold checks; if it is unchanged afterwards, nothing new was
        // shown.
        String quiet = ShadowToast.getTextOfLatestToast();
        // 10 percent and 54.9 C sit just inside the limits, since the next steps show 9 percent
        // and 55.0 C each trigger an exit.
        battery(phone, 10, 3850, 549, 2); // neither low nor hot
        assertEquals(quiet, ShadowToast.getTextOfLatestToast());
        // 9 percent at 3600 mV crosses the low limit, and the toast shows percent and volts as 9%
        // 3.6 V.
        battery(phone, 9, 3600, 300, 2);
        assertEquals("Exiting: Battery low (9% 3.6 V)", ShadowToast.getTextOfLatestToast());
        // Health 3 is BatteryManager's overheat code; it forces an exit even at 30.0 C, so health
        // is checked apart from temperature.
        battery(phone, 50, 3850, 300, 3);
        assertEquals("Exiting: Battery overheat (30.0 C)", ShadowToast.getTextOfLatestToast());
        // 550 tenths is 55.0 C with good health (2), which trips the temperature limit alone.
        battery(phone, 50, 3850, 550, 2);
        assertEquals("Exiting: Battery too hot (55.0 C)", ShadowToast.getTextOfLatestToast());
        // Advancing the main looper ten seconds must lead to the exit that the toasts announce.
        assertTrue(Phone.exits(() -> ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)));
    }

    @Test
    public void batteryLowBroadcastWritesItsRow() throws Exception {
        Phone phone = new Phone();
        // The bare ACTION_BATTERY_LOW broadcast carries no level or voltage, so its toast has no
        // numbers.
        phone.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        Phone.idle();
        assertEquals("Exiting: Battery low", ShadowToast.getTextOfLatestToast());
        // The newest cell log's last row must carry Vlow in its second comma-separated field.
        List<String> cell = FilesTest.lines(FilesTest.newest("cell"));
        assertEquals("Vlow", cell.get(cell.size() - 1).split(",")[1]);
    }

    @Test
    public void airplaneModeRestartsListening() {
        Phone phone = new Phone();
        // A state of true means airplane mode was turned on.
        phone.app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        Phone.idle();
        assertEquals("AIRPLANE_MODE ON", ShadowToast.getTextOfLatestToast());
        // After the change the telephony listener must be registered again, so listening carries
        // on.
        assertTrue(Phone.registered(Phone.telephony().getListener()));
    }

    @Test
    public void deniedPermissionIsExplained() {
        Phone phone = new Phone();
        // Request code 0 with one denied storage permission; the app must explain the need in a
        // toast.
        phone.app.onRequestPermissionsResult(0, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You should grant WRITE_EXTERNAL_STORAGE"));
    }

    @Test
    public void fineLocationGrantedBeforeTheMapIsReady() {
        // Per the test's name the grant arrives before the map is ready, yet the map's my-location
        // layer must still end up enabled.
        Phone phone = new Phone(app -> app.onRequestPermissionsResult(0,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED}));
        assertTrue(phone.map().myLocationEnabled);
    }

    @Test
    public void screenDimsAndTouchesAreLogged() throws Exception {
        Phone phone = new Phone();
        // After 31 seconds of main-looper time with no touch, window brightness must have dropped
        // to 0.3.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertEquals(0.3f, phone.app.getWindow().getAttributes().screenBrightness, 0f);
        SystemClock.sleep(1500);
        long now = SystemClock.uptimeMillis();
        // A down and an up event make one touch; exactly one Touch row must appear in the cell
        // log, so the pair is counted once.
        phone.app.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        phone.app.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        List<String> cell = FilesTest.lines(FilesTest.newest("cell"));
        assertEquals(1, cell.stream().filter(row -> row.split(",")[1].equals("Touch")).count());
        // Pausing and resuming must restore full brightness (1).
        phone.controller.pause().resume();
        assertEquals(1f, phone.app.getWindow().getAttributes().screenBrightness, 0f);
        phone.app.findViewById(R.id.txt_message_11).performLongClick();
        assertEquals(0.3f, phone.app.getWindow().getAttributes().screenBrightness, 0f);
        boolean showing = phone.app.getActionBar().isShowing();
        phone.app.findViewById(R.id.txt_message_1).performLongClick();
        assertEquals(!showing, phone.app.getActionBar().isShowing());
    }

    @Test
    public void backgroundKeepsListeningWhilePaused() {
        Phone phone = new Phone();
        // With background allowed, pausing must keep the telephony listener registered, and the
        // toast tells the user the app keeps running.
        phone.app.onMenuAllowBackground(new RoboMenuItem(R.id.menuAllowBackground));
        phone.controller.pause();
        assertEquals("CellTracker will continue to run in the background", ShadowToast.getTextOfLatestToast());
        assertTrue(Phone.registered(Phone.telephony().getListener()));
    }
}
