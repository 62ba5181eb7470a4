/*
 * Robolectric tests of CellTracker's network side against StandInServers on the loopback address:
 * cell geolocation lookups and their cache, lookup of a neighbour NR cell, parsing of geolocation
 * replies and errors, the public address line and pings, and rejection of a bad cell ID. The
 * servers count requests by path, and those counts outlive a test, so each test reads a count
 * before acting and compares against it. Private methods and fields of the app are reached through
 * ReflectionHelpers.
 */
package com.gardarel.celltracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityNrBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;
import org.robolectric.util.ReflectionHelpers;


import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebTest {
    @Before
    public void servers() throws Exception {
        // start returns at once when the servers already run in this JVM, so every test can call
        // it.
        StandInServers.start();
    }

    @Test
    public void cellPositionsComeFromTheServiceThenTheCache() throws Exception {
        Phone phone = new Phone();
        // Counted before acting because the request counter is shared by every test in the JVM.
        int before = StandInServers.count("/geolocation/v1/geolocate");
        phone.cells(ScreenTest.lte(1234, 1714947));
        Phone.await(() -> phone.line(8).startsWith("LTE  40.71280"));
        assertTrue(phone.line(8), phone.line(8).startsWith("LTE  40.71280 -74.00600"));
        assertTrue(phone.map().circles.stream().anyMatch(c -> c.radius == 850));
        // Cell 999 is expected to be absent from the server's table, which answers 404, shown as
        // NOT FOUND.
        phone.cells(ScreenTest.lte(1234, 999));
        Phone.await(() -> phone.line(8).contains("NOT FOUND"));
        assertTrue(phone.line(8), phone.line(8).contains("NOT FOUND"));
        // Going back to the first cell must be answered from the cache, so only two requests in
        // total reach the service.
        phone.cells(ScreenTest.lte(1234, 1714947));
        Phone.await(() -> phone.line(8).startsWith("LTE  40.71280"));
        assertTrue(phone.line(8), phone.line(8).startsWith("LTE  40.71280"));
        assertEquals(before + 2, StandInServers.count("/geolocation/v1/geolocate"));
        List<String> cellLog = FilesTest.lines(FilesTest.newest("cell"));
        // The cell log's Mmap row must record the latitude with six decimals in column
        // mmap_LTE_Lat.
        assertEquals("40.712800", FilesTest.column(cellLog, "Mmap", "mmap_LTE_Lat"));
    }

    @Test
    public void neighbourNrCellIsLookedUpByItsOwnIds() {
        // With the list cleared, the finds below can only succeed through this test's own lookups.
        ReflectionHelpers.setStaticField(FootPrint.FootPrintList.class, "footPrints", null); // answers of earlier tests
        Phone phone = new Phone();
        // the serving cell is answered first, so its lookup thread is not running beside the NR one
        phone.cells(ScreenTest.lte());
        Phone.await(() -> FootPrint.FootPrintList.find(310, 260, 1234, 0x1A2B03, 4) != null);
        // The NR cell is unregistered, that is a neighbour, and carries its own MCC, MNC, TAC 99
        // and NCI 123456789.
        phone.cells(ScreenTest.lte(), CellInfoNrBuilder.newBuilder().setRegistered(false).setTimeStampNanos(Phone.now())
                .setCellIdentity(CellIdentityNrBuilder.newBuilder().setMcc("310").setMnc("260").setTac(99)
                        .setNci(123456789L).setPci(300).setNrarfcn(636666).build()).build());
        Phone.await(() -> FootPrint.FootPrintList.find(310, 260, 99, 123456789L, 7) != null);
        // the service knows this NR cell, so its answer is kept under the cell's own ids
        assertEquals(40.758, FootPrint.FootPrintList.find(310, 260, 99, 123456789L, 7).getLatitude(), 1e-9);
    }

    /**
     * Feeds a JSON string to the app's private loadMmapData with 4 as its int argument and returns
     * the int it gives back.
     */
    static int read(CellTracker app, String json) {
        return ReflectionHelpers.callInstanceMethod(app, "loadMmapData",
                ReflectionHelpers.ClassParameter.from(java.io.InputStream.class,
                        new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8))),
                ReflectionHelpers.ClassParameter.from(int.class, 4));
    }

    /**
     * Builds an error reply holding only a code and a single reason.
     */
    static String error(int code, String reason) {
        return "{\"error\":{\"code\":" + code + ",\"errors\":[{\"reason\":\"" + reason + "\"}]}}";
    }

    @Test
    public void geolocationAnswers() {
        Phone phone = new Phone();
        // Expected results: 0 for a location, 1 for notFound, 11 to 13 for keyInvalid,
        // dailyLimitExceeded and useRateLimitExceeded, and 5 for any other reason.
        assertEquals(0, read(phone.app, "{\"location\":{\"lat\":1.5,\"lng\":2.5},\"accuracy\":30}"));
        assertEquals(1, read(phone.app, error(404, "notFound")));
        assertEquals(11, read(phone.app, error(401, "keyInvalid")));
        assertEquals(12, read(phone.app, error(401, "dailyLimitExceeded")));
        assertEquals(13, read(phone.app, error(401, "useRateLimitExceeded")));
        assertEquals(5, read(phone.app, error(400, "other")));
        // A cut-off body must also give 5, the same as an unknown error.
        assertEquals(5, read(phone.app, "{\"location\":"));
    }

    @Test
    public void publicAddressAndPings() {
        Phone phone = new Phone();
        // The /ip service answers with the caller's address, which over loopback is 127.0.0.1.
        Phone.await(() -> phone.line(9).contains("127.0.0.1"));
        // The pattern requires IP, one word without spaces, then that address.
        assertTrue(phone.line(9), phone.line(9).matches("IP \\S+ 127\\.0\\.0\\.1.*"));
        int pings = StandInServers.count("/ping1") + StandInServers.count("/ping2");
        SystemClock.sleep(1500);
        long now = SystemClock.uptimeMillis();
        phone.app.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // One touch must add exactly two ping requests, counted over both paths.
        Phone.await(() -> StandInServers.count("/ping1") + StandInServers.count("/ping2") == pings + 2);
        assertEquals(pings + 2, StandInServers.count("/ping1") + StandInServers.count("/ping2"));
    }

    @Test
    public void badCellIdIsNotSent() {
        Phone phone = new Phone();
        int before = StandInServers.count("/geolocation/v1/geolocate");
        // Calls the private requestMmapLocation with 310, 260, 0xffff, 5 and 4; the app must
        // reject these ids before sending any request.
        ReflectionHelpers.callInstanceMethod(phone.app, "requestMmapLocation",
                ReflectionHelpers.ClassParameter.from(int.class, 310), ReflectionHelpers.ClassParameter.from(int.class, 260),
                ReflectionHelpers.ClassParameter.from(int.class, 0xffff), ReflectionHelpers.ClassParameter.from(long.class, 5L),
                ReflectionHelpers.ClassParameter.from(int.class, 4));
        Phone.idle();
        assertTrue(phone.line(8), phone.line(8).startsWith("Bad cell ID (LTE)"));
        assertEquals(9, (int) ReflectionHelpers.<Integer>getField(phone.app, "lteStatus")); // IDLE
        // The request count is unchanged, so nothing reached the server.
        assertEquals(before, StandInServers.count("/geolocation/v1/geolocate"));
    }
}
