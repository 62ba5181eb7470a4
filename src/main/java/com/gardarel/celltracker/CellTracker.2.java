package com.gardarel.celltracker;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.ToneGenerator;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.TextView;
import com.google.android.gms.maps.model.d;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;

/**
 * Activity that collects cell, location and Wi-Fi state into fields and writes them as comma
 * separated rows. The static fields are shared by every instance and survive a recreated activity.
 */
public class CellTracker extends a.d.a.e implements com.google.android.gms.maps.e
{
    // Delay in seconds before the next Wi-Fi RTT scan; grows after failed scans
    private static int historyLimit = 20;
    /**
     * System ID tables used by identifyCarrier; each is listed in ascending order.
     */
    private static final int[] usCellularSids = {271, 427, 445, 1200, 1313, 1315, 1317, 1320, 1484, 1485, 4352, 5010, 6482};
    private static final int[] verizonSids = {2, 20, 28, 60, 80, 119, 222, 300, 428, 490, 532, 1086, 1094, 1258, 1746, 1748, 2020,
            4119, 4808};
    private static final int[] sprintSids = {4106, 4120, 4121, 4132, 4135, 4164, 4170, 4174, 4183, 4195, 4274, 4384, 4396, 22405,
            22407, 22408, 22411, 22412, 22413, 22423, 22426, 22428, 22436, 22437, 22439, 22440, 22441, 22442};
    static boolean debugLogging = false;
    private static boolean cellWriteEnabled = true;
    private static boolean gpsWriteEnabled = true;
    private static boolean rttEnabled = false;
    private static double latitude = 0.0;
    private static double longitude = 0.0;
    private static boolean gpsSeen = false;
    public static File crashDir = null;
    public static boolean keepRunning = true;
    private static WifiManager wifiManager = null;
    private static boolean rttRunning = false;
    private int siteRange;
    Menu optionsMenu;
    private double lastSiteLatitude;
    private double lastSiteLongitude;
    private int itemCount;
    private int lastSiteRange;
    private String crashFileName;
    private File logFile;
    private double cdmaBaseLatitudeDegrees;
    private double cdmaBaseLongitudeDegrees;
    private boolean running;
    private double siteLatitude;
    private double siteLongitude;
    private boolean centerOnLocation;
    private TextView statusText;
    private boolean handlerScheduled;
    private int networkType;
    private String operatorName;
    private boolean isVerizon;
    private boolean isSprint;
    private boolean isUsCellular;
    private boolean haveLteSignal;
    private int sid;
    private int nid;
    private int bid;
    private int cdmaSystemType;
    private int cdmaChannel;
    private int cdmaBaseLatitude;
    private int cdmaBaseLongitude;
    private int cdmaDbm;
    private int cdmaEcio;
    private int lac;
    private int cellId;
    private int psc;
    private int signalStrength;
    private int bitErrorRate;
    private int evdoDbm;
    private int evdoEcio;
    private int evdoSnr;
    private int gsmCellCount;
    private int cdmaCellCount;
    private int wcdmaCellCount;
    private int lteCellCount;
    private int otherCellCount;
    private boolean filter;
    private boolean isNetworkProvider;
    private boolean isCellProvider;
    private boolean isWifiProvider;
    boolean previousFixWasGps;
    private long lastActivityMs;
    private int mcc;
    private int mnc;
    private long lteCi;
    private int lteTac;
    private int ltePci;
    private int lteSignalStrength;
    private int lteRsrp;
    private int lteRsrq;
    private int lteRssnr;
    private int lteCqi;
    private int wifiScanCount;
    private int rttRangeCount;
    private int serviceState;
    private String providerLabel;
    private double altitude;
    private float accuracy;
    private float speed;
    private float bearing;
    private String actionName;
    private double lastLatitude;
    private double lastLongitude;
    private double distanceMetres;
    private int extraShort;
    private long lastCellInfo;
    private long cellLocationTime;
    private long signalStrengthTime;
    private long serviceStateTime;
    private long lastLocationMillis;
    private FileOutputStream logStream;
    private FileOutputStream gpsFileStream;
    private FileOutputStream crashLogStream;
    private int rowNumber;
    private int updateCount;
    private int errorCount;
    private int satelliteCount;
    private int usedSatelliteCount;
    private String lastMessage;
    private String baseLabel;
    DecimalFormat distanceFormat;
    DecimalFormat latFormat2;
    DecimalFormat latitudeFormat;
    DecimalFormat longitudeFormat;
    private Handler handler;
    private ToneGenerator toneGenerator;
    d mapMarker;
    com.google.android.gms.maps.model.c[] mapItems;
    long lastMapUpdate;
    @TargetApi(28)
    private final Runnable scanRunnable;
    int apCount;
    boolean mapReady;
    Location lastLocation;
    private final Runnable exitRunnable;

    /**
     * Dims the window to 30% brightness (the range is 0 to 1) and clears lastActivityMs. It
     * schedules a cell update only when handlerScheduled shows none is pending, so none is queued
     * twice.
     */
    private void dimScreen() {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.screenBrightness = 0.3f;
        getWindow().setAttributes(layoutParams);
        lastActivityMs = 0;
        if (debugLogging)
            Log.w("screenDimTaskRun", "Screen dimmed (" + layoutParams.screenBrightness + ")");
        if (!handlerScheduled) {
            scheduleCellUpdate("screenDimTaskRun", 0);
        }
    }

    ///////// Wi-Fi Round-Trip-Time positioning methods

    @TargetApi(23)
    private void startWifiRttScan() {
        // The guards run in order: the feature switch, then API level 28 (where Wi-Fi RTT starts),
        // then the rttRunning flag, then a WifiManager. Any failed guard returns without
        // scheduling a retry.
        if (!rttEnabled) return;

        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion < 28) {
            Log.e("getWifiRtt", "Build.VERSION.SDK_INT " + sdkVersion);
            return;
        }

        if (!rttRunning) {
            Log.e("getWifiRtt", "bWiFiRttSupported " + rttRunning);
            return;
        }

        if (wifiManager == null) {
            setStatusText("Can't get WifiManager!", true);
            return;
        }

        if (wifiManager.isWifiEnabled())
            Log.v("getWifiRtt", "WiFi enabled");
        else {
            Log.e("getWifiRtt", "WiFi not enabled");
            wifiManager.setWifiEnabled(true);
        }

        // startScan returns false when the scan request is refused; only that path reschedules
        // from here.
        if (wifiManager.startScan()) {
            setStatusText("Scanning for WiFi APs... ", true);
        } else {
            // Scan failure handling: back off before retrying
            if (historyLimit < 100)
                historyLimit = historyLimit * 5 / 4 + 2;
            Log.e("getWifiRtt", "WiFi startScan failed! " + historyLimit + " sec");
            String txtMessage13 = baseLabel + " RTT startScan failed";
            Log.e("getWifiRtt", "txtMessage13 " + txtMessage13);

            statusText.setText(txtMessage13);
            // apCount is zeroed first, so the delay below equals historyLimit seconds.
            apCount = 0;
            if (rttEnabled) {
                // Removing pending callbacks first keeps at most one scanRunnable queued.
                handler.removeCallbacks(scanRunnable);
                handler.postDelayed(scanRunnable, (historyLimit + apCount) * 1000);
            }
        }
    }

    // Returns the part after the last '.', e.g. the short name of an intent action
    static String actionString(String action) {
        if (action == null) {
            return "null";
        }
        int length = action.length();
        int start = action.lastIndexOf('.');
        // The pre-increment only runs when a dot was found, and moves start past it.
        if (start >= 0 && ++start < length) {
            try {
                return action.substring(start);
            } catch (StringIndexOutOfBoundsException e) {
                Log.e("actionString", "StringIndexOutOfBounds", e);
                return action;
            }
        }
        return action;
    }

    private void openCrashLog(String callingRoutine) {

        // This returns early only when keepRunning is false and the permission is missing. In
        // every other case the code goes on to open the file.
        if (!keepRunning && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            Log.e("setupCrashFile", "Don't have write permission (yet)");
            return;
        }

        // The stream is opened at most once; later calls keep the file already open.
        if (crashLogStream != null) {
            return;
        }

        crashFileName = callingRoutine + "_" + formatCurrentTimestamp() + ".txt";
        if (debugLogging) {
            Log.i("setupCrashFile", "Will write to " + crashFileName);
        }

        if (crashDir == null) {
            // crashDir is static, so the directory is created once and shared. If makeSubDir gives
            // null, the call returns with no stream and is retried next time.
            crashDir = makeSubDir(callingRoutine);
        }
        if (crashDir == null) {
            return;
        }
        logFile = new File(crashDir, crashFileName);
        try {
            crashLogStream = new FileOutputStream(logFile);
        } catch (IOException e) {
            // Leaving the stream null lets a later call try again with a new timestamped name.
            crashLogStream = null;
            Log.e("setupCrashFile", "Unable to open " + crashFileName, e);
        }
    }

    //////////////////////////////////// GPS /////////////////////

    private void handleLocation(String callingRoutine, Location location) {
        if (location == null) {
            return;
        }

        actionName = location.getProvider();
        providerLabel = null;
        // Only "gps", "network" and "cell" are matched exactly. Any other provider name counts as
        // Wi-Fi.
        filter = (actionName.compareTo("gps") == 0);
        isNetworkProvider = (actionName.compareTo("network") == 0);
        isCellProvider = (actionName.compareTo("cell") == 0);
        isWifiProvider = !filter && !isNetworkProvider && !isCellProvider;

        latitude = location.getLatitude();
        longitude = location.getLongitude();
        lastLocationMillis = location.getTime();

        if (filter) {
            gpsSeen = true;
        }
        if (location.hasAltitude()) {
            altitude = location.getAltitude(); // meters
        } else {
            // -1 marks a missing value. buildCellRow writes altitude and accuracy only when they
            // are >= 0, and bearing only when it is >= 0.
            altitude = -1;
        }
        if (location.hasAccuracy()) {
            accuracy = location.getAccuracy(); // meters
        } else {
            accuracy = -1;
        }
        if (location.hasSpeed()) {
            speed = location.getSpeed(); // meters/second
        } else {
            speed = -1;
        }
        if (location.hasBearing()) {
            bearing = location.getBearing(); // direction
        } else {
            bearing = -1;
        }

        if (debugLogging)
            Log.v(callingRoutine, actionName + " " + latitude + " " + longitude + " acc " + accuracy + " alt " + altitude
                    + " vel " + speed + " bea " + bearing);

        if (filter) {
            // Ignore fixes with unknown accuracy or worse than 100 m
            if (accuracy < 0.0f || accuracy > 100.0f) {
                Log.w(callingRoutine, "Ignoring location update (low or unknown accuracy) " + accuracy + " m");
                return;
            }

            // Identical coordinates skip the distance calculation.
            if (latitude == lastLatitude && longitude == lastLongitude) {
                distanceMetres = 0;
            } else {
                distanceMetres = getDistanceMeters(lastLatitude, lastLongitude, latitude, longitude);
            }

            // Ignore small movements relative to the accuracy, at most 8 times in a row
            if (distanceMetres < accuracy / 5.0f && extraShort++ < 8 && previousFixWasGps) {
                if (debugLogging)
                    Log.w(callingRoutine, "Ignoring location update "
                            + Math.round(distanceMetres * 100.0) / 100.0 + " < " + accuracy + "/5 " + extraShort
                          + " (" + Math.round((latitude - lastLatitude) * 1E07)
                            + ", " + Math.round((longitude - lastLongitude) * 1E07)
                          + ") * 1E-7 degrees");
                return;
            }

            lastLatitude = latitude;
            lastLongitude = longitude;
            // Movement was detected
            extraShort = 0;
            if (debugLogging)
                Log.w("Line 4", "GPS " + latitude + " " + longitude + " alt " + altitude);
            updateLocationLine(true); // GPS Line 4

            // Accuracy is within 0..100 after the check above, so this branch always runs.
            if (accuracy >= 0 || speed >= 0 || bearing != -1) {
                if (debugLogging)
                    Log.w("Line 5", "acc " + accuracy + " vel " + speed + " azi " + bearing);
                updateAccelerationLine(true);
            }

            if (gpsWriteEnabled && gpsFileStream != null) {
                StringBuilder sb = new StringBuilder(128);
                sb.append("GNSS LL ").append(formatTimestamp(lastLocationMillis))
                        .append(" ").append(formatCoordsAlt(latitude, longitude))
                        .append(" altitude ");
                // Whole values are written without a trailing ".0". Missing values appear here as
                // -1.
                if (isWholeNumber(altitude))
                    sb.append((int) altitude);
                else
                    sb.append(latFormat2.format(altitude));
                sb.append(" accuracy ");
                if (isWholeNumber(accuracy))
                    sb.append((int) accuracy);
                else
                    sb.append(latFormat2.format(accuracy));
                sb.append(" velocity ");
                if (isWholeNumber(speed))
                    sb.append((int) speed);
                else
                    sb.append(speed);
                sb.append(" bearing ");
                if (isWholeNumber(bearing))
                    sb.append((int) bearing);
                else
                    sb.append(bearing);
                writeGpsRow(sb.append("\n").toString());

                // lastLocation is set only when a GPS row is written.
                lastLocation = location;
            }
        } else {
            if (debugLogging) {
                String locationMethod;
                if (isNetworkProvider)
                    locationMethod = "network";
                else {
                    if (isWifiProvider)
                        locationMethod = "wifi";
                    else {
                        if (isCellProvider)
                            locationMethod = "cell";
                        else
                            locationMethod = "UNKNOWN";
                    }
                }
                String logString = locationMethod + " " + latitude + " " + longitude + " acc " + accuracy
                        + " deltaT " + (lastLocationMillis - lastCellInfo);
                Log.v(callingRoutine, logString + " (Location Listener)");
            }
        }
        // This records only fixes that passed the filters.
        previousFixWasGps = filter;

        updateVoiceText(false);

        if (running) {
            updateLine6(2);
        }

        if (cellWriteEnabled && logStream != null) {
            // One of the four provider flags is always set, so NOREASON is not produced from this
            // call.
            writeCellRow(filter ? EventSource.GPS : isWifiProvider ? EventSource.WIFI : isNetworkProvider ? EventSource.NETWORK
                    : isCellProvider ? EventSource.CELL : EventSource.NOREASON);
        }

        if (centerOnLocation) {
            recenterIfValid(callingRoutine, latitude, longitude);
        }
    }

    // Identify the carrier from the operator name, then from the known system ID lists
    private void identifyCarrier(int systemId) {
        // All three flags are cleared first. A name match and a SID match can both set flags, so
        // more than one can end up true.
        isVerizon = false;
        isUsCellular = false;
        isSprint = false;
        // operatorName must be non-null, and contains is case-sensitive.
        if (operatorName.contains("Verizon")) {
            isVerizon = true;
        }
        if (operatorName.contains("U.S. Cellular")) {
            isUsCellular = true;
        }
        if (operatorName.contains("Sprint")) {
            isSprint = true;
        }
        // The SID tables are checked in this order and the first match returns, so a SID sets at
        // most one flag.
        if (searchArray(systemId, usCellularSids, usCellularSids.length) >= 0) {
            isUsCellular = true;
            return;
        }
        if (searchArray(systemId, sprintSids, sprintSids.length) >= 0) {
            isSprint = true;
            return;
        }
        if (searchArray(systemId, verizonSids, verizonSids.length) >= 0) {
            isVerizon = true;
        }
    }

    // Builds one comma separated row of cell and location data
    private String buildCellRow(EventSource source) {
        // Ages are milliseconds before lastCellInfo. They are 0 when that event was never seen.
        int cellLocationAge = cellLocationTime > 0L ? (int) (lastCellInfo - cellLocationTime) : 0;
        int signalStrengthAge = signalStrengthTime > 0L ? (int) (lastCellInfo - signalStrengthTime) : 0;
        int serviceStateAge = serviceStateTime > 0L ? (int) (lastCellInfo - serviceStateTime) : 0;
        int locationAge = 0;
        if (lastLocationMillis > 0L) {
            locationAge = (int) (lastCellInfo - lastLocationMillis);
        }
        StringBuilder sb = new StringBuilder(300);
        sb.append(rowNumber);
        sb.append(",");
        sb.append(source.toString());
        sb.append(",");
        sb.append(lastCellInfo);
        sb.append(",");
        sb.append(formatDate(lastCellInfo));
        sb.append(",");
        sb.append(formatTime(lastCellInfo));
        sb.append(",");
        sb.append(networkTypeName(networkType));
        sb.append(",");
        sb.append(cellLocationAge);
        sb.append(",");
        if (mcc > 0)
            sb.append(mcc);
        sb.append(",");
        if (mnc > 0)
            sb.append(mnc);
        sb.append(",");
        if (lac > 0)
            sb.append(lac);
        sb.append(",");
        if (cellId > 0)
            sb.append(cellId);
        sb.append(",");
        if (psc > 0)
            sb.append(psc);
        sb.append(",");
        if (sid > 0)
            sb.append(sid);
        sb.append(",");
        if (nid > 0)
            sb.append(nid);
        sb.append(",");
        if (bid > 0)
            sb.append(bid);
        sb.append(",");
        sb.append(signalStrengthAge);
        sb.append(",");
        // 99 means unknown
        if (signalStrength != 99)
            sb.append(signalStrength);
        sb.append(",");
        if (bitErrorRate != 99)
            sb.append(bitErrorRate);
        sb.append(",");
        // While running, the base station position is written in degrees; otherwise the raw
        // integers are written. Integer.MAX_VALUE marks the value as unavailable.
        if (running) {
            if (cdmaBaseLatitude != Integer.MAX_VALUE)
                sb.append(latitudeFormat.format(cdmaBaseLatitudeDegrees));
            sb.append(",");
            if (cdmaBaseLongitude != Integer.MAX_VALUE)
                sb.append(latitudeFormat.format(cdmaBaseLongitudeDegrees));
        } else {
            if (cdmaBaseLatitude != Integer.MAX_VALUE)
                sb.append(cdmaBaseLatitude);
            sb.append(",");
            if (cdmaBaseLongitude != Integer.MAX_VALUE)
                sb.append(cdmaBaseLongitude);
        }
        sb.append(",");
        // Values at or below the lower bound are treated as absent.
        if (cdmaDbm > -120 && cdmaDbm != Integer.MAX_VALUE)
            sb.append(cdmaDbm);
        sb.append(",");
        if (cdmaEcio > -160 && cdmaEcio != Integer.MAX_VALUE)
            sb.append(cdmaEcio);
        sb.append(",");
        if (evdoDbm > -120 && evdoDbm != Integer.MAX_VALUE)
            sb.append(evdoDbm);
        sb.append(",");
        if (evdoEcio > 0 && evdoEcio != Integer.MAX_VALUE)
            sb.append(evdoEcio);
        sb.append(",");
        if (evdoSnr >= 0 && evdoSnr != Integer.MAX_VALUE)
            sb.append(evdoSnr);
        sb.append(",");
        if (lteTac > 0 && lteTac != Integer.MAX_VALUE)
            sb.append(lteTac);
        sb.append(",");
        if (lteCi > 0L && lteCi != Integer.MAX_VALUE)
            sb.append(lteCi);
        sb.append(",");
        if (ltePci > 0 && ltePci != Integer.MAX_VALUE)
            sb.append(ltePci);
        sb.append(",");
        if (haveLteSignal) {
            sb.append(lteSignalStrength);
            sb.append(",");
            sb.append(lteRsrp);
            sb.append(",");
            sb.append(lteRsrq);
            sb.append(",");
            if (lteRssnr >= 0 && lteRssnr != Integer.MAX_VALUE)
                sb.append(lteRssnr);
            sb.append(",");
            if (lteCqi >= 0 && lteCqi != Integer.MAX_VALUE)
                sb.append(lteCqi);
        } else {
            // Four commas stand for the five empty LTE signal fields.
            sb.append(",,,,");
        }
        sb.append(",");
        sb.append(serviceStateAge);
        sb.append(",");
        sb.append(serviceStateName(serviceState));
        sb.append(",");
        sb.append(locationAge);
        sb.append(",");
        if (providerLabel != null)
            sb.append(providerLabel);
        else
            sb.append(actionName);
        sb.append(",");
        sb.append(latitudeFormat.format(latitude));
        sb.append(",");
        sb.append(longitudeFormat.format(longitude));
        sb.append(",");
        if (altitude >= 0.0) {
            // Both branches truncate, so 12.7 m is written as 12.
            if (isWholeNumber(altitude))
                sb.append((int) altitude);
            else
                sb.append((int) altitude);
        }
        sb.append(",");
        if (accuracy >= 0.0f) {
            if (isWholeNumber(accuracy))
                sb.append((int) accuracy);
            else
                sb.append((int) accuracy);
        }
        sb.append(",");
        // Zero speed is written as "0" rather than "0.0"; the -1 for missing speed gives an empty
        // field.
        if (speed == 0.0f)
            sb.append("0");
        else if (speed > 0.0f)
            sb.append(speed);
        sb.append(",");
        if (bearing >= 0.0f) {
            if (isWholeNumber(bearing))
                sb.append((int) bearing);
            else
                sb.append(bearing);
        }
        sb.append(",");
        if (satelliteCount > 0)
            sb.append(satelliteCount);
        sb.append(",");
        if (usedSatelliteCount > 0)
            sb.append(usedSatelliteCount);
        sb.append(",");
        // A site counts as absent if either coordinate is exactly 0.
        if (siteLatitude != 0.0 && siteLongitude != 0.0) {
            sb.append(latitudeFormat.format(siteLatitude));
            sb.append(",");
            sb.append(longitudeFormat.format(siteLongitude));
            sb.append(",");
            sb.append(siteRange);
            sb.append(",");
        } else {
            // Three commas stand for the three empty site fields, which otherwise each end with a
            // comma.
            sb.append(",,,");
        }
        if (lastSiteLatitude != 0.0 && lastSiteLongitude != 0.0) {
            sb.append(latitudeFormat.format(lastSiteLatitude));
            sb.append(",");
            sb.append(longitudeFormat.format(lastSiteLongitude));
            sb.append(",");
            sb.append(lastSiteRange);
            sb.append(",");
        } else {
            sb.append(",,,");
        }
        // cdmaCellCount is not part of this test. When the other four counts are 0, all five
        // fields stay empty.
        if (gsmCellCount == 0 && wcdmaCellCount == 0 && lteCellCount == 0 && otherCellCount == 0) {
            sb.append(",,,,,");
        } else {
            if (gsmCellCount >= 0)
                sb.append(gsmCellCount);
            sb.append(",");
            if (cdmaCellCount >= 0)
                sb.append(cdmaCellCount);
            sb.append(",");
            if (wcdmaCellCount >= 0)
                sb.append(wcdmaCellCount);
            sb.append(",");
            if (lteCellCount >= 0)
                sb.append(lteCellCount);
            sb.append(",");
            if (otherCellCount >= 0)
                sb.append(otherCellCount);
            sb.append(",");
        }
        if (wifiScanCount >= 0)
            sb.append(wifiScanCount);
        sb.append(",");
        if (rttRangeCount >= 0)
            sb.append(rttRangeCount);
        // The row ends with a comma before the newline. rowNumber is not advanced here.
        return sb.append(",").append("\n").toString();
    }
}
