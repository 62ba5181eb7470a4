package com.gardarel.celltracker;

import a.c.b.a_2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.GnssMeasurementsEvent;
import android.location.GnssStatus;
import android.location.Location;
import android.media.ToneGenerator;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.maps.model.d;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class CellTracker extends a.d.a.e implements
        com.google.android.gms.maps.e {
    public static String displayText;
    private static final String TAG = CellTracker.class.getSimpleName();
    private static int defaultSize = 20;
    static boolean debugLogging = false;
    private static boolean background = false;
    private static boolean mmapEnabled = true;
    private static boolean cellWriteEnabled = true;
    private static boolean gpsWriteEnabled = true;
    private static boolean soundEnabled = false;
    private static boolean circlesEnabled = true;
    private static double latitude = 0.0;
    private static double longitude = 0.0;
    private static boolean gpsSeen = false;
    public static File cellLogFile = null;
    public static File cellDir = null;
    public static boolean keepRunning = true;
    private static WifiManager wifiManager = null;
    private float savedFloat;
    int savedInt;
    private String operatorName;
    private File cellFile;
    private boolean savedFlag;
    private boolean centerOnLocation;
    private com.google.android.gms.maps.c map;
    private final Random random;
    private TextView statusText;
    private boolean handlerScheduled;
    private SharedPreferences prefs;
    private TelephonyManager telephonyManager;
    private int phoneType;
    private String networkOperator;
    private String networkOperatorName;
    private int networkMcc;
    private int networkMnc;
    private boolean hasGsmInfo;
    private int cdmaSystemId;
    private int cdmaNetworkId;
    private int cdmaBaseId;
    private int cdmaBaseLatitude;
    private int cdmaBaseLongitude;
    private int gsmLac2;
    private int gsmCid2;
    private int gsmBer;
    private long lastTouchTime;
    private int cellMcc;
    private int cellMnc;
    private long lteCellId;
    private int lteTac;
    private int cdmaBaseLevel;
    private int cellId2;
    private int lteRsrp;
    private int lteRsrq;
    private int lteRssnr;
    private int lteCqi;
    private int lteTimingAdvance;
    private int gsmTimingAdvance;
    private int dataNetworkType;
    private int spareInt;
    private float zoom;
    private boolean satelliteView;
    private boolean terrainView;
    private FileOutputStream logStream;
    private int cellLineCount;
    private int spareCounter;
    private String savedText;
    private String extraText;
    DecimalFormat decimalFormat;
    DecimalFormat shortFormat;
    private Handler handler;
    private ToneGenerator toneGenerator;
    private Method networkClassMethod;
    private Method reflectedMethod;
    private Method bitErrorRateMethod;
    com.google.android.gms.maps.model.e mapShape;
    d shapeOptions;
    com.google.android.gms.maps.model.c circle;
    com.google.android.gms.maps.model.c otherCircle;
    private SignalStrength signalStrength;
    private CellLocation cellLocation;
    private final Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
    double savedDouble;
    long lastCellTime;
    long lastCellTime2;
    int spareIndex;
    long spareTime;
    private final PhoneStateListener phoneStateListener;
    private GnssStatus.Callback gnssStatusCallback;
    private GnssMeasurementsEvent.Callback gnssMeasurementsCallback;
    Location lastLocation;
    public int sharedValue;

    /**
     * CELL ID creation: Try to make a key that should be unique for the cell based on registration data
     */
    private String buildCellId(int phoneType) {
        String cid = null;
        switch (phoneType) {
            case 4: // LTE
                // All-zero tracking area and cell id means no LTE registration yet, so no key is
                // made and the method returns null.
                if((lteTac == 0) && (lteCellId == 0)) {
                    if(debugLogging) Log.e("makeID", "LTE: " + lteTac + ":" + lteCellId);
                } else {
                    // Prefer the cell's own MCC:MNC, then the registered network's, and leave the
                    // prefix out if neither is known. An MNC of 0 counts as unknown here. Example
                    // key: "LTE: 310:260  1234:5678 0", with two spaces before the TAC.
                    if (cellMcc > 0 && cellMnc > 0) {
                        // cdmaBaseLevel is part of the LTE key, so a change in that value alone
                        // gives the same cell a different key.
                        cid = "LTE: " + cellMcc + ":" + cellMnc + "  " + lteTac + ":" + lteCellId + " " + cdmaBaseLevel;
                    } else {
                        if (networkMcc > 0 && networkMnc > 0) {
                            cid = "LTE: " + networkMcc + ":" + networkMnc + "  " + lteTac + ":" + lteCellId + " " + cdmaBaseLevel;
                        } else {
                            cid = "LTE: " + lteTac + ":" + lteCellId + " " + cdmaBaseLevel;
                        }
                    }
                }
                break;
            case 5: // WCDMA
                // Every WCDMA cell gets this same fixed key, so they cannot be told apart by it.
                // The same is true of TD-SCDMA below.
                cid = "WCDMA: ?";
                break;
            case 6: // TD-SCDMA
                cid = "TDSDCMDA: ?";
                break;
            case TelephonyManager.PHONE_TYPE_CDMA:
                if((cdmaSystemId == 0) && (cdmaNetworkId == 0) && (cdmaBaseId == 0)) {
                    if(debugLogging) Log.e("makeID", "CDMA: " + cdmaSystemId + ":" + cdmaNetworkId + ":" + cdmaBaseId);
                } else {
                    cid = "CDMA: " + cdmaSystemId + ":" + cdmaNetworkId + ":" + cdmaBaseId;
                }
                break;
            case TelephonyManager.PHONE_TYPE_GSM:
                // Same rule as LTE: with both LAC and CID zero there is no GSM key. Phone types
                // with no case here also return null.
                if((gsmLac2 == 0) && (gsmCid2 == 0)) {
                    if (debugLogging) Log.e("makeID", "GSM: " + gsmLac2 + ":" + gsmCid2);
                } else {
                    if (cellMcc > 0 && cellMnc > 0) {
                        cid = "GSM: " + cellMcc + ":" + cellMnc + "  " + gsmLac2 + ":" + gsmCid2;
                    } else {
                        if (networkMcc > 0 && networkMnc > 0) {
                            cid = "GSM: " + networkMcc + ":" + networkMnc + "  " + gsmLac2 + ":" + gsmCid2;
                        } else {
                            cid = "GSM: " + gsmLac2 + ":" + gsmCid2;
                        }
                    }
                }
                break;
        }
        return cid;
    }

    /**
     * Restore saved settings from preferences
     */
    private void restoreState() {
        if (prefs == null) {
            prefs = getPreferences(MODE_PRIVATE);
        }
        try {
            // Keys and types here must match saveState. A key stored with another type throws, and
            // the catch below then skips every setting not yet read.
            zoom = prefs.getFloat("Zoom", zoom);
            // If the map is not ready yet, the zoom is applied later when the map callback runs.
            if (map != null) {
                map.e(com.google.android.gms.maps.b_2.b(zoom));
            }
            satelliteView = prefs.getBoolean("Satellite", satelliteView);
            terrainView = prefs.getBoolean("Terrain", terrainView);
            centerOnLocation = prefs.getBoolean("Center", centerOnLocation);
            mmapEnabled = prefs.getBoolean("Mmap", mmapEnabled);
            cellWriteEnabled = prefs.getBoolean("CellWrite", cellWriteEnabled);
            gpsWriteEnabled = prefs.getBoolean("GpsWrite", gpsWriteEnabled);
            circlesEnabled = prefs.getBoolean("Circles", circlesEnabled);
            background = prefs.getBoolean("Background", background);
            soundEnabled = prefs.getBoolean("Sound", soundEnabled);
            // Coordinates are stored as floats, so a restored position is rounded to roughly 1e-5
            // degrees (about a metre).
            latitude = prefs.getFloat("Latitude", (float) latitude);
            longitude = prefs.getFloat("Longitude", (float) longitude);
            gpsSeen = false; // restore last recorded values, but wait for fresh GPS location if we can
            if (debugLogging) Log.d("restoreState", getMapState());
        } catch (Exception e) {
            Log.e("restoreState", "Exception", e);
        }
    }

    /**
     * Get registration information from the TelephonyManager
     */
    private void updateRegisteredInfo() {
        String networkCountryCode = telephonyManager.getNetworkCountryIso();

        networkOperator = telephonyManager.getNetworkOperator();

        networkOperatorName = telephonyManager.getNetworkOperatorName();

        if (networkOperatorName.equals("Searching for Service")) {
            showMessage(networkOperatorName, 1, 2);
        }
        if (debugLogging) Log.d("getRegisteredInfo", "NetworkOperator: \"" + networkOperator + "\" " +
                        "NetworkOperatorName: \"" + networkOperatorName + "\" " +
                        "NetworkCountryCode: \"" + networkCountryCode + "\""
        );
        if (networkOperator != null) {
            parseOperator(networkOperator, false);
        }
        if (debugLogging) Log.d("getRegisteredInfo", "Network PhoneType: " + radioTypeName(phoneType) + " " +
                        "MCC:MNC " + networkMcc + ":" + networkMnc);
        // getNetworkType needs READ_PHONE_STATE. Without it, dataNetworkType and the LTE fields
        // keep their previous values.
        if (a_2.a(this, Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED) {
            dataNetworkType = telephonyManager.getNetworkType();
            if (debugLogging) Log.d("getRegisteredInfo", "Network Data: " + decodeNetworkType(dataNetworkType));
            // Off LTE, the LTE fields are reset to their "unavailable" values (-1, or
            // Integer.MAX_VALUE for cellId2 and RSSNR) before the text is redrawn, so stale LTE
            // figures are not shown.
            if (dataNetworkType != TelephonyManager.NETWORK_TYPE_LTE) {
                cellId2 = Integer.MAX_VALUE;
                lteCqi = -1;
                lteRsrq = -1;
                lteRsrp = -1;
                lteRssnr = Integer.MAX_VALUE;
                lteTimingAdvance = -1;
                updateCellText();
                updateSignalText(true, false);
            } else {
                // hasGsmInfo is only ever set here, never cleared.
                hasGsmInfo = true;
            }
        } else {
            Log.e("getRegisteredInfo", "Do not have READ_PHONE_STATE permission");
        }
    }

    // Save state for later restoration
    private void saveState() {
        SharedPreferences.Editor editor;
        if (prefs == null) {
            prefs = getPreferences(MODE_PRIVATE);
        }
        editor = prefs.edit();
        // Take the zoom from the live map so the user's last zoom is saved, not the value restored
        // at start.
        if (map != null) {
            zoom = map.c().b;
        }
        editor.putFloat("Zoom", zoom);
        editor.putBoolean("Satellite", satelliteView);
        editor.putBoolean("Terrain", terrainView);
        editor.putBoolean("Center", centerOnLocation);
        editor.putBoolean("Mmap", mmapEnabled);
        editor.putBoolean("CellWrite", cellWriteEnabled);
        editor.putBoolean("GpsWrite", gpsWriteEnabled);
        editor.putBoolean("Circles", circlesEnabled);
        editor.putBoolean("Background", background);
        editor.putBoolean("Sound", soundEnabled);
        editor.putFloat("Latitude", (float) latitude);
        editor.putFloat("Longitude", (float) longitude);
        // commit writes synchronously, so a failure is known here.
        if (!editor.commit()) {
            Log.e("saveState", "Failed to write preferences to persistent storage");
        }
        if (debugLogging) Log.d("saveState", getMapState());
    }

    /**
     * Log Wi-Fi scanner capabilities and RTT support
     */
    @SuppressLint("NewApi")
    public void logWifiInfo() {
        PackageManager pm;

        if (wifiManager == null) {
            return;
        }
        pm = getPackageManager();
        if (wifiManager.isWifiEnabled()) {
            Log.v("getWifiInfo", "isWifiEnabled " + wifiManager.isWifiEnabled());
        } else {
            Log.e("getWifiInfo", "isWifiEnabled " + wifiManager.isWifiEnabled());
        }
        Log.v("getWifiInfo", "isScanAlwaysAvailable " + wifiManager.isScanAlwaysAvailable());
        if (Build.VERSION.SDK_INT >= 30) {
            Log.v("getWifiInfo", "isScanThrottleEnabled " + wifiManager.isScanThrottleEnabled());
        }
        // Also accepts preview builds whose codename is S, which still report the previous
        // SDK_INT.
        if ((Build.VERSION.SDK_INT > 30) || Build.VERSION.CODENAME.equals("S")) {
            Log.v("getWifiInfo", "is24GHzBandSupported " + wifiManager.is24GHzBandSupported());
        }
        Log.v("getWifiInfo", "is5GHzBandSupported " + wifiManager.is5GHzBandSupported());
        if (Build.VERSION.SDK_INT >= 30) {
            Log.v("getWifiInfo", "is6GHzBandSupported " + wifiManager.is6GHzBandSupported());
        }
        if ((Build.VERSION.SDK_INT > 30) || Build.VERSION.CODENAME.equals("S")) {
            Log.v("getWifiInfo", "is60GHzBandSupported " + wifiManager.is60GHzBandSupported());
        }
        if (pm.hasSystemFeature(PackageManager.FEATURE_WIFI_RTT)) {
            Log.v("getWifiInfo", "Device to AP     RTT supported ");
        } else {
            Log.e("getWifiInfo", "Device to AP     RTT NOT supported ");
        }
        if (pm.hasSystemFeature(PackageManager.FEATURE_WIFI_AWARE)) {
            Log.v("getWifiInfo", "Device to Device RTT supported ");
        } else {
            Log.e("getWifiInfo", "Device to Device RTT NOT supported ");
        }
    }

    String buildLocationJson(int phoneType, int mcc, int mnc, int lac, long cellId) {
        JSONObject jobj = new JSONObject();
        JSONArray cellTowers;
        JSONObject cellTower;
        String radioType = null;

        try {
            switch(phoneType) {
                case 7:
                    radioType = "nr";
                    break;
                case 4:
                    radioType = "lte";
                    break;
                case 5:
                    radioType = "wcdma";
                    break;
                case TelephonyManager.PHONE_TYPE_GSM:
                    radioType = "gsm";
                    break;
                case TelephonyManager.PHONE_TYPE_CDMA:
                    radioType = "cdma";
                    break;
                default:
                    Log.e("makeJson", "Bad phoneType " + phoneType);
                    break;
            }
            // An unknown phoneType is logged, and the request is still built without radioType.
            // null is returned only when building the JSON throws.
            if (radioType != null) {
                jobj.put("radioType", radioType);
            }
            jobj.put("considerIp", "false");

            cellTowers = new JSONArray();
            cellTower = new JSONObject();
            cellTower.put("mobileCountryCode", mcc);
            cellTower.put("mobileNetworkCode", mnc);
            cellTower.put("locationAreaCode", lac);
            cellTower.put("cellId", cellId);
            cellTowers.put(cellTower);
            jobj.put("cellTowers", cellTowers);
        } catch (Exception jex) {
            Log.e("makeJson", "JSON exception " + jex);
            return null;
        }
        return jobj.toString();
    }

    int classifyException(Exception e) {
        int resId;
        // Order matters: timeout, protocol and EOF exceptions are all IOExceptions, so they must
        // be tested before the general IOException case.
        if (e instanceof SocketTimeoutException) {
            resId = 4;
        } else if (e instanceof ProtocolException) {
            resId = 6;
        } else if (e instanceof EOFException) {
            resId = 7;
        } else if (e instanceof IOException) {
            resId = 8;
        } else {
            resId = 2; // miscellaneous exception
        }
        return resId;
    }

    /*
     * Creates a CSV file for cell data, writing the header if CellWrite is selected
     */
    public boolean setupCellFile2(String fileType) {
        boolean ok;

        // The write-permission check is made only when keepRunning is false.
        if (!keepRunning) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                Log.e("setupCellFile", "Don't have write permission (yet)");
                return false;
            }
        }
        // A stream that is already open also returns false, so false does not always mean failure.
        if (logStream != null) { // already open
            return false;
        }
        if (debugLogging) Log.d("setupCellFile", "in [setupCellFile()]...");

        operatorName = fileType + "_" + formatCurrentTimestamp() + ".csv";

        // The directory is made once and then reused, so later calls with a different fileType
        // still write into the first directory.
        if (cellDir == null) {
            cellDir = makeSubDir(fileType);
        }
        if (cellDir == null) {
            return false;
        }
        cellFile = new File(cellDir, operatorName);
        try {
            logStream = new FileOutputStream(cellFile);
            if (debugLogging) Log.d("setupCellFile", "Opened: " + cellDir + File.separator + operatorName);
        } catch (IOException e) {
            logStream = null;
            Log.e("setupCellFile", "Unable to open " + fileType, e);
            return false;
        }
        // The counters are reset only after the file has opened.
        cellLineCount = 0;
        lastCellTime = 0;
        lastCellTime2 = 0;
        ok = true;
        if (cellWriteEnabled && logStream != null) {
            ok = writeCellString(
                    buildCsvHeader());
        }
        // If the header write fails, the new file is closed so that a later call can retry.
        if (!ok) {
            closeCellFile();
            return false;
        }
        return true;
    }

    int makeCellKey(long cellTime, int flipFlop) {
        int ran;
        // Reseeding with the time makes the key repeatable: the same cellTime and flipFlop always
        // give the same key. It also resets the shared random sequence.
        random.setSeed(cellTime);
        ran = random.nextInt(1 << 24);
        // The low 24 bits hold the random part (0..16777215), and flipFlop sits in the top 8 bits.
        // Example: flipFlop 1 gives 16777216 plus ran. A flipFlop of 128 or more makes the result
        // negative.
        return (flipFlop << 24) | ran;
    }

    public void initStorage() {
        try {
            String TAGG = CellTracker.TAG;
            Log.d(TAGG, "getFilesDir() " + getFilesDir());
            Log.d(TAGG, "getExternalFilesDir(null) " + getExternalFilesDir(null));
            Log.d(TAGG, "getExternalFilesDirs(null) " + Arrays.toString(getExternalFilesDirs(null)));
            Log.d(TAGG, "getExternalCacheDir() " + getExternalCacheDir());
            Log.d(TAGG, "getExternalCacheDirs() " + Arrays.toString(getExternalCacheDirs()));
            Log.d(TAGG, "getExternalMediaDirs() " + Arrays.toString(getExternalMediaDirs()));
            Log.d(TAGG, "getExternalStorageDirectory() " + Environment.getExternalStorageDirectory());
        } catch (Exception ex) {
            Log.e(CellTracker.TAG, "get... " + ex);
        }
    }

    public File makeSubDir(String filePrefix) {
        final String WHO = "makeSubDir";
        String dirName;
        File d;
        // cellLogFile is only tested for null here. The path itself is built from displayText.
        if (cellLogFile == null) {
            return null;
        }
        dirName = displayText + File.separator + filePrefix;
        d = new File(dirName);
        if (! d.exists()) {
            if (d.mkdirs()) {
                Log.i(WHO, "Made new sub directory " + dirName);
            } else {
                Log.e(WHO, "Failed to make sub directory " + dirName);
            }
        }
        // Checked even after a failed mkdirs, since the path may exist anyway. A path that exists
        // as a plain file gives null.
        if (! d.isDirectory()) {
            Log.e(WHO, dirName + " is not a directory");
            return null;
        }
        return d;
    }

    /**
     * Show the current location and center the map on it
     */
    public boolean onMyLocationClick() {
        Location loc;
        double lat, lng;
        String state;
        StringBuilder sb = new StringBuilder();
        long timeThen;
        loc = getMyLocation();
        if (loc != null) {
            lat = loc.getLatitude();
            lng = loc.getLongitude();
            timeThen = loc.getTime();
            state = formatCoords(lat, lng);
            sb.append("(" + state + ")");
            sb.append("\n");
            sb.append(formatTimestamp(timeThen));
            state = sb.toString();
            showMessage(state, 1, Toast.LENGTH_SHORT);
            if (debugLogging) Log.w("myLocationButton", state);
            recenterIfValid("myLocationButton", lat, lng);
        } else {
            Log.e("myLocationButton", "Location is null");
        }
        // Always returns true, even when no location is available.
        return true;
    }

    /*
        Decode network type to a network class
     */
    int decodeNetworkClass(int netType) {
        Object resp;
        int netClass = 0;
        if (networkClassMethod != null) {
            try {
                resp = networkClassMethod.invoke(telephonyManager, netType);
                if (resp != null) {
                    netClass = (int) (Integer) resp;
                    // A reflected class of 0 is treated as unknown and falls through to the guess
                    // below. A nonzero result is shifted up by one.
                    if (netClass != 0) {
                        Log.e("decodeNetworkClass", "NetworkClass " + netClass);
                        return netClass + 1;
                    }
                }
            } catch (InvocationTargetException ite) {
                Log.e("decodeNetworkClass", "InvocationTargetException", ite);
            } catch (IllegalAccessException iae) {
                Log.e("decodeNetworkClass", "IllegalAccessException", iae);
            }
        }
        // Failed to get it from telephony manager, so guess it
        if (isStorageEnabled(netType)) {
            netClass = 5;
        } else if (isLteNetworkType(netType)) {
            netClass = 4;
        } else if (isHspaNetworkType(netType)) {
            netClass = 3;
        } else if (isLegacyNetworkType(netType)) {
            netClass = 2;
        } else {
            Log.e("decodeNetworkClass", "mNetworkType " + netType);
        }
        return netClass;
    }

    /**
     * Posts a status update to the handler
     */
    public void postStatus(String message) {

        if (statusText == null) {
            return;
        }

        // updateStatus runs later on the handler's thread, not on the caller's. Nothing is posted
        // until statusText exists.
        handler.post(() -> updateStatus(message));
    }

    // Map is ready: set up its UI settings and initial position
    @Override
    public void c(com.google.android.gms.maps.c gmap) {
        Location location;
        double potentialLatitude, potentialLongitude;
        long time;
        String provider;

        this.map = gmap;

        // The location layer is turned on only with fine-location permission. Otherwise it stays
        // off until this callback runs again.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            this.map.g(true);
        } else {
            Log.e("onMapReady", "ACCESS_FINE_LOCATION permission not granted (yet)");
        }

        com.google.android.gms.maps.g settings = this.map.d();

        settings.b(false);
        settings.e(false);
        settings.f(false);
        settings.a(false);
        settings.c(true);
        settings.d(true);
        settings.g(true);
        settings.h(true);

        this.map.f(networkRank(satelliteView, terrainView));
        this.map.i(this::onMyLocationClick);
        this.map.e(com.google.android.gms.maps.b_2.b(zoom));

        location = getMyLocation();
        if (location != null) {
            time = location.getTime();
            potentialLatitude = location.getLatitude();
            potentialLongitude = location.getLongitude();
            provider = location.getProvider();
            if (debugLogging) Log.i("onMapReady", "location from " + provider + ": " + potentialLatitude + " " + potentialLongitude + " " + formatTimestamp(time));
            // Only gps and fused fixes replace the restored coordinates and set gpsSeen. Any other
            // provider leaves the saved position in use.
            if (provider.compareTo("gps") == 0) {
                gpsSeen = true;
                latitude = potentialLatitude;
                longitude = potentialLongitude;
            } else if (provider.compareTo("fused") == 0) {
                gpsSeen = true;
                latitude = potentialLatitude;
                longitude = potentialLongitude;
                Log.w("onMapReady", "DANGER: Relying on FUSED provider " + latitude + " " + longitude);
            } else {
                gpsSeen = false;
                if (debugLogging) Log.w("onMapReady", "Provider (" + provider + ") is not GPS, using old location: " + latitude + " " + longitude);
            }
            // The map is recentered in every case, on the fresh fix or on the restored
            // coordinates.
            recenterIfValid("onMapReady", latitude, longitude);
        } else {
            gpsSeen = false;
            if (debugLogging) Log.w("onMapReady", "Location returned is null, using old location: " + latitude + " " + longitude);
            recenterIfValid("onMapReady", latitude, longitude);
        }
        this.map.h(circle -> onCircleClick(circle));
    }

    public String getCompassDirection(double lat1, double lon1, double lat2, double lon2) {
        String[] labels = {"N", "NE", "E", "SE", "S", "SW", "W", "NW", "N"};
        float bearing, results[] = new float[2];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        // The initial bearing comes back in the range -180..180.
        bearing = results[1];
        if (bearing < 0) {
            bearing += 360; // Convert -180...180 to 0..360
        }
        // The bearing is in 0..360, so the index is 0..8. Index 8 wraps back to "N". Example: 350
        // degrees gives (350 + 22.5) / 45 = 8.28, which is 8, which is "N". 100 degrees gives
        // 2.72, which is 2, which is "E".
        int indx = (int) ((bearing + 22.5) / 45); // Sector size is 45 degrees
        return labels[indx];
    }

    public float getDistanceMeters(double lat1, double lon1, double lat2, double lon2) {
        // With a one-element array, distanceBetween fills in only the distance in metres. The
        // bearing needs at least two elements.
        float results[] = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0];
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        long timeNow = event.getEventTime();

        // Touches closer than 1000 ms to the previous event are ignored. lastTouchTime is updated
        // on every event, so a drag that keeps sending events less than a second apart triggers
        // this work only once, at its start.
        if (lastTouchTime == 0 || (timeNow > (lastTouchTime + 1000))) {
            if (debugLogging) Log.v("dispatchTouchEvent", "touch at x " + x + " y " + y + " t " + timeNow);

            if (cellWriteEnabled && logStream != null) {
                writeCellRow(EventSource.TOUCH);
            }

            pingServers();  // only on new touch, not if repeating constantly (1 second gap)
            resetLocationState();
            updateCellInfo();
            if (!handlerScheduled) {
                scheduleCellUpdate("dispatchTouchEvent", 4);
            }
        }
        lastTouchTime = timeNow;
        // The event is always passed on, whether or not it triggered the work above.
        return super.dispatchTouchEvent(event);
    }

    /**
     * Report data about the Android OS we are running
     */
    void logVersionInfo() {
        if (debugLogging) Log.i("showVersionInfo", "Build.MANUFACTURER: " + android.os.Build.MANUFACTURER + " Build.MODEL: " + android.os.Build.MODEL);
        if (debugLogging) Log.i("showVersionInfo", "Build.VERSION.SDK_INT: " + android.os.Build.VERSION.SDK_INT + " Build.VERSION.RELEASE: " +  android.os.Build.VERSION.RELEASE);
        getGlobalIntSetting("boot_count");
    }

    /**
     * When we get a new set of signal strengths for a GSM cell, pull out bit error rate and timing advance
     */
    void extractGsmSignal(CellSignalStrengthGsm sstr) {
        Object resp;

        try {
            if (bitErrorRateMethod != null) {
                // If invoke throws, gsmBer keeps its previous value. Only a missing method sets
                // Integer.MAX_VALUE.
                resp = bitErrorRateMethod.invoke(sstr);
                if (resp != null) {
                    gsmBer = (Integer) resp;
                }
            } else {
                gsmBer = Integer.MAX_VALUE;
            }
        } catch (Exception ite) {
            Log.e("extractSigStrGsm", "Exception GsmBitErrroRate " + sstr, ite);
        }
        if (Build.VERSION.SDK_INT >= 26) { // Android SDK 26 is Oreo
            gsmTimingAdvance = sstr.getTimingAdvance();
        } else {
            gsmTimingAdvance = Integer.MAX_VALUE;
        }
        if (gsmTimingAdvance != Integer.MAX_VALUE) {
            Log.e("extractSigStrGsm", "Gsm Timing Advance " + gsmTimingAdvance);
        }
        // Integer.MAX_VALUE means the timing advance is unavailable. It is stored as -1, matching
        // lteTimingAdvance, while gsmBer keeps Integer.MAX_VALUE.
        if (gsmTimingAdvance == Integer.MAX_VALUE) {
            gsmTimingAdvance = -1;
        }

    }

    @SuppressLint("InlinedApi")
    void logWifiStandards() {
        // wifiManager is used without a null test here, unlike in logWifiInfo.
        if (Build.VERSION.SDK_INT >= 30) {
            // Supported Wifi standards
            Log.d(TAG, "WIFI_STANDARD_LEGACY " + wifiManager.isWifiStandardSupported(ScanResult.WIFI_STANDARD_LEGACY));
            Log.d(TAG, "WIFI_STANDARD_11N " + wifiManager.isWifiStandardSupported(ScanResult.WIFI_STANDARD_11N));
            Log.d(TAG, "WIFI_STANDARD_11AC " + wifiManager.isWifiStandardSupported(ScanResult.WIFI_STANDARD_11AC));
            Log.d(TAG, "WIFI_STANDARD_11AX " + wifiManager.isWifiStandardSupported(ScanResult.WIFI_STANDARD_11AX));
            Log.d(TAG, "WIFI_STANDARD_11AD " + wifiManager.isWifiStandardSupported(ScanResult.WIFI_STANDARD_11AD));
        }
    }

}
