/*
 * Robolectric tests of the text lines the app shows for the serving cell and its network. Cells
 * are built with Robolectric's builders and handed over through Phone.cells or straight to the
 * PhoneStateListener the app registered. After the main looper runs, the lines are read by number
 * through Phone.line. Other tests check the listener's lifecycle, the cell-info poll flag and the
 * reflected methods the app looks up.
 */
package com.gardarel.celltracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.telephony.CellInfo;
import android.telephony.TelephonyDisplayInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityNrBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.CellSignalStrengthNrBuilder;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.TelephonyManager;
import android.telephony.PhoneStateListener;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * TAC 1234 and CI 0x1A2B03, which is 1714947 in decimal.
     */
    static CellInfo lte() {
        return lte(1234, 0x1A2B03);
    }

    static CellInfo lte(int tac, int ci) {
        // EARFCN 1300 lies in B3 (1200–1949). Bandwidth is given in kHz, so 20000 shows as 20 MHz.
        // The timing advance is 7.
        return CellInfoLteBuilder.newBuilder().setRegistered(true).setTimeStampNanos(Phone.now())
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("310").setMnc("260").setTac(tac)
                        .setCi(ci).setPci(101).setEarfcn(1300).setBandwidth(20000).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRssi(-60).setRsrp(-95)
                        .setRsrq(-10).setRssnr(120).setCqi(9).setTimingAdvance(7).build())
                .build();
    }

    static CellInfo gsm() {
        return CellInfoGsmBuilder.newBuilder().setRegistered(true).setTimeStampNanos(Phone.now())
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("262").setMnc("01").setLac(4321)
                        .setCid(5678).setArfcn(62).setBsic(33).build())
                .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-75).setBer(2)
                        .setTimingAdvance(3).build()).build();
    }

    @Test
    public void lteCell() {
        Phone phone = new Phone();
        phone.cells(lte());
        assertTrue(phone.line(3), phone.line(3).startsWith("LTE EARFCN 1300 (B3) 20 MHz TA  7 "));
        assertTrue(phone.line(11), phone.line(11).startsWith("LTE 310:260 1234:1714947 (0x1A2B03) 101"));
        assertTrue(phone.line(12), phone.line(12).startsWith("LTE SS  -60  RP -95 RQ -10 "));
        // EARFCN 1300 is 100 past B3's first channel. That gives 18050 + 100 = 18150, or 1815 MHz
        // down, and 17100 + 100 = 17200, or 1720 MHz up.
        assertEquals("Band LTE B3 1815 MHz (DL) / 1720 MHz (UL)", phone.line(13));
    }

    @Test
    public void nrCell() {
        Phone phone = new Phone();
        phone.cells(CellInfoNrBuilder.newBuilder().setRegistered(true).setTimeStampNanos(Phone.now())
                .setCellIdentity(CellIdentityNrBuilder.newBuilder().setMcc("310").setMnc("260").setTac(99)
                        .setNci(123456789L).setPci(300).setNrarfcn(636666).build())
                .setCellSignalStrength(CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(-90).setSsRsrq(-11)
                        .setSsSinr(15).build()).build());
        // 636666 is 3549990 kHz, which lies in both n78 and n77; n78 wins because it is listed
        // first.
        assertTrue(phone.line(3), phone.line(3).startsWith("NR NRARFCN 636666 (n78)"));
        // n78 is TDD, so both directions show the same frequency.
        assertEquals("Band NR n78 3549.99 MHz (DL) / 3549.99 MHz (UL)", phone.line(13));
    }

    @Test
    public void gsmCell() {
        Phone phone = new Phone();
        phone.cells(gsm());
        assertTrue(phone.line(1), phone.line(1).startsWith("GSM  262:1 4321:5678 (0x162E)"));
        assertTrue(phone.line(2), phone.line(2).startsWith("GSM  dBm -75 BER 2"));
        assertTrue(phone.line(3), phone.line(3).startsWith("GSM ARFCN 62 BSIC 33 TA  3"));
    }

    @Test
    public void gsmCellAfterLteShowsItsOwnChannel() {
        Phone phone = new Phone();
        phone.cells(lte());
        phone.cells(gsm());
        assertTrue(phone.line(3), phone.line(3).startsWith("GSM ARFCN 62 BSIC 33 TA  3"));
    }

    @Test
    public void everyChangedSignalReadingShows() {
        Phone phone = new Phone();
        phone.cells(lte());
        PhoneStateListener listener = Phone.telephony().getListener();
        // Marks an LTE data connection before the signal readings arrive.
        listener.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        for (int rsrp : new int[] {-100, -110}) {
            listener.onSignalStrengthsChanged(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                    java.util.Collections.singletonList(CellSignalStrengthLteBuilder.newBuilder().setRssi(-60)
                            .setRsrp(rsrp).setRsrq(-10).setRssnr(120).setCqi(9).build())).build());
            Phone.idle();
            assertTrue(phone.line(12), phone.line(12).contains("RP " + rsrp + " "));
        }
    }

    @Test
    public void nrOverrideClassesTheNetworkAs5G() {
        Phone phone = new Phone();
        phone.cells(lte());
        // The network type is LTE with the NR NSA override set.
        Phone.telephony().getListener().onDisplayInfoChanged(new TelephonyDisplayInfo(
                TelephonyManager.NETWORK_TYPE_LTE, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA, false));
        phone.cells();
        assertTrue(phone.line(11), phone.line(11).startsWith("5G "));
    }

    @Test
    public void cdmaBase() {
        Phone phone = new Phone();
        CdmaCellLocation location = new CdmaCellLocation();
        // 40.5 N, 74.25 W in quarter arc-seconds
        location.setCellLocationData(1234, 583200, -1069200, 4100, 22);
        Phone.telephony().setCellLocation(location);
        Phone.idle();
        assertTrue(phone.line(1), phone.line(1).startsWith("CDMA 4100:22:1234"));
        assertTrue(phone.line(6), phone.line(6).startsWith("BASE 40.50000 -74.25000"));
        // a base that reports 40.5 N, 120 E with latitude and longitude in each other's fields
        CdmaCellLocation swapped = new CdmaCellLocation();
        swapped.setCellLocationData(1235, 1728000, 583200, 4100, 22);
        Phone.telephony().setCellLocation(swapped);
        Phone.idle();
        assertTrue(phone.line(6), phone.line(6).startsWith("BASE 40.50000 120.00000"));
    }

    @Test
    public void emptyCellListResetsTheCellLines() {
        Phone phone = new Phone();
        phone.cells(lte());
        phone.cells();
        assertTrue(phone.line(3), phone.line(3).startsWith("EVDo N/A"));
        assertTrue(phone.line(11), phone.line(11).startsWith("0G "));
    }

    @Test
    public void dataConnectionChangeShowsItsToast() {
        Phone phone = new Phone();
        PhoneStateListener listener = Phone.telephony().getListener();
        listener.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        Phone.idle();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("DATA "));
    }

    @Test
    public void listenersStopOnPauseAndStartOnResume() {
        Phone phone = new Phone();
        PhoneStateListener listener = Phone.telephony().getListener();
        assertTrue(Phone.registered(listener));
        phone.controller.pause();
        // Pausing must unregister the listener, and resuming must register the same listener
        // again.
        assertFalse(Phone.registered(listener));
        phone.controller.resume();
        assertTrue(Phone.registered(listener));
    }

    @Test
    public void cellInfoPollRunsOnceAtATime() {
        Phone phone = new Phone();
        // A poll is already scheduled right after start-up.
        assertTrue(ReflectionHelpers.<Boolean>getField(phone.app, "handlerScheduled"));
        // The shadow hands these to requestCellInfoUpdate callbacks.
        Phone.telephony().setCallbackCellInfos(java.util.Collections.singletonList(lte()));
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS); // the poll asks for cell info; its callback ends it
        // Once the callback has run, the flag is false again.
        assertFalse(ReflectionHelpers.<Boolean>getField(phone.app, "handlerScheduled"));
    }

    @Test
    public void reflectedMethodsReachTheirReaders() {
        Phone phone = new Phone();
        // each Method is looked up in initReflectionMethods and read under the same name
        for (String name : new String[] {"rssiMethod", "bitErrorRateMethod", "getNetworkTypeName", "cellSignalStrengthsMethod"}) {
            assertTrue(name, ReflectionHelpers.getField(phone.app, name) != null);
        }
    }
}
