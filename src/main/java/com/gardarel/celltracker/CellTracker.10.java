package com.gardarel.celltracker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.GnssMeasurementsEvent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.MacAddress;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.net.wifi.rtt.WifiRttManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Activity that tracks cell and GNSS state, shows it on a map and logs rows to rolling cell and
 * GPS files. The static fields below outlive any one instance of the activity.
 */
public class CellTracker extends a.d.a.e implements com.google.android.gms.maps.e {
    private static final String TAG = CellTracker.class.getSimpleName();
    private static int historyLimit = 20;
    private static final int MAX_CELL_LINES = 3333;
    private static final int MAX_GPS_LINES = 6666;
    /**
     * Indexed by GnssStatus constellation type, where 0 is UNKNOWN and 6 is GALILEO. Names are
     * padded to seven characters so log columns line up.
     */
    private static final String[] constellationNames = {"UNKNOWN", "GPS    ", "SBAS   ", "GLONASS", "QZSS   ", "BEIDOU ", "GALILEO"};
    static boolean debugLogging = false;
    private static boolean background = false;
    private static boolean listenersStarted = false;
    private static boolean mmapEnabled = true;
    private static boolean cellWriteEnabled = true;
    private static boolean gpsWriteEnabled = true;
    private static boolean soundEnabled = false;
    private static boolean circlesEnabled = true;
    private static boolean keepScreenOn = true;
    /**
     * The lookups below treat -1 (or any negative) as no usable table, and 0 as a table state that
     * also clears the cached match flag. Only a positive state with a non-null baseTable reaches a
     * real lookup.
     */
    private static int tableState = -1;
    private static CellId.BaseStationTable baseTable = null;
    private static double latitude = 0.0;
    private static double longitude = 0.0;
    private static boolean gpsSeen = false;
    private int cdmaGsmStatus;
    private int bearing;
    Menu optionsMenu;
    private double lteLatitude;
    private double lteLongitude;
    private int cellId;
    private int gpsAccuracy;
    private ActionBar actionBar;
    private int cellIndex;
    private int baseStationId;
    private File logFile;
    private double baseLatitude;
    private double baseLongitude;
    private boolean running;
    private boolean cdmaLocationSet;
    private boolean gsmLocationKnown;
    private double cellLatitude;
    private double cellLongitude;
    private boolean centerOnLocation;
    private com.google.android.gms.maps.c map;
    private boolean receiverRegistered;
    private TelephonyManager telephonyManager;
    private boolean phoneListening;
    private int cdmaSignal;
    private int cellLac;
    private String ipAddress;
    private String currentIp;
    private CellEvent lastCellTrigger;
    private int cdmaBaseLevel;
    private int lteRssnr;
    private int gsmTimingAdvance;
    private LocationManager locationManager;
    private boolean locationUpdatesRequested;
    private int pingCount;
    private float zoom;
    private boolean satelliteView;
    private boolean terrainView;
    private long lastLocationTime;
    private boolean gnssCallbackRegistered;
    private FileOutputStream logStream;
    private FileOutputStream gpsFileStream;
    private FileOutputStream crashLogStream;
    private int cellRowCount;
    private int cellLineCount;
    private int gpsRowCount;
    private int gpsLineCount;
    private int cellLogFileNumber;
    private int gpsLogFileNumber;
    private boolean cellWriting;
    private boolean gpsWriting;
    private Handler handler;
    private Method cellInfoMethod;
    private Method getResponderLocationMethod;
    private Method callbackMethod;
    private Method rssiMethod;
    private Method gsmBerMethod;
    private Method bitErrorRateMethod;
    com.google.android.gms.maps.model.f cellPolyline;
    com.google.android.gms.maps.model.e cdmaGsmMarker;
    com.google.android.gms.maps.model.e cellMarker;
    com.google.android.gms.maps.model.c accuracyCircle;
    com.google.android.gms.maps.model.e mapCircle;
    com.google.android.gms.maps.model.c accuracyCircle2;
    private final Runnable clearRunnable;
    private final View.OnLongClickListener copyLongClickListener;
    ActionReceiver receiver;
    int cdmaLookupCount;
    int cdmaSid;
    int cdmaNid;
    int cdmaBid;
    boolean cdmaLookupCached;
    int gsmLac;
    int gsmCid;
    int gsmMcc;
    int gsmMnc;
    boolean cdmaMatchFound;
    int gsmLookupCount;
    private final PhoneStateListener phoneStateListener;
    private final LocationListener locationListener;
    private GnssStatus.Callback gnssStatusCallback;
    private GnssMeasurementsEvent.Callback gnssMeasurementsCallback;

    @SuppressLint("NewApi")
    private void startListeners2() {
        // The flag is static, so listeners start once per process, not once per activity instance.
        if (listenersStarted) return;

        // Newer platforms (and the "S" preview) take an executor-based registration. Older ones
        // use listen() with an event mask.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R || Build.VERSION.CODENAME.equals("S"))
        {
            // Get an executor that runs on the application's main thread.
            final Executor executor = getMainExecutor();
            telephonyManager.registerPhoneStateListener(executor, phoneStateListener);
            Log.e("StartupListeners", "TelephonyManager.registerPhoneStateListener");
        }
        else
        {
            // Mask of PhoneStateListener.LISTEN_* events
            int events = 1360;
            // From P the mask is replaced outright, not OR-ed. From R one more bit is OR-ed onto
            // the P mask.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                events = 525648;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                events |= 0x100000;

            if (telephonyManager != null && !phoneListening) {
                telephonyManager.listen(phoneStateListener, events);
                phoneListening = true;
                Log.e("StartupListeners", "TelephonyManager.listen");
            }
        }

        if (locationManager != null && !locationUpdatesRequested) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Updates come from the "gps" provider, no more often than every 5000 ms and only
                // after at least 20 m of movement.
                locationManager.requestLocationUpdates("gps", 5000, 20, locationListener);
                locationUpdatesRequested = true;
            }
            else
                Log.e("StartupListeners", "ACCESS_FINE_LOCATION permission not granted");
        }

        // The GNSS status callback is registered only while GPS writing is enabled. It is built
        // lazily the first time it is needed.
        if (locationManager != null && gpsWriteEnabled && !gnssCallbackRegistered) {
            if (gnssStatusCallback == null)
                createGnssCallback();
            locationManager.registerGnssStatusCallback(gnssStatusCallback);
            gnssCallbackRegistered = true;
        }

        listenersStarted = true;
    }

    private void fetchIpAddressAsync(final String whatsMyIp1, final String whatsMyIp2) {
        Runnable task = () -> fetchCurrentIp(whatsMyIp1, whatsMyIp2);
        new Thread(task).start();
    }

    private void requestMmapLocation(final int type, final int mcc, final int mnc, final int lac,
                                     final long cellId, final String info) {
        int status;
        // Types 4 and 7 are tagged 3 and all other types 2, so the two kinds of traffic are
        // counted apart. The same split picks the LTE or CDMA/GSM fields further down.
        TrafficStats.setThreadStatsTag((type == 4 || type == 7) ? 3 : 2);

        try {
            // The API key goes straight after "?key=". The debug key is chosen whenever
            // debugLogging is on.
            String urlString = getString(com.example.myandroid.R.string.geolocationUrl) + "?key=";
            urlString += debugLogging ? getString(com.example.myandroid.R.string.apiKeyDebug)
                    : getString(com.example.myandroid.R.string.apiKeyRelease);

            URL url = new URL(urlString);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            try {
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                writeMmapData(urlConnection, mcc, mnc, lac, cellId, type);

                // Each of the three nested levels (stream, connection, URL) sets status in its
                // catch. That way status is definitely assigned before it is used below, and any
                // failure becomes a nonzero code from classifyException.
                try (InputStream inputStream = urlConnection.getInputStream()) {
                    status = loadMmapData(inputStream, type);
                    if (status == 0) {
                        String logMessage = "MMAP (code " + status + ") for " + mcc + ":" + mnc + ":" + lac + ":" + cellId;
                        if (type == 4 || type == 7)
                            logMessage += " (" + lteLatitude + ", " + lteLongitude + ") " + gpsAccuracy;
                        else
                            logMessage += " (" + cellLatitude + ", " + cellLongitude + ") " + bearing;

                        if (keepScreenOn && logStream != null)
                            writeCellString("// requestMmapLocation " + logMessage + "\n");
                    }
                    inputStream.close();
                } catch (Exception e) {
                    status = classifyException(e);
                    Log.e("requestMmapLocation", "HTTP in " + e);
                }

            } catch (Exception e) {
                status = classifyException(e);
                Log.e("requestMmapLocation", "HTTP connection " + e);
            } finally {
                // Runs whether or not the request succeeded.
                urlConnection.disconnect();
            }

        } catch (Exception e) {
            status = classifyException(e);
            Log.e("requestMmapLocation", "HTTP URL", e);
        }

        // The parameter cellId shadows the field, so the status is stored through this.cellId. The
        // footprint registry gets an entry only when status is 0.
        if (type == 4 || type == 7) {
            this.cellId = status;
            if (status == 0)
                FootPrintRegistry.Table.add(mcc, mnc, lac, cellId, type, lteLatitude, lteLongitude, gpsAccuracy);
        }
        else {
            cdmaGsmStatus = status;
            if (status == 0)
                FootPrintRegistry.Table.add(mcc, mnc, lac, cellId, type, cellLatitude, cellLongitude, bearing);
        }

        // recordCellEvent runs through the handler, not on the calling thread, and only after the
        // status fields are set.
        handler.post(() -> {
            recordCellEvent(type, info, cellId);
        });
    }

    private void recoverInstanceState(Bundle bundle) {
        try {
            // The zoom is always stored, but applied to the map only if the map already exists.
            float zoomLevel = zoom = bundle.getFloat("Zoom", zoom);
            com.google.android.gms.maps.c map = this.map;
            if (map != null)
                map.e(com.google.android.gms.maps.b_2.b(zoomLevel));
            satelliteView = bundle.getBoolean("Satellite", satelliteView);
            terrainView = bundle.getBoolean("Terrain", terrainView);
            centerOnLocation = bundle.getBoolean("Center", centerOnLocation);
            mmapEnabled = bundle.getBoolean("Mmap", mmapEnabled);
            cellWriteEnabled = bundle.getBoolean("CellWrite", cellWriteEnabled);
            gpsWriteEnabled = bundle.getBoolean("GpsWrite", gpsWriteEnabled);
            circlesEnabled = bundle.getBoolean("Circles", circlesEnabled);
            background = bundle.getBoolean("Background", background);
            soundEnabled = bundle.getBoolean("Sound", soundEnabled);
            // Position is restored from floats, which loses precision. At a latitude near 50, a
            // float step is 2^-18 degrees, about 3.8e-6 degrees or roughly 0.4 m.
            latitude = bundle.getFloat("Latitude", (float) latitude);
            longitude = bundle.getFloat("Longitude", (float) longitude);
            // Restored coordinates do not count as seen.
            gpsSeen = false;
            if (debugLogging)
                Log.w("recoverInstanceState", getMapState());
        } catch (Exception e) {
            Log.e("recoverInstanceState", "Exception", e);
        }
    }

    private void refreshDisplay(boolean isMoving) {
        if (debugLogging)
            Log.w(TAG, "Bringing screen up to date");
        updateVoiceText(true);
        updateVoiceLine(false);
        updateRadioLine(false);
        updateLocationLine(false);
        updateAccelerationLine(true);
        updateLine6(2);
        if (isMoving)
            updateLine7Or8(10, 0);
        updateIpStatus();

        updateBatteryText();
        updateCellText();

        updateSignalText(true, false);

        setStatusText("", false);
    }

    private void logDeviceInfo() {
        if (debugLogging)
            Log.i("getDeviceInfo", "Model: " + Build.MODEL  + " Build: " + Build.DISPLAY);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int pixWidth = metrics.widthPixels;
        int pixHeight = metrics.heightPixels;
        float dpiX = metrics.xdpi;
        float dpiY = metrics.ydpi;
        // Physical size in inches. For example, 1080 x 2340 px at 420 dpi gives about 2.57" x
        // 5.57", with a diagonal of about 6.14".
        float wide = pixWidth / dpiX;
        float tall = pixHeight / dpiY;
        float diag = (float)Math.sqrt(wide*wide+tall*tall);

        if (debugLogging)
            Log.i("getDeviceInfo", "Screen  " + pixWidth + " x " + pixHeight + " (" + dpiX + " x " + dpiY + " dpi)"
                + " (" + wide + "\" x " + tall + "\" diag " + diag + "\")");
    }

    private void registerSystemReceivers() {
        // One receiver is registered once per filter, so a single receiver gets all of these
        // actions.
        registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_LOW));
        registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_OKAY));
        registerReceiver(receiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
        registerReceiver(receiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
        registerReceiver(receiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        registerReceiver(receiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        registerReceiver(receiver, new IntentFilter(LocationManager.MODE_CHANGED_ACTION));
        // The RTT state action exists only from API 28.
        if (Build.VERSION.SDK_INT >= 28)
            registerReceiver(receiver, new IntentFilter(WifiRttManager.ACTION_WIFI_RTT_STATE_CHANGED));
        // Records that registration happened, so teardown can tell whether there is anything to
        // unregister.
        receiverRegistered = true;

        if (debugLogging)
            Log.i("registerBroadCast", "registered BroadcastReceiver");
    }

    // Guarded against re-entry; the file is rolled over after MAX_CELL_LINES rows
    private synchronized void writeCellRow(final CellEvent cellEvent) {
        if (!cellWriteEnabled || logStream == null)
            return;
        // Two TOUCH events in a row produce only one row.
        if (cellEvent == CellEvent.TOUCH && lastCellTrigger == CellEvent.TOUCH)
            return;

        // The method is synchronized, which already blocks other threads. Java monitors are
        // reentrant, though, so this flag is what catches a nested call on the same thread.
        if (cellWriting) {
            Log.e("writeCellRow", "ERROR:  RE-ENTERED!");
            return;
        }

        cellWriting = true;
        String logLine = buildLogLine(cellEvent);
        // On a failed write the file is closed and the row is not counted.
        if (!writeCellString(logLine)) {
            closeCellFile();
            return;
        }

        ++cellRowCount;
        cellLineCount++;
        // Rollover happens when the count first exceeds MAX_CELL_LINES. If the count starts at 0,
        // that is on the 3334th row.
        if (cellLineCount > MAX_CELL_LINES) {
            closeCellFile();
            setupCellFile2("cell");
        }
        // Updated only after a successful write, so the TOUCH de-duplication compares against the
        // last row actually written.
        lastCellTrigger = cellEvent;
        cellWriting = false;
    }

    private Location getLastLocation() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            return locationManager.getLastKnownLocation("gps");
        Log.e(TAG, "ACCESS_FINE_LOCATION permission not granted");
        return null;
    }

    private boolean writeCellString(String stringToWrite) {
        if (logStream == null)
            return false;

        // String.getBytes() uses the platform default charset, which is UTF-8 on Android.
        byte[] outputBytes = stringToWrite.getBytes();

        try {
            logStream.write(outputBytes, 0, outputBytes.length);
        } catch (IOException e) {
            Log.e("writeCellString", "File write failed", e);
            // The stream is dropped without being closed here, so every later call returns false
            // at once.
            logStream = null;
            return false;
        }
        return true;
    }

    /**
     * Returns -1 when the setting is missing. A stored value of -1 looks the same to callers.
     */
    private int getGlobalIntSetting(String moniker) {
        try {
            int setting = Settings.Global.getInt(getContentResolver(), moniker);
            if (debugLogging)
                Log.v("getIntGlobalSetting", moniker + " = " + setting);
            return setting;

        } catch (Settings.SettingNotFoundException e) {
            Log.w("getIntGlobalSetting", "Can't find global setting of " + moniker);
            return -1;
        }
    }

    private void clearCellMarker() {
        if (cdmaGsmMarker != null) {
            cdmaGsmMarker.a();
            cdmaGsmMarker = null;
        }
    }

    private void writeCrashString(String stringToWrite) {
        byte[] outputBytes = stringToWrite.getBytes();
        // The message is always logged, even when no crash file is open.
        Log.e("writeCrashString", stringToWrite);
        try {
            if (crashLogStream == null)
                return;
            crashLogStream.write(outputBytes, 0, outputBytes.length);
        } catch (IOException e1) {
            Log.e("writeCrashString", "File write failed", e1);
            crashLogStream = null;
        }
    }

    private void updateIpAddress() {
        // The local address is shown right away. The public address is fetched on a separate
        // thread.
        ipAddress = getAndroidIp();
        if (ipAddress != null) {
            if (debugLogging)
                Log.i("Line 9", "IP " + ipAddress + " " + currentIp);
            updateIpStatus();
        }

        fetchIpAddressAsync(getString(com.example.myandroid.R.string.whatsMyIp1),
                getString(com.example.myandroid.R.string.whatsMyIp2));
    }

    private boolean lookupCdmaLatLng(int sid, int nid, int bid) {
        // Zero or negative IDs are rejected without touching any cached state.
        if (sid <= 0 || nid <= 0 || bid <= 0)
            return false;
        if (tableState == 0)   {
            cdmaLookupCached = false;
            return false;
        }
        if (tableState < 0 || baseTable == null)
            return false;

        // A repeat of the last IDs returns the cached result without a table lookup.
        if (sid == cdmaSid && nid == cdmaNid && bid == cdmaBid) {    // Only look up different ones
            if (debugLogging)
                Log.d("lookupCdmaLatLng", "Ignoring repeated CDMA lookup request for " + sid + ":" + nid + ":"
                        + bid + " " + (cdmaLookupCached ? "" : "not ") + "in table");
            return cdmaLookupCached;
        }
        // The IDs are saved before the lookup, so a miss is cached as well as a hit.
        cdmaSid = sid;
        cdmaNid = nid;
        cdmaBid = bid;

        // CDMA lookups pass 0 in the first slot, followed by sid, nid and bid.
        final Pair<Double, Double> pair = baseTable.lookup(0, sid, nid, bid);

        double lat = pair.first;
        double lng = pair.second;
        // A zero in either coordinate counts as not found.
        if (lat != 0.0 && lng != 0.0) {
            baseLatitude = lat;
            baseLongitude = lng;
            // Only a CDMA hit sets running. A miss leaves running unchanged.
            running = true;
            cdmaLocationSet = true;
            if (debugLogging)
                Log.d("lookupCdmaLatLng", sid + ":" + nid + ":" + bid + " -> " + lat + " " + lng);
            cdmaLookupCached = true;
            return true;
        } else {
            if (debugLogging)
                Log.d("lookupCdmaLatLng", sid + ":" + nid + ":" + bid + " not in table");
            cdmaLocationSet = false;
            cdmaLookupCached = false;
        }
        return false;
    }

    private void clearGpsMarkers() {
        if (cellMarker != null) {
            cellMarker.a();
            cellMarker = null;
        }
        if (accuracyCircle != null) {
            accuracyCircle.b();
            accuracyCircle = null;
        }
    }

    // Guarded against re-entry; the file is rolled over after MAX_GPS_LINES rows
    private synchronized void writeGpsRow(String logLine) {
        if (gpsFileStream == null)
            return;

        // As in writeCellRow, this catches same-thread re-entry, which the synchronized monitor
        // allows.
        if (gpsWriting) {
            Log.e("writeGpsRow", "ERROR:  RE-ENTERED!");
            return;
        }

        gpsWriting = true;
        if (!writeGpsString(logLine)) {
            closeGpsFile();
            return;
        }

        ++gpsRowCount;
        ++gpsLineCount;
        // Rollover happens when the count first exceeds MAX_GPS_LINES (6666).
        if (gpsLineCount > MAX_GPS_LINES) {
            closeGpsFile();
            setupGpsFile2("gps");
        }
        gpsWriting = false;
    }

    /**
     * The vendors list is filled by a new worker thread on every call.
     */
    private void startMacVendorLookup(final List<MacAddress> bssidMacs, final int count) {
        final String urlBase = getString(com.example.myandroid.R.string.macVendor2);
        final List<String> vendors = new ArrayList<String>();

        Runnable task = () -> lookupMacVendors(count, bssidMacs, urlBase, vendors);
        new Thread(task).start();
    }

    private boolean lookupGsmLatLng(int lac, int cid, int mcc, int mnc) {
        // Zero or negative values in any field are rejected without touching the cached state.
        if (lac <= 0 || cid <= 0 || mcc <= 0 || mnc <= 0)
            return false;
        if (tableState == 0) {
            cdmaMatchFound = false;
            return false;
        }
        if (tableState < 0 || baseTable == null)
            return false;

        // The GSM path caches its hit or miss in cdmaMatchFound, the same way the CDMA path uses
        // cdmaLookupCached.
        if (lac == gsmLac && cid == gsmCid && mcc == gsmMcc && mnc == gsmMnc) {    // Only look up different ones
            if (debugLogging)
                Log.d("lookupGsmLatLng", "Ignoring repeated GSM lookup request for " + lac + ":" + cid + " " + mcc + ":"
                        + mnc + " " + (cdmaMatchFound ? "" : "not ") + "in table");
            return cdmaMatchFound;
        }
        // Saved before the lookup, so a repeated miss also skips the table.
        gsmLac = lac;
        gsmCid = cid;
        gsmMcc = mcc;
        gsmMnc = mnc;

        final Pair<Double, Double> pair = baseTable.lookup(lac, cid, mcc, mnc);

        double lat = pair.first;
        double lng = pair.second;
        // A zero in either coordinate counts as not found.
        if (lat != 0.0 && lng != 0.0) {
            baseLatitude = lat;
            baseLongitude = lng;
            gsmLocationKnown = true;
            if (debugLogging)
                Log.d("lookupGsmLatLng", lac + ":" + cid + " " + mcc + ":" + mnc + " -> " + lat + " " + lng);
            cdmaMatchFound = true;
            return true;
        } else {
            if (debugLogging)
                Log.d("lookupGsmLatLng", lac + ":" + cid + " " + mcc + ":" + mnc + " not in table");
            gsmLocationKnown = false;
            cdmaMatchFound = false;
        }
        return false;
    }

    private void clearCellCircles() {
        if (mapCircle != null) {
            mapCircle.a();
            mapCircle = null;
        }
        if (accuracyCircle2 != null) {
            accuracyCircle2.b();
            accuracyCircle2 = null;
        }
    }

    private boolean writeGpsString(String stringToWrite) {
        if (gpsFileStream == null)
            return false;

        byte[] outputBytes = stringToWrite.getBytes();

        try {
            gpsFileStream.write(outputBytes, 0, outputBytes.length);
        } catch (IOException e) {
            Log.e("writeGpsString", "File write failed", e);
            // The stream is dropped without being closed here, so writeGpsRow returns at once
            // afterwards.
            gpsFileStream = null;
            return false;
        }
        return true;
    }
}
