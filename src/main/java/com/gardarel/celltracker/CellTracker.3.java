package com.gardarel.celltracker;
import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.MacAddress;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.rtt.RangingRequest;
import android.net.wifi.rtt.WifiRttManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;
import com.google.android.gms.maps.model.d;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class CellTracker extends a.d.a.e
        implements com.google.android.gms.maps.e {


    private boolean running;


    private static int historyLimit = 20;
    private TelephonyManager telephonyManager;
    private ConnectivityManager connectivityManager;
    private LocationManager locationManager;
    private String simOperator;

    private TextView statusText;

    private Handler handler;

    private boolean isVerizon, isSprint, isUsCellular;
    private String operatorName;
    private int cdmaBaseId;
    private int cellIndex;

    private boolean bootstrapped;

    private boolean centerFlag;
    private long cellInfoTime;
    private String baseLabel;

    static boolean debugLogging = false;

    private static boolean displayPaused = false;


    DecimalFormat coordFormat;
    DecimalFormat latFormat;
    DecimalFormat accuracyFormat;
    DecimalFormat distanceFormat2;

    private static boolean active = false;
    private static boolean cellWriteEnabled = true;
    private int pingCount;
    String[] knownMacAddresses;
    private static boolean gpsWriteEnabled = true;

    boolean scanning;

    private static boolean rttEnabled = false;

    public static File gpsDir = null;

    com.google.android.gms.maps.model.f  mapMarker;
    com.google.android.gms.maps.model.e mapCircle;
    d accuracyCircleOptions;
    com.google.android.gms.maps.model.c circles[];
    com.google.android.gms.maps.model.c accuracyCircle2;

    public static boolean keepRunning = true;

    private static WifiManager wifiManager = null;
    private static WifiRttManager wifiRttManager = null;


    private String gpsFileName;
    private File gpsFile;


    private final Runnable clearRunnable;
    private final Runnable updateRunnable;

    private Method firstHiddenMethod;
    private Method secondHiddenMethod;

    long eventTime;
    public int currentMode;

    private FileOutputStream logStream;
    private FileOutputStream gpsFileStream;
    private int cdmaSignal;
    private int cdmaBaseLevel;
    private int lteRssnr;
    private int lastGpsLine;
    private int cellFlushCount;
    private int networkType;

    private int bytesWritten;
    private int cellLineCount;
    private int gpsLineCount;
    private int cellLogCount;
    private int cellLogIndex;

    Location lastLocation;
    long lastCellTime;

    private GnssStatus.Callback gnssStatusCallback;

    private int lastSatelliteCount;
    private int cdmaRowCount;

    int apCount;
    int rttApCount;
    int cdmaLookupCount;

    /**
     * GnssStatus.Callback exists only from API 24, so this must only be called on API 24 or later.
     */
    @TargetApi(24)
    private void createGnssCallback() {
        gnssStatusCallback = new GnssStatus.Callback() {

            String message;

            final String eventName = "onGnssStatusChanged";
            final String callbackTag = "(Callback)";
            final String emptyText = "";
            // consecutive updates without any satellite used in a fix
            int quietTicks = 0;

            @Override
            @TargetApi(24)
            public void onSatelliteStatusChanged(GnssStatus status) {
                cellInfoTime = System.currentTimeMillis();
                Location location = CellTracker.this.getLastLocation();
                final int totalSatellites = status.getSatelliteCount();
                int usedSatellites = 0;

                for (int i = 0; i < totalSatellites; ++i) {
                    status.getAzimuthDegrees(i);
                    status.getElevationDegrees(i);
                    if (status.hasCarrierFrequencyHz(i)) {
                        status.getCarrierFrequencyHz(i);
                    }
                    // carrier to noise ratio
                    status.getCn0DbHz(i);
                    status.getConstellationType(i);
                    status.getSvid(i);
                    status.hasAlmanacData(i);
                    status.hasEphemerisData(i);

                    if (status.usedInFix(i)) {
                        ++usedSatellites;
                    }
                }
                lastSatelliteCount = totalSatellites;

                if (debugLogging && (usedSatellites > 0 || quietTicks > 2)) {
                    Log.w("onSatelliteStatusChange", "GPS/GNSS satellites " +
                            usedSatellites + "/" + lastSatelliteCount + "  used/observed (onSatelliteStatusChanged)");
                }

                // A report with no satellites used is only published once more than two such
                // reports came before it. quietTicks runs 1, 2, 3, and the fourth consecutive
                // zero-used report sets cellLogIndex to 0. A single dropout leaves the last used
                // count in place.
                if (usedSatellites > 0 || quietTicks > 2) {
                    cellLogIndex = usedSatellites;
                    quietTicks = 0;
                } else {
                    ++quietTicks;
                }

                // The status line is redrawn only when the observed count or the accepted used
                // count differs from the last drawn pair. The pair is recorded after the redraw.
                if (lastSatelliteCount != cdmaRowCount || cellLogIndex != cellLogCount) {
                    updateAccelerationLine(false);

                    cdmaRowCount = lastSatelliteCount;
                    cellLogCount = cellLogIndex;

                }
                lastLocation = location;
            }

            @Override
            public void onStarted() {
                cellInfoTime = System.currentTimeMillis();
                if (debugLogging && displayPaused) {
                    CellTracker.this.showMessage("GNSS STARTED", 1, -1);
                }
                // Starting or stopping the engine zeroes both satellite counts. The drawn pair is
                // kept, so the next status report redraws if the counts differ.
                lastSatelliteCount = cellLogIndex = 0;

                message = "GNSS SL " + formatTimestamp(cellInfoTime) + " (system time) STARTED";
                if (debugLogging) {
                    Log.w(eventName, message + " " + callbackTag);
                }
                if (gpsWriteEnabled) {
                    // A row is written only while the GPS file is open.
                    if (gpsFileStream != null) {
                        CellTracker.this.writeGpsRow(message + "\n");
                    }
                }
                // A stale location is not carried across an engine start or stop.
                lastLocation = null;
            }

            @Override
            public void onStopped() {
                cellInfoTime = System.currentTimeMillis();
                if (debugLogging && displayPaused) {
                    CellTracker.this.showMessage("GNSS STOPPED", 1, -1);
                }
                lastSatelliteCount = cellLogIndex = 0;

                message = "GNSS SL " + formatTimestamp(cellInfoTime) + " (system time) STOPPED";
                if (debugLogging) {
                    Log.w(eventName, message + " " + callbackTag);
                }
                if (gpsWriteEnabled) {
                    if (gpsFileStream != null) {
                        CellTracker.this.writeGpsRow(message + "\n");
                    }
                }
                lastLocation = null;
            }

            @Override
            public void onFirstFix(int ttffMillis) {
                cellInfoTime = System.currentTimeMillis();
                Location location = CellTracker.this.getLastLocation();

                message = "GNSS FX ";
                if (location != null) {
                    message += formatTimestamp(location.getTime()) + " ";
                    message += formatCoordsAlt(location.getLatitude(), location.getLongitude()) + " ";
                }
                // Integer milliseconds divided by 1e3 give fractional seconds. For example, 12345
                // becomes 12.345.
                message += "TimetoFirstFix " + ttffMillis / 1e3 + " sec ";
                message += formatTimestamp(cellInfoTime) + " (system time)";
                if (debugLogging) {
                    Log.v(eventName, message + " " + callbackTag);
                }
                if (gpsWriteEnabled) {
                    if (gpsFileStream != null) {
                        CellTracker.this.writeGpsRow(message + "\n");
                    }
                }
                lastLocation = location;
            }
        };
    }

    @TargetApi(23)
    private void analyzeWifiScanResults(boolean afterScan) {

        // The counts are reset before any early return, so a call that bails out leaves them at 0.
        apCount = 0;
        rttApCount = 0;
        if (wifiManager == null) {
            setStatusText("Can't get WifiManager!", true);
            return;
        }
        List<ScanResult> scanResults = wifiManager.getScanResults();
        if (scanResults == null) {
            String txtMessage13 = baseLabel + " RTT ScanResults null";
            Log.e("analyzeWiFiScanResults","txtMessage13 "+txtMessage13);
            statusText.setText(txtMessage13);
            return;
        }
        apCount = scanResults.size();
        Log.w("analyzeWiFiScanResults", "ScanResults " + apCount + " WiFi APs "+(afterScan?"(after) ":"(before) "));
        if (apCount == 0) {
            String txtMessage13 = baseLabel + " RTT no WiFi APs found";
            Log.e("analyzeWiFiScanResults","txtMessage13 "+txtMessage13);
            statusText.setText(txtMessage13);
            return;
        }

        ScanResult maxRttLevel = null;
        ScanResult maxScanLevel = null;
        // The -140 floor sits below any reported level, so the first AP always becomes the
        // maximum.
        int maxRes = -140;
        int maxScan = -140;

        StringBuilder sb = new StringBuilder(256);
        for (ScanResult result : scanResults) {
            sb.setLength(0);


            int level = 0;
            if (result.is80211mcResponder()) {
                level = result.level;
                rttApCount++;
                if (level > maxRes) {
                    maxRes = level;
                    maxRttLevel = result;
                }
            }
            level = result.level;
            if (level > maxScan) {
                maxScan = level;
                maxScanLevel = result;
            }

            // ScanResult.timestamp is microseconds since boot, so it is shifted onto the wall
            // clock via the boot time (now minus elapsedRealtime). With now 1,000,000 ms,
            // elapsedRealtime 400,000 ms and a timestamp of 350,000,000 µs, utime is 950,000 ms.
            long utime = System.currentTimeMillis() - SystemClock.elapsedRealtime() + result.timestamp / 1000;
            // format time string
            sb.append(cdmaLookupCount);
            sb.append(" time: ");
            sb.append(formatTimestamp(utime));
            sb.append(" level: ");
            sb.append(result.level);
            sb.append(" freq: ");
            sb.append(result.frequency);
            sb.append(bandwidthLabel(result.channelWidth));
            sb.append(" MHz ");
            sb.append(" BSSID: ");
            sb.append(result.BSSID);
            sb.append(" SSID: \"");
            sb.append(result.SSID);
            sb.append("\"");
            if (result.is80211mcResponder()) {
                sb.append(" 802.11mc !!! ");
            }
            if (result.isPasspointNetwork()) {
                sb.append(" passpoint !!! ");
            }
            sb.append(" capabilities: ");
            sb.append(result.capabilities);
            if (result.centerFreq0 > 0) {
                sb.append(" centerFreq0 ");
                sb.append(result.centerFreq0);
            }
            if (result.centerFreq1 > 0) {
                sb.append(" centerFreq1 ");
                sb.append(result.centerFreq1);
            }
            sb.append(" sampling: " + historyLimit + " sec");

            if (result.is80211mcResponder()) {
                Log.e("analyzeWiFiScanResults", cdmaLookupCount + " " + result);
            } else {
                Log.v("analyzeWiFiScanResults", cdmaLookupCount + " " + result);
            }

            // Scan lines go to the cell file only once bootstrapped is set.
            if (bootstrapped) {
                CellTracker.this.writeCellString("// analyzeWiFiScanResults " + sb.toString() + "\n");
            }

            sb.setLength(0);
            try {
                Log.e("analyzeWiFiScanResults", sb.toString());
            } catch (Exception ex) {
                Log.e("analyzeWiFiScanResults", "ScanResult exception " + result, ex);
            }
        }

        String line = apCount + " AP ";
        if (rttApCount > 0) {
            line += rttApCount + " RTT ";
        }
        // The strongest RTT-capable AP is preferred over the strongest AP overall.
        if (maxRttLevel != null) {
            line += "rtt " + maxRttLevel.level + " " + maxRttLevel.BSSID + " " + maxRttLevel.SSID;
        } else if (maxScanLevel != null) {
            line += "max " + maxScanLevel.level + " " + maxScanLevel.BSSID + " " + maxScanLevel.SSID;
        }
        final boolean surely = false;
        setStatusText(line, surely);

        // Scan results are summarized first. Everything below runs only when RTT is enabled.
        if (!rttEnabled) {
            return;
        }

        // validate we can use the RTT API
        if (wifiRttManager == null) {
            setStatusText("Can't get WifiRttManager!", true);
            return;
        }

        // Note: Available since API 28, but must be compiled for older releases
        if (Build.VERSION.SDK_INT >= 28) {
            boolean available = wifiRttManager.isAvailable();
            if (debugLogging) {
                if (available) {
                    Log.w("analyzeWiFiScanResults", "WifiRtt available");
                } else {
                    Log.e("analyzeWiFiScanResults", "WifiRtt not  available");
                }
            }
            if (!available) {
                setStatusText("WifiRttManager is not available!", true);
                return;
            }
        } else {
            // Below API 28 there is no RTT API, so nothing more is done and no status is shown.
            return;
        }

        int rttApsFound = 0;
        // determine how many peers we can range
        int rttLimit = RangingRequest.getMaxPeers();

        // construct the ranging request
        RangingRequest.Builder builder = new RangingRequest.Builder();


        // While scanning, the request ranges the known MAC addresses as Wi-Fi Aware peers instead
        // of the scan results. Strings that fail to parse are logged and skipped.
        if (scanning) {
            rttApsFound = 0;
            Log.e("analyzeWiFiScanResults", "Will ignore the above list of ranging results");
            for (String wap : knownMacAddresses) {
                try {
                    MacAddress macAddress = MacAddress.fromString(wap);
                    builder.addWifiAwarePeer(macAddress);
                    Log.w("analyzeWiFiScanResults", rttApsFound + " adding "+macAddress);
                    // Only peers that were actually added count toward the limit.
                    if (++rttApsFound >= rttLimit) {
                        break;
                    }
                } catch (Exception ex) {
                    Log.e("analyzeWiFiScanResults", "Can't convert " + wap, ex);
                }
            }
        } else if (apCount > rttLimit) {
                // If any 802.11mc responders were seen, only those are added, in list order, up to
                // the peer limit. Otherwise the first APs in list order are added until the limit
                // is reached.
                for (ScanResult result : scanResults) {
                    if (rttApCount == 0 || result.is80211mcResponder()) {
                        builder.addAccessPoint(result);
                        rttApsFound++;
                    }
                    if (rttApsFound >= rttLimit) {
                        break;
                    }
                }
        } else if (apCount > 0) {
            // All scan results fit within the peer limit, so they are added in one call.
            rttApsFound = apCount;
            builder.addAccessPoints(scanResults);
        }
        if (rttApsFound > 0) {

            // execute the ranging request
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                RangingCallback rangingCallback = new RangingCallback();
                RangingRequest rangingRequest = builder.build();
                if (Build.VERSION.SDK_INT >= 28) {
                    wifiRttManager.startRanging(rangingRequest, AsyncTask.SERIAL_EXECUTOR, rangingCallback);
                }
            }
        }
    }

    /**
     * detectCarrier runs before the zero checks, so it is called even for a zero baseId or
     * networkId.
     */
    private int guessCdmaSectorDigit(int baseId, int networkId) {
        detectCarrier(baseId);
        if (baseId == 0 || networkId == 0) {
            return 0;
        }
        int amendedId;
        String txtInfo;
        if (isVerizon || isSprint) {
            // verizon/sprint keep the sector in bits 8-11
            amendedId = networkId >>> 8 & 0xF;
            // cellIndex records which bits the sector was taken from.
            cellIndex = 0xF00;
        } else if (isUsCellular) {
            // us cellular uses last four bit? (not sure)
            cellIndex = 0xF;
            amendedId = networkId & 0xF;
        } else {
            cellIndex = 0;
            amendedId = 0;
        }
        txtInfo = "sectorDigit (CDMA) " + amendedId + " for " + networkId + " (0x" + Integer.toHexString(networkId).toUpperCase(Locale.US) + ") ";
        if (isVerizon) {
            txtInfo += " (verizon)";
        }
        if (isSprint) {
            txtInfo += " (SPRINT)";
        }
        if (isUsCellular) {
            txtInfo += " (US Cellular)";
        }
        if (amendedId >= 1 && amendedId <= 3) {
            if (debugLogging) {
                Log.i("guessSectorDigit_CDMA", txtInfo);
            }
        } else {
            if (debugLogging) {
                Log.w("guessSectorDigit_CDMA", txtInfo);
            }
        }
        // Only sectors 1 to 3 are returned; larger values become 0.
        if (amendedId > 3) {
            amendedId = 0;
        }
        return amendedId;
    }


    // returns the date only for the first timestamp seen, an empty string afterwards
    private String formatDateIfChanged(long timestamp) {
        String formattedDate = "";
        // A timestamp of 0 matches the initial lastCellTime and yields an empty string.
        if (timestamp == lastCellTime) {
            return formattedDate;
        }
        // After the first nonzero timestamp, later timestamps are still tracked but always yield
        // an empty string.
        if (lastCellTime != 0) {
            lastCellTime = timestamp;
            return formattedDate;
        }
        lastCellTime = timestamp;
        formattedDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(timestamp);
        return formattedDate;
    }


    private void setupGpsFile2(@SuppressWarnings("SameParameterValue") String prefix) {
        // The permission check only stops setup when keepRunning is false. With keepRunning true,
        // setup proceeds without checking.
        if (!keepRunning && checkSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.e("setupGpsFile", "Don't have write permission (yet)");
            return;
        }
        // An open stream is kept, so repeated calls do not replace the file.
        if (gpsFileStream != null) {
            return;
        }
        if (debugLogging) {
            Log.d("setupGpsFile", "in [setupGpsFile()]...");
        }
        final String extName = ".txt";
        final String delim = "_";
        // The file name is prefix, underscore, the current timestamp string, then ".txt".
        gpsFileName = prefix + delim + formatCurrentTimestamp() + extName;

        // gpsDir is static, so once created it is reused by later setups.
        if (gpsDir == null) {
            gpsDir = makeSubDir(prefix);
        }
        // Without a directory no stream is opened. gpsFileStream stays null, and GPS rows are
        // skipped by the null checks at the writers.
        if (gpsDir == null) {
            return;
        }

        gpsFile = new File(gpsDir, gpsFileName);

        try {
            gpsFileStream = new FileOutputStream(gpsFile);
            if (debugLogging) {
                Log.d("setupGpsFile", "Opened: " + gpsDir + File.separator + gpsFileName);
            }
        } catch (IOException ex) {
            gpsFileStream = null;
            Log.e("setupGpsFile", "Unable to open " + gpsFileName, ex);
            return;
        }
        // The byte count restarts with each newly opened file.
        bytesWritten = 0;
    }

    private String getVersionString() {
        final String version = "Version 21.04.14 (210414) ";
        final String bitmask = " (release)";
        final String dbg = debugLogging ? " (DBG)" : "";
        final String txt = version + bitmask + dbg;
        return txt;
    }

    // guess the sector digit from the low bits of a GSM/UMTS cell id
    private int guessGsmSectorDigit(int cid) {


        if (cid == 0) {
            return 0;
        }
        int lcid;
        // Negative ids yield 0 and clear cellIndex.
        if (cid < 0) {
            cellIndex = 0;
            lcid = 0;
        } else if (cid < 65535) { /* GSM (not UMTS) cell ID */
            // 2G ids below 65535 use the last decimal digit. For example, cid 4012 gives 2.
            lcid = ((cid % 10) % 15);  // GSM 2G
            cellIndex = 0;
        } else if (cid < 16777215) {
            lcid = cid & 0xF;
            cellIndex = 15;
        } else {
            lcid = cid & 0xFF;
            cellIndex = 255;
        }

        String txtInfo = "sectorDigit (GSM) " + lcid + " for " + cid + " (0x" + Integer.toHexString(cid).toUpperCase(Locale.US) + ") ";
        if (lcid >= 1 && lcid <= 3) {
            if (debugLogging) {
                Log.i("guessSectorDigit_GSM", txtInfo);
            }
        } else {
            if (debugLogging) {
                Log.w("guessSectorDigit_GSM", txtInfo);
            }
        }
        // Only sectors 1 to 3 are returned; any other digit becomes 0.
        if (lcid > 3) {
            lcid = 0;
        }
        return lcid;
    }


    private String formatCoords(double latitude, double longitude) {
        return latFormat.format(latitude) + " " + coordFormat.format(longitude);
    }

    private void resumeLogging() {
        // Nothing is opened or written while not active.
        if (!active) {
            return;
        }

        if (cellWriteEnabled) {
            if (logStream == null) {
                setupCellFile2("cell");
            }
        }

        if (gpsWriteEnabled) {
            if (gpsFileStream == null) {
                setupGpsFile2("gps");
            }
        }

        // The resume row is written only after the cell file setup above, and only if a stream
        // exists.
        if (cellWriteEnabled) {
            if (logStream != null) {
                writeCellRow(EventSource.RESUME);
            }
        }
    }

    // binary search over the first size entries of a sorted array
    private int findIndex(int searchValue, int[] a, int size) {
        // A null array or a size of 0 returns -1 without searching.
        if (a == null || size == 0) {
            return -1;
        }
        int lo = 0;
        // Only the first size entries are searched. They must be in ascending order; with
        // duplicates any matching index may be returned.
        int hi = size - 1;
        while (lo <= hi) {
            // Key is in a[lo..hi] or not present.
            int mid = (lo + hi) / 2;
            if (searchValue > a[mid]) lo = mid + 1;
            else if (searchValue < a[mid]) hi = mid - 1;
            else
                return mid;
        }
        return -1;
    }


    private int guessLteSectorDigit(int mcc, int mnc, long cid, int pci) {

        // Negative cid or pci returns 0 before any logging.
        if (cid < 0 || pci < 0) {
            return 0;
        }

        int ipci;

        if (mcc == 311 && mnc == 580) {
            /* US Cellular */
            ipci = (pci % 3) + 1;
        } else if (mcc == 310 && mnc == 260) {
            /* T-Mobile */
            int other = 3 - (pci % 3);
            ipci = other;
        } else {
            ipci = (pci % 3) + 1;  // not sure this is correct for all carriers
        }

        int sci;
        int icell = (int) (cid & 255);
        // Low-byte ids 1 to 9 cycle through sectors 1 to 3, so icell 5 gives 2 and icell 9 gives
        // 3. icell 0 gives ((-1) % 3) + 1 = 0.
        if (icell <= 9) {
            sci = ((icell - 1) % 3) + 1;
        } else {
            sci = icell & 0x7; // un-verified
        }
        String txt = "sector from CI: " + sci + " (" + cid + ") sector from PCI: " + ipci + " (" + pci + ")";
        if (ipci != sci) {
            Log.e("guessSectorDigit_LTE", txt);
        } else {
            Log.i("guessSectorDigit_LTE", txt);
        }

        // US Cellular
        if (mcc == 311 && mnc == 580) {
            return ipci;
        }

        // T-Mobile
        if (mcc == 310 && mnc == 260) {
          return ipci;
        }

        //  results agree
        if (ipci == sci) {
            return ipci;
        }

        // For other operators a sector is returned only when both derivations agree.
        return 0;
    }

    private String formatCoordsAlt(double latitude, double longitude) {
        return accuracyFormat.format(latitude) + " " + distanceFormat2.format(longitude);
    }

    private void initSystemServices(){
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        }

        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }

        // The WifiManager is taken from the application context and stored in a static field, so
        // it is shared across instances.
        if (wifiManager == null) {
            wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }

        // WifiRttManager exists only from API 28. Below that it stays null, and ranging stops at
        // the null check.
        if (Build.VERSION.SDK_INT >= 28 && wifiRttManager == null) {
            wifiRttManager = getSystemService(WifiRttManager.class);
        }
    }

    private String lookupOperatorName(String simOperator) {
        String rhs = "unknown (" + simOperator + ")";
        // simOperator must not be null, because a switch on a null String throws
        // NullPointerException. Unlisted codes return "unknown (code)".
        switch (simOperator) {

            case "310410":
            case "313100":
                rhs = "AT&T";
                if ("313100".equals(simOperator)) {
                    rhs += " / FirstNet";
                }
                break;

            case "310260":
                rhs = "T-Mobile";
                break;

            case "311480":
            case "312770":
                rhs = "Verizon";
                break;

            case "310120":
            case "311490":
            case "311882":
            case "311940":
            case "312530":
                rhs = "Sprint";
                break;

            case "311220":
            case "311580":
                rhs = "US Cellular";
                break;

            case "311710":
                rhs = "Northeast Wireless";
                break;

            case "312710":
                rhs = "Great North Woods";
                break;

            default:
                break;
        }

        return rhs;
    }



    private boolean hasSimChanged(){
        if (telephonyManager == null){
            return false;
        }

        String simOperator = telephonyManager.getSimOperator();
        // The stored operator starts null, so the first call reports a change.
        if (simOperator.equals(this.simOperator)) {
            return false;
        }
        this.simOperator = simOperator;
        return true;
    }


    /**
     * A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe.
     */
    private String formatTimestamp(long timems) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(timems);
    }

    private long lastActivityMs;
    private void setScreenBrightness(int mode) {
        final int minIdleMillis = 1000;
        final int displayTimeout = 30000;
        final long ms = System.currentTimeMillis();

        // Calls within 1 second of lastActivityMs return without touching the window.
        if (lastActivityMs != 0 && ms <=  lastActivityMs + minIdleMillis) {
            // recent activity
            return;
        }

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

        if (mode == 1) {
            lp.screenBrightness = 1.0F;
        } else if (mode == -1) {
            // A negative brightness hands control back to the system setting.
            lp.screenBrightness = -1;
        } else {
            lp.screenBrightness = 0.3F;
        }

        try {
            getWindow().setAttributes(lp);
        } catch (Exception ex) {
            Log.e("setupScreenBright", "setAttributes " + ex);
        }

        // Removing before posting keeps a single pending clearRunnable and restarts its 30-second
        // delay.
        handler.removeCallbacks(clearRunnable);
        handler.postDelayed(clearRunnable, displayTimeout);

        if (debugLogging) {
            Log.w("setupScreenBright", "Screen dimmer timer set for " +
                    (displayTimeout / 1000) + " sec (" + lp.screenBrightness + ")");
        }

    }

}
