/*
 * Robolectric tests of the map view and of the base-station table that places cells on it. Tests
 * write basestations.csv into appDir through table, in the hook Phone runs before resume. They
 * then wait on the static baseStationCount until loading is done before sending cells. The map is
 * the GoogleMap object read from the app's private map field, and the assertions look at its
 * marker, circle and settings fields. tableRules builds a CellId.BaseStationFile directly to check
 * parsing, CDMA expansion and the GSM sector match.
 */
package com.gardarel.celltracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.telephony.CellIdentityCdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellSignalStrengthCdma;

import com.example.myandroid.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /**
     * Writes the header and then the rows, replacing any earlier file. An IOException fails the
     * test as an AssertionError.
     */
    static void table(String... rows) {
        try (FileWriter w = new FileWriter(new File(CellTracker.appDir, "basestations.csv"))) {
            w.write("mcc,mnc,tac,cid,lat,lon\n");
            for (String row : rows) w.write(row + "\n");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The tests treat -1 and -2 as load states rather than counts, and wait until the value is
     * neither.
     */
    static int tableCount() {
        return ReflectionHelpers.getStaticField(CellTracker.class, "baseStationCount");
    }

    @Test
    public void tableHitPutsTheCellOnTheMap() {
        // 0x1A2B03 is 1714947; the table holds its eNB 0x1A2B with sector 0.
        Phone phone = new Phone(app -> table("310,260,1234,1714944,40.7,-74.0"));
        // Waits up to about five seconds for the load to leave its -1 and -2 states.
        Phone.await(() -> tableCount() != -1 && tableCount() != -2);
        assertEquals(1, tableCount());
        phone.cells(ScreenTest.lte());
        GoogleMap map = phone.map();
        assertNotNull(map);
        Marker marker = map.markers.get(map.markers.size() - 1);
        assertEquals(40.7, marker.position.latitude, 1e-9);
        assertEquals(-74.0, marker.position.longitude, 1e-9);
        assertTrue(marker.title, marker.title.startsWith("LTE: 310:260  1234:1714947"));
        // Any of the four cyan icons passes; the test pins only the colour.
        assertTrue(Arrays.asList(R.drawable.circle_cyan, R.drawable.circle_cyan_030, R.drawable.circle_cyan_150,
                R.drawable.circle_cyan_270).contains(marker.icon.resourceId));
    }

    @Test
    public void mapFollowsTheSettings() {
        Phone phone = new Phone();
        GoogleMap map = phone.map();
        assertEquals(1, map.mapType);
        assertEquals(11f, map.zoom, 0f);
        phone.app.onMenuSatellite(new RoboMenuItem(R.id.menuSatellite));
        assertEquals(4, map.mapType);
        phone.app.onMenuTerrain(new RoboMenuItem(R.id.menuTerrain));
        assertEquals(2, map.mapType);
    }

    @Test
    public void repeatedCellsGetTheirTablePositionAgain() {
        // The GSM row's cid 5632 is 0x1600. ScreenTest.gsm reports cid 5678, which is 0x162E, with
        // the same bits above the low 8, so it matches this row.
        Phone phone = new Phone(app -> table("0,4100,22,1234,40.49,-74.26", "262,1,4321,5632,52.51,13.40"));
        Phone.await(() -> tableCount() != -1 && tableCount() != -2);
        // no position from the network, so only the table places the CDMA cell
        CellInfo cdma = new CellInfoCdma(0, true, Phone.now(), new CellIdentityCdma(22, 4100, 1234,
                Integer.MAX_VALUE, Integer.MAX_VALUE, null, null), new CellSignalStrengthCdma());
        phone.cells(cdma);
        // The same cell reported a second time must keep its table position.
        phone.cells(cdma);
        Marker marker = ReflectionHelpers.getField(phone.app, "cdmaGsmMarker");
        assertEquals(40.49, marker.position.latitude, 1e-9);
        phone.cells(ScreenTest.gsm());
        phone.cells(cdma);
        phone.cells(ScreenTest.gsm());
        marker = ReflectionHelpers.getField(phone.app, "cdmaGsmMarker");
        // After GSM, then CDMA, then GSM again, the shared marker holds the GSM site from the
        // table row.
        assertEquals(52.51, marker.position.latitude, 1e-9);
        assertEquals(13.40, marker.position.longitude, 1e-9);
    }

    @Test
    public void timingAdvanceRings() {
        Phone phone = new Phone();
        // Turns timing-advance rings on before any cell is seen.
        phone.app.onMenuTimingAdvance(new RoboMenuItem(R.id.menuTimingAdvance));
        FilesTest.fix(40.5, -74.25, 8f);
        phone.cells(ScreenTest.lte());
        GoogleMap map = phone.map();
        Circle ring = map.circles.get(map.circles.size() - 1);
        // The ring radius is TA 7 times 149.853 m per step.
        assertEquals(7 * 149.853, ring.radius, 0.01);
        // The ring is centred on the GPS fix, not on a table position.
        assertEquals(40.5, ring.center.latitude, 1e-9);
        map.circleClickListener.onCircleClick(ring);
        // Clicking the ring shows its tag text as a toast.
        assertEquals(ring.getTag(), ShadowToast.getTextOfLatestToast());
        phone.app.onMenuTimingAdvance(new RoboMenuItem(R.id.menuTimingAdvance));
        // The menu item toggles, so a second press removes every ring.
        assertTrue(map.circles.isEmpty());
    }

    @Test
    public void tableRules() throws Exception {
        new Phone(); // the app sets up its directory, where the table file is read
        // Lines starting with ;, #, % or / are comments, and rows with fewer than six fields are
        // skipped. The CDMA row with two extra fields is expected to expand into three ids: 1004
        // is among them and 1001 is not.
        table("; comment", "# comment", "% comment", "/ comment", "310,260,1234", "310,260,1234,99",
                "0,4100,22,1000,40.1,-74.1,2,3", "262,1,4321,5632,52.5,13.4");
        // Built directly, apart from the app's own loader.
        CellId.BaseStationFile file = new CellId.BaseStationFile("basestations.csv");
        file.load("basestations.csv");
        assertEquals(4, file.getCount()); // three CDMA ids from one row, one GSM row
        assertEquals(40.1, file.lookup(0, 4100, 22, 1004).first, 1e-9); // 1000 + 2 * 2
        // A miss returns a pair whose first value is 0.0, not null.
        assertEquals(0.0, file.lookup(0, 4100, 22, 1001).first, 0.0); // CDMA ids match exactly
        assertEquals(52.5, file.lookup(262, 1, 4321, 5632 + 0x2F).first, 1e-9); // low 8 bits are the sector
        // 0x1700 differs from 0x1600 above the low 8 bits, so no row matches.
        assertEquals(0.0, file.lookup(262, 1, 4321, 5632 + 0x100).first, 0.0); // another site
    }
}
