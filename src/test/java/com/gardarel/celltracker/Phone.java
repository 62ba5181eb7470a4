/*
 * Starts CellTracker under Robolectric the way the phone would and gives tests a handle on it. The
 * constructor first restores the activity's static fields and grants permissions. It then runs
 * create, an optional hook, and the rest of the lifecycle up to visible, and drains the main
 * looper. Tests push fake cell lists through the TelephonyManager shadow with cells, read screen
 * lines with line, and wait on background work with await. exits swaps in a SecurityManager so an
 * app exit can be observed without stopping the test JVM.
 */
package com.gardarel.celltracker;

import android.content.Context;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Test helper: starts CellTracker as the phone would and reads its screen lines. */
final class Phone {

    /**
     * Kept so tests can drive pause and resume after start-up.
     */
    final ActivityController<CellTracker> controller;
    final CellTracker app;

    /**
     * Snapshot of every non-final static field of CellTracker, taken once on the first call and
     * kept across tests.
     */
    private static Map<Field, Object> statics;

    /** Robolectric keeps the app's static fields between tests: each test starts from their first values. */
    static void resetStatics() {
        try {
            if (statics == null) {
                statics = new HashMap<>();
                for (Field f : CellTracker.class.getDeclaredFields()) {
                    // Final statics are skipped because reflection cannot set them.
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                        f.setAccessible(true);
                        statics.put(f, f.get(null));
                    }
                }
            }
            // Writes the snapshot back before every start. Values are restored as the same
            // references, not as copies.
            for (Map.Entry<Field, Object> e : statics.entrySet()) e.getKey().set(null, e.getValue());
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    Phone() {
        this(null);
    }

    /** beforeResume runs after onCreate, when the app directory is known and before the map is ready. */
    Phone(java.util.function.Consumer<CellTracker> beforeResume) {
        resetStatics();
        // Runs before create, so whatever it sets up is in place when onCreate runs.
        Launcher.grantPermissions();
        controller = Robolectric.buildActivity(CellTracker.class).create();
        if (beforeResume != null) beforeResume.accept(controller.get());
        // The rest of start-up; postCreate gets no saved state.
        controller.start().postCreate(null).resume().visible();
        app = controller.get();
        // Runs the work the app posted to the main looper during start-up.
        idle();
    }

    /** Thrown instead of ending the test JVM when the app exits. */
    static final class Exit extends SecurityException {
    }

    /** Runs an action that ends the app; true when it asked the JVM to exit. */
    @SuppressWarnings("removal")
    static boolean exits(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        // checkExit throws on every System.exit call. checkPermission allows everything else, so
        // the action otherwise runs as usual.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new Exit();
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            action.run();
            return false;
        } catch (Exit e) {
            return true;
        } finally {
            // The previous manager comes back even when the action throws something else, which
            // then propagates to the caller.
            System.setSecurityManager(previous);
        }
    }

    GoogleMap map() {
        return ReflectionHelpers.getField(app, "map");
    }

    /** Waits for a background task's result, running the main looper meanwhile. */
    static void await(java.util.function.BooleanSupplier done) {
        // At most 500 rounds of idle plus a 10 ms sleep, about five seconds in all. A timeout does
        // not fail here; the caller's assertions do.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /** Whether the listener is registered with TelephonyManager now. */
    static boolean registered(android.telephony.PhoneStateListener listener) {
        // Reads the shadow's private registration map by its field name.
        Map<android.telephony.PhoneStateListener, Integer> registrations =
                ReflectionHelpers.getField(telephony(), "phoneStateRegistrations");
        return registrations.containsKey(listener);
    }

    static ShadowTelephonyManager telephony() {
        return Shadows.shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE));
    }

    static long now() {
        return SystemClock.elapsedRealtimeNanos();
    }

    void cells(CellInfo... cells) {
        // Called with no arguments, this sends an empty list.
        telephony().setAllCellInfo(Arrays.asList(cells));
        idle();
    }

    String line(int n) {
        // Lines are numbered from 1 into Launcher.LINES.
        return ((TextView) app.findViewById(Launcher.LINES[n - 1])).getText().toString();
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }
}
