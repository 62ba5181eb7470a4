package com.gardarel.celltracker;
import android.app.ActionBar;
import android.media.ToneGenerator;
import android.net.MacAddress;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.List;

public class CellTracker extends a.d.a.e implements com.google.android.gms.maps.e {

    static boolean debugLogging = false;

    private static final String[] spinnerFrames = {" |", " /", " -", " \\"};
    /**
     * Indexed by status code, so the order is significant. updateLine7Or8 accepts only 0..13.
     */
    private static final String[] ERROR_MESSAGES = {
            "OK",
            "NOT FOUND",
            "ERROR",
            "SEARCHING",
            "TIMEOUT",
            "MALFORMED",
            "PROTOCOL",
            "EOF",
            "I/O EXP",
            "IDLE",
            "LTE  N/A",
            "KEY INVALID",
            "DAILY LIMIT EXCEEDED",
            "USER RATE LIMIT EXCEEDED"
    };

    private static boolean displayPaused = false;
    private static boolean mmapEnabled = true;
    private static boolean keepScreenOn = true;

    private final View.OnLongClickListener copyLongClickListener;

    private Method callbackMethod;
    private Handler handler;
    private File logFile;
    private boolean running;
    private int spinnerTickLine6;

    private ToneGenerator toneGenerator;
    private int retryCount;
    private int bearing;
    private double baseLatitude;
    private double baseLongitude;
    private int baseStationId;
    private double cellLatitude;
    private double cellLongitude;
    private int cellLineCount;
    private int cellMcc;
    private int cellMnc;
    private int cellRsrq;

    private static int lookupStatus = -1;
    private int cdmaBaseId;
    private int cdmaNetworkId;
    private int cdmaSystemId;
    private boolean cdmaLocationSet;
    private int cdmaLatitude;
    private int cdmaLongitude;

    private boolean gsmFlagPending;
    private boolean gsmActive;
    private int gsmCid2;
    private int gsmLac2;
    private int gsmPsc;
    private int gsmArfcn;
    private int gsmBsic;

    private boolean hasSignal;
    private boolean hasAltitude;

    private int networkMcc;
    private int networkMnc;
    private String networkOperator;
    private String networkOperatorName;
    private int cdmaBaseLevel;
    private int cdmaSignal;
    private int cellType;
    private boolean distanceEnabled;
    private long lteCellId;
    private int lteTac;
    private int lteRssnr;
    private static boolean gpsSeen = false;
    private int gsmTimingAdvance;
    private double lteLatitude;
    private double lteLongitude;
    private int gpsAccuracy;
    private int lastSatelliteCount;
    private long lastLocationTime;
    private TextView line6View;
    private TextView cdmaGsmStatusView;
    private TextView line8View;
    private ActionBar actionBar;
    private int currentSectorIndex;
    private String baseLabel;

    private static double latitude = 0.0;
    private static double longitude = 0.0;
    private int cdmaNid;
    boolean cdmaMatchFound;
    int cdmaLookupCount;
    DecimalFormat latFormat;
    DecimalFormat coordFormat;
    com.google.android.gms.maps.model.f mapMarker;
    int gsmLookupCount;
    com.google.android.gms.maps.model.e mapCircle;

    private boolean gsmLocationKnown;
    private boolean bootstrapped;
    private String currentIp;
    int pingCount;
    private final PhoneStateListener phoneStateListener;



    /**
     * Handles one CDMA cell from a cell-info list. Only a registered cell with cellType 0 updates
     * the tracked CDMA state, map and lines; other cells are only logged. index 0 is the one that
     * may trigger an MMAP request.
     */
    private void processCdmaIdentity(
            final CellIdentityCdma identity,
            final boolean isRegistered,
            final int cellType,
            final int index) {

        if (CellTracker.keepScreenOn) {
            writeCellString(
                    "// processCellIdentity  "
                            + "CDMA " + index + (isRegistered ? " (reg) " : " (not) ") + identity + '\n'
            );
        }

        int sid = identity.getSystemId();
        int nid = identity.getNetworkId();
        int bid = identity.getBasestationId();
        cdmaLatitude = identity.getLatitude();
        cdmaLongitude = identity.getLongitude();

        // Integer.MAX_VALUE is the platform's "unavailable" value. Mapping it to 0 lets the single
        // zero check below reject any incomplete registered identity.
        if (sid == Integer.MAX_VALUE) {
            sid = 0;
        }

        if (nid == Integer.MAX_VALUE) {
            nid = 0;
        }

        if (bid == Integer.MAX_VALUE) {
            bid = 0;
        }

        // The valid range is ±1296000, which is ±90 degrees at four units per arc second (90 ×
        // 3600 × 4). Out-of-range values become MAX_VALUE so updateLine6 treats them as absent.
        if (cdmaLatitude > 1296000 || cdmaLatitude < -1296000) {
            cdmaLatitude = Integer.MAX_VALUE;
        }

        // Longitude uses the same units over ±180 degrees: 180 × 3600 × 4 = 2592000.
        if (cdmaLongitude > 2592000 || cdmaLongitude < -2592000) {
            cdmaLongitude = Integer.MAX_VALUE;
        }

        if (Build.VERSION.SDK_INT >= 28) {
            final CharSequence cdmaOperatorAlphaLong = identity.getOperatorAlphaLong();
            final CharSequence identityOperatorAlphaShort = identity.getOperatorAlphaShort();

            final boolean hasOperator =
                    (cdmaOperatorAlphaLong != null && cdmaOperatorAlphaLong.length() > 0) ||
                            (identityOperatorAlphaShort != null && identityOperatorAlphaShort.length() > 0);

            if (hasOperator) {
                Log.w("processCellIdentity", "Operator \"" + cdmaOperatorAlphaLong + "\" aka \"" + identityOperatorAlphaShort + "\"");
            }
        }

        // A registered cell with any zero id is logged and otherwise ignored, so the previous CDMA
        // state stays on screen.
        if (isRegistered && (bid == 0 || nid == 0 || sid == 0)) {
            if (CellTracker.debugLogging) {
                Log.e("processCellIdentity", "CDMA:  " + sid + ":" + nid + ":" + bid);
            }
        } else {
            if (isRegistered && cellType == 0) {
                cdmaSystemId = sid;
                cdmaNetworkId = nid;
                cdmaBaseId = bid;

                cellRsrq = -1;

                gsmCid2 = gsmLac2 = 0;
                gsmPsc = gsmBsic = gsmArfcn = -1;

                this.cellType = TelephonyManager.PHONE_TYPE_CDMA;

                updateVoiceText(true);

                if (index == 0 && mmapEnabled) {
                    gsmActive = isRegistered;
                    gsmFlagPending = false;
                    // The CDMA ids go into the MCC/MNC/LAC/CID argument slots: networkMcc, then
                    // SID, NID and BID.
                    requestMmapLocation(networkMcc, cdmaSystemId, cdmaNetworkId, cdmaBaseId,
                            TelephonyManager.PHONE_TYPE_CDMA);
                }

                // This order matters. updateLocation sets running from the reported coordinates,
                // and the table lookup can only raise it to true, never clear it.
                running = updateLocation(cdmaLatitude, cdmaLongitude);

                if (lookupCdmaLatLng(sid, nid, bid)) {
                    running = true;
                }

                currentSectorIndex = guessCdmaSectorDigit(cdmaSystemId, cdmaBaseId);
                // This stays null when no position is known, so showCdmaBaseOnMap receives a null
                // label in the removal case.
                String cdmaLabel = null;

                if (running) {
                    cdmaLabel = buildCellId(TelephonyManager.PHONE_TYPE_CDMA);
                    if (debugLogging) {
                        Log.d("processCellIdentity", "Putting CDMA base on map from processCellIdentity() " + cdmaLabel + " " + currentSectorIndex);
                    }
                } else if (debugLogging) {
                    Log.d("processCellIdentity", "Removing CDMA base from map from processCellIndentity() " + cdmaLabel + " " + currentSectorIndex);
                }
                showCdmaBaseOnMap(running, currentSectorIndex, cdmaLabel);

                updateLine6(3);
            }

            if (CellTracker.debugLogging) {
                Log.i("processCellIdentity", "CDMA " + index + (isRegistered ? " (reg) " : " (not) ")
                        + sid + ":" + nid + ":" + bid + " " + baseLatitude + " " + baseLongitude);
            }
        }
    }

    // Mode 1 shows the network operator, modes 2 and 3 show the base station position.
    private void updateLine6(int cellType) {
        if (displayPaused) {
            return;
        }

        StringBuilder line6Builder = new StringBuilder(64);

        switch (cellType) {
            case 2:
            case 3:
                // running means a base position is known. Otherwise the raw CDMA values are shown
                // as BAD, unless both are 0 or the MAX_VALUE marker.
                if (running) {
                    line6Builder.append("BASE ")
                            .append(latFormat.format(baseLatitude))
                            .append(" ")
                            .append(coordFormat.format(baseLongitude));
                    // Distance and bearing need a GPS fix, because latitude and longitude stay 0.0
                    // until one is seen.
                    if (gpsSeen && distanceEnabled) {
                        int distanceMeters = (int) getDistanceMeters(latitude, longitude, baseLatitude, baseLongitude);
                        String direction = getCompassDirection(latitude, longitude, baseLatitude, baseLongitude);

                        line6Builder.append(" d ")
                                .append(distanceMeters)
                                .append(" ")
                                .append(direction);
                    }
                    if (cdmaLocationSet) {
                        line6Builder.append(" (TBL)");
                    }
                } else {
                    if ((cdmaLatitude == 0 || cdmaLatitude == Integer.MAX_VALUE)
                            && (cdmaLongitude == 0 || cdmaLongitude == Integer.MAX_VALUE)) {
                        line6Builder.append("BASE ").append("N/A");
                    } else {
                        line6Builder.append("BAD ")
                                .append("(LAT ").append(cdmaLatitude)
                                .append(" LONG ").append(cdmaLongitude)
                                .append(")");
                    }
                }
                break;
            case 1:
                if (networkMcc < 0 || networkMnc < 0) {
                    line6Builder.append("NetworkOperator ").append(networkOperator);
                } else if (networkOperator.length() > 3) {
                    line6Builder.append("MCC:MNC ")
                            .append(networkMcc)
                            .append(":")
                            .append(networkMnc);
                } else {
                    line6Builder.append("NetworkOperator ").append(networkOperator);
                }
                line6Builder.append(" ").append(networkOperatorName);
                break;
            default:
                break;
        }

        // Masking with 3 keeps the index in 0..3 even after the counter overflows to a negative
        // value. For example, -1 & 3 = 3.
        line6Builder.append(spinnerFrames[spinnerTickLine6++ & 0x03]);

        String line6Text = line6Builder.toString();
        line6View.setText(line6Text);

        if (debugLogging) {
            if (cellType == 2) {
                // The raw CDMA values are added only to the log text, after the view has already
                // been set.
                line6Text += " (Lat/Lon Raw " + cdmaLatitude + " " + cdmaLongitude + ")";
            }
            Log.d("Line 6", line6Text);
        }
    }

    static String networkTypeName(final int networkType) {

        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return "CDMA";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return "EvDo_0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return "EvDo_A";
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "1xRTT";
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "iDEN";
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return "EvDo_B";
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "UMTS";
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "EDGE";
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return "HSPA";
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "GPRS";
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "eHRPD";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "LTE";
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "HSPA+";
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "GSM";
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "TD_SCDMA";
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "IWLAN";
            // This uses the numeric code because the switch has no named constant for it.
            case 19: // LTE_CA
                return "LTE_CA";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "NR";
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return "UNKNOWN";
            default:
                // Unrecognised codes keep their number so that new network types stay identifiable
                // in logs.
                return "Unknown network type (" + networkType + ")";
        }
    }

    /**
     * Looks up each MacAddress in ssid_list at url_string/<mac> and appends "index mac -> reply"
     * to logs. It blocks for at least one second per address, so it must not run on the UI thread.
     */
    private void lookupMacVendors(int index_list, List ssid_list, String url_string, List logs) {

        currentIp = null;

        // This tags the socket traffic from this thread so TrafficStats can account for it
        // separately.
        TrafficStats.setThreadStatsTag(5);

        if (CellTracker.debugLogging) {
            Log.w("getMacVendors", index_list + " " + ssid_list.toString());
        }

        for (Object obj : ssid_list) {

            MacAddress macAddress = (MacAddress) obj;
            String urlText = url_string + "/" + macAddress.toString();

            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(urlText).openConnection();

                try {
                    try {
                        // Only the connect step has a limit. The read itself is not bounded here.
                        conn.setConnectTimeout(10000);

                        try (InputStream user1IS = conn.getInputStream()) {
                            try (BufferedInputStream bufferedInputStream = new BufferedInputStream(user1IS)) {
                                // Only the first read, at most 128 bytes, is kept, so longer
                                // replies are cut short.
                                byte[] buffer = new byte[128];
                                int i = bufferedInputStream.read(buffer);

                                // Drop a trailing newline
                                if (buffer[i - 1] == 0x0A) {
                                    i--;
                                }

                                // The text is decoded with the platform default charset.
                                String content = new String(buffer, 0, i);
                                String line = index_list + " " + macAddress.toString() + " -> " + content;

                                logs.add(line);

                                bufferedInputStream.close();
                            } catch (Exception e) {
                                Log.e("getMacVendors", "HTTP read (" + urlText + ") " + e);
                            }

                            user1IS.close();
                        } catch (Exception e) {
                            Log.e("getMacVendors", "HTTP read (" + urlText + ") " + e);
                        }
                    } catch (Exception e) {
                        Log.e("getMacVendors", "HTTP connection (" + urlText + ") " + e);
                    }
                } finally {
                    conn.disconnect();
                }
            } catch (Exception e) {
                Log.e("getMacVendors", "HTTP URL (" + urlText + ") " + e);
            }

            // The one-second pause happens after every address, including failed ones.
            SystemClock.sleep(1000);
        }

        // Every entry in logs is printed, including entries added before this call. The cell file
        // receives them only once bootstrapped is set.
        for (Object o : logs) {
            Log.v("getMacVendors", (String) o);
            if (this.bootstrapped) {
                writeCellString("// getMacVendors " + o + "\n");
            }
        }
    }


    /**
     * Handles one GSM cell from a cell-info list. Only a registered cell with cellType 0 updates
     * the tracked GSM state. index 0 also resets the CDMA ids and requests an MMAP lookup, whether
     * registered or not.
     */
    private void processGsmIdentity(
            final CellIdentityGsm identity,
            boolean isRegistered,
            int cellType,
            int index
    ) {
        if (CellTracker.keepScreenOn) {
            writeCellString(
                    "// processCellIdentity GSM  "
                            + index + (isRegistered ? " (reg) " : " (not) ") + identity + '\n'
            );
        }

        String mccStr, mncStr;
        int mcc, mnc;

        // Before API 28 only the int getters exist. Later, the string forms are parsed, and a
        // missing or non-numeric value becomes MAX_VALUE so the check below drops it.
        if (Build.VERSION.SDK_INT < 28) {
            mcc = identity.getMcc();
            mnc = identity.getMnc();
        } else {
            mccStr = identity.getMccString();
            mncStr = identity.getMncString();
            mcc = parseIntOrDefault(mccStr, Integer.MAX_VALUE);
            mnc = parseIntOrDefault(mncStr, Integer.MAX_VALUE);
            Log.w("processCellIdentity", "MCC " + mcc + " MNC " + mnc);
        }

        int cid2 = identity.getCid();
        int lac = identity.getLac();

        // Without both MCC and MNC, the identity cannot be looked up, so it is dropped before any
        // state changes.
        if (mcc == Integer.MAX_VALUE || mnc == Integer.MAX_VALUE) {
            if (isRegistered) {
                Log.e("processCellIdentity", "Ignoring worthless GSM identity " + identity);
            } else if (CellTracker.debugLogging) {
                Log.w("processCellIdentity", "Ignoring worthless GSM identity " + identity);
            }
            return;
        }

        if (Build.VERSION.SDK_INT >= 28) {
            final CharSequence gsmOperatorAlphaLong = identity.getOperatorAlphaLong();
            final CharSequence gsmOperatorAlphaShort = identity.getOperatorAlphaShort();

            boolean hasOperator =
                    (gsmOperatorAlphaLong != null && gsmOperatorAlphaLong.length() > 0) ||
                            (gsmOperatorAlphaShort != null && gsmOperatorAlphaShort.length() > 0);

            if (hasOperator) {
                Log.w("processCellIdentity", "Operator \"" + gsmOperatorAlphaLong + "\" aka \"" + gsmOperatorAlphaShort + "\"");
            }
        }

        // This runs before LAC and CID are validated, so index 0 resets the CDMA ids and stores
        // ARFCN/BSIC even if the cell is rejected below.
        if (index == 0 && cellType == 0) {
            cdmaBaseId = 0;
            cdmaNetworkId = 0;
            cdmaSystemId = 0;

            cellRsrq = -1;

            gsmBsic = -1;
            gsmArfcn = -1;

            gsmArfcn = identity.getArfcn();
            gsmBsic = identity.getBsic();

            if (CellTracker.debugLogging) {
                Log.w("processCellIdentity", "(GSM) ARFCN " + gsmArfcn + " BSIC " + gsmBsic + " (get method)");
            }
        }

        // 0 is stored as -1, which is the "unknown" value used throughout this method.
        if (mcc == 0) {
            mcc = -1;
        }

        if (mnc == 0) {
            mnc = -1;
        }

        if (lac == Integer.MAX_VALUE) {
            lac = -1;
        }

        if (cid2 == Integer.MAX_VALUE) {
            cid2 = -1;
        }

        // Out-of-range LAC or CID values are only logged. Processing continues as long as neither
        // is -1.
        if (isRegistered && (lac == -1 || cid2 == -1 || lac > 65535 || cid2 >= 65535)) {
            if (CellTracker.debugLogging) {
                Log.w("processCellIdentity", "BAD GSM MCC " + mcc + " MNC " + mnc + " LAC " + lac + " CID " + cid2);
            }
        }

        if (lac == -1 || cid2 == -1) {
            return;
        }

        if (CellTracker.debugLogging) {
            Log.i("processCellIdentity", "GSM  " + index + (isRegistered ? " (reg) " : " (not) ")
                    + "MCC " + mcc + " MNC " + mnc + " LAC " + lac + " CID " + cid2
                    + " ARFCN " + gsmArfcn + " BSIC " + gsmBsic);
        }

        if (isRegistered && cellType == 0) {
            cellMcc = mcc;
            cellMnc = mnc;
            gsmLac2 = lac;
            gsmCid2 = cid2;
            // A GSM cell has no primary scrambling code.
            gsmPsc = -1;

            this.cellType = TelephonyManager.PHONE_TYPE_GSM;

            if (lookupGsmLatLng(mcc, mnc, lac, cid2)) {
                currentSectorIndex = guessGsmSectorDigit(gsmCid2);

                String gsmLabel = null;

                if (gsmLocationKnown) {
                    gsmLabel = buildCellId(TelephonyManager.PHONE_TYPE_GSM);
                    if (debugLogging) {
                        Log.d("processCellIdentity", "Putting GSM base on map from processCellIdentity() "
                                + gsmLabel + " " + currentSectorIndex);
                    }
                } else if (debugLogging) {
                    Log.d("processCellIdentity", "Removing GSM base from map from processCellIdentity() "
                            + gsmLabel + " " + currentSectorIndex);
                }

                showGsmBaseOnMap(gsmLocationKnown, currentSectorIndex, gsmLabel);
            } else {
                if (debugLogging) {
                    Log.w("processCellIdentity", "Not found in GSM base station table "
                            + cellMcc + ':' + cellMnc + " " + gsmLac2 + ':'
                            + gsmCid2 + " (" + lookupStatus + ")");
                }
            }

            updateVoiceText(true);
            updateLine6(1);
        }

        // This uses the local mcc and mnc, which may be -1 after the zero mapping above.
        if (index == 0 && mmapEnabled) {
            gsmActive = isRegistered;
            gsmFlagPending = false;
            requestMmapLocation(mcc, mnc, lac, cid2, TelephonyManager.PHONE_TYPE_GSM);
        }
    }

    // cellType 4 is LTE and goes to line 8; GSM and CDMA go to line 7.
    private void updateLine7Or8(int mode, int cellType) {
        if (displayPaused) {
            return;
        }

        StringBuilder status = new StringBuilder();

        switch (cellType) {
            case TelephonyManager.PHONE_TYPE_CDMA:
                status.append("CDMA ");
                break;
            case TelephonyManager.PHONE_TYPE_GSM:
                status.append("GSM  ");
                break;
            case 4:
                status.append("LTE  ");
                break;
            default:
                break;
        }

        if (mode == 0) {
            String resultStr = " L";
            String networkStr = " R";

            // If the position is 0,0, the line is left unchanged rather than showing a bogus
            // coordinate.
            if (cellType == 4) {
                if (lteLatitude == 0.0 && lteLongitude == 0.0) {
                    return;
                }

                status.append(latFormat.format(lteLatitude))
                        .append(" ")
                        .append(coordFormat.format(lteLongitude))
                        .append(" s ")
                        .append(gpsAccuracy)
                        .append(hasSignal ? networkStr : " N")
                        .append(hasAltitude ? resultStr : " I");

            } else {
                if (cellLatitude == 0.0 && cellLongitude == 0.0) {
                    return;
                }

                status.append(latFormat.format(cellLatitude))
                        .append(" ")
                        .append(coordFormat.format(cellLongitude))
                        .append(" s ")
                        .append(bearing)
                        .append(gsmActive ? networkStr : " N")
                        .append(gsmFlagPending ? resultStr : " I");
            }
        } else {
            if (cellType == 4) {
                // 0..13 are exactly the indices of ERROR_MESSAGES. Any code outside that range
                // would throw if it were used as an index.
                if (mode >= 0 && mode <= 13) {
                    status.append(ERROR_MESSAGES[mode])
                            .append(" (MMAP) ");
                } else {
                    status.append(" (").append(mode).append(")");
                }
            } else {
                if (mode >= 0 && mode <= 13) {
                    status.append(ERROR_MESSAGES[mode])
                            .append(" (MMAP) ");
                } else {
                    status.append(" (").append(mode).append(")");
                }
            }
        }

        status.append(" ");

        switch (cellType) {
            case TelephonyManager.PHONE_TYPE_CDMA:
                status.append(cdmaSystemId)
                        .append(":")
                        .append(cdmaNetworkId)
                        .append(":")
                        .append(cdmaBaseId);
                break;
            case TelephonyManager.PHONE_TYPE_GSM:
                status.append(gsmLac2)
                        .append(":")
                        .append(gsmCid2);
                break;
            case 4:
                status.append(lteTac)
                        .append(":")
                        .append(lteCellId);
                break;
            default:
                break;
        }

        // retryCount drives the spinner on both lines, so each line's spinner also moves when the
        // other line updates.
        status.append(spinnerFrames[retryCount++ & 0x03]);

        String finalStatus = status.toString();

        if (cellType == 4) {
            line8View.setText(finalStatus);
            if (debugLogging) {
                Log.d("Line 8", finalStatus);
            }
        } else {
            cdmaGsmStatusView.setText(finalStatus);
            if (debugLogging) {
                Log.d("Line 7", finalStatus);
            }
        }
    }

    static String nrModeName(int mode) {
        switch (mode) {
            case 0:
                return "NONE";
            case 1:
                return "LTE_CA";
            case 2:
                return "LTE_ADVANCED_PRO";
            case 3:
                return "NR_NSA";
            case 4:
                return "NR_NSA_MMWAVE";
            default:
                // Unknown values keep the number so that they can still be told apart.
                return "NONE " + mode;
        }
    }
}
