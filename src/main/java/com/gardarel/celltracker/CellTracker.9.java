package com.gardarel.celltracker;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.location.GnssMeasurementsEvent;
import android.location.GnssStatus;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.rtt.RangingResult;
import android.os.Build;
import android.os.Handler;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import com.google.android.gms.maps.model.LatLng;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CellTracker extends a.d.a.e implements
        com.google.android.gms.maps.e {

    static boolean debugLogging = false;
    private static boolean background = false;
    private static boolean listenersActive = false;
    private static boolean useMmap = true;
    private static boolean cellWriteEnabled = true;
    private static boolean gpsWriteEnabled = true;
    private static boolean soundEnabled = false;
    private static boolean drawCircle = true;
    private static boolean logToCellFile = true;
    private static double latitude = 0.0;
    private static double longitude = 0.0;
    private int mmapStatus;
    private int mmapAccuracy;
    private double networkMmapLatitude;
    private double networkMmapLongitude;
    private int networkMmapStatus;
    private int networkMmapAccuracy;
    private int mmapRequestCount;
    private ActionBar actionBar;
    int cellCount;
    private int phoneType;
    private String networkOperator;
    long lastUpdateTime;
    private int networkType;
    private File logFile;
    private double mmapLatitude;
    private double mmapLongitude;
    private boolean centerOnLocation;
    private com.google.android.gms.maps.c map;
    private boolean handlerScheduled;
    private boolean receiverRegistered;
    private TelephonyManager telephonyManager;
    private boolean phoneListenerRegistered;
    private String simOperator;
    private int mcc;
    private int mnc;
    private int lac;
    private int wcdmaAsuLevel;
    private int wcdmaLevel;
    private String localIpAddress;
    private long lastCellTime;
    private int cellId;
    private int signalDbm;
    private int rsrp;
    private int rsrq;
    private int rssnr;
    private int pci;
    private int nullCellInfoCount;
    private LocationManager locationManager;
    private boolean locationUpdatesActive;
    private int satelliteCount;
    private float zoom;
    private boolean satelliteView;
    private boolean terrainView;
    private long lastGpsTime;
    private boolean gnssCallbackRegistered;
    private int mmapRetryCount;
    private Handler handler;
    // reflection access to hidden or removed telephony methods
    private Method getNetworkTypeNameMethod;
    private Method getNetworkClassMethod;
    private Method getLteSignalStrengthMethod;
    private Method getLteRsrpMethod;
    private Method getLteRsrqMethod;
    private Method getLteRssnrMethod;
    private Method getLteCqiMethod;
    private Method getTdScdmaDbmMethod;
    private Method getLteDbmMethod;
    private Method getCellSignalStrengthsMethod;
    private Method getUnverifiedResponderLocationMethod;
    private Method getRssiMethod;
    private Method getGsmBerMethod;
    private Method getBitErrorRateMethod;
    private final Runnable cellInfoTask;
    ActionReceiver receiver;
    int markerCount;
    int circleCount;
    int lineCount;
    private final PhoneStateListener phoneStateListener;
    private final LocationListener locationListener;
    private GnssStatus.Callback gnssStatusCallback;
    private GnssMeasurementsEvent.Callback gnssMeasurementsCallback;

    @SuppressLint("NewApi")
    private void processCellSignalStrengthNr(CellSignalStrengthNr nr, boolean registered, int listIndex, int cellNumber) {
        boolean debug = CellTracker.debugLogging;
        String regLabel = " (reg) ";
        if (debug) {
            Log.i("processCellSignalStr",
                    "NR   " + cellNumber + (registered ? " (reg) " : " (not) ") + nr);
        }
        if (logToCellFile) {
            writeCellString("// processCellSignalStr NR  " + cellNumber + (registered ? " (reg) " : " (not) ")
                    + nr + "\n");
        }
        int ssDbm = nr.getDbm();
        rsrp = nr.getSsRsrp();
        rsrq = nr.getSsRsrq();
        rssnr = nr.getSsSinr();
        Log.e("processCellSignalStr", "SS " + ssDbm + " SsRsrp " + rsrp + " SsRsrq " + rsrq + " SsSinr " + rssnr);
        int csiDbm = nr.getDbm();
        // Integer.MAX_VALUE is the platform's "unavailable" value and is logged as -1.
        int dbm = csiDbm == Integer.MAX_VALUE ? -1 : csiDbm;
        rsrp = nr.getCsiRsrp();
        rsrq = nr.getCsiRsrq();
        rssnr = nr.getCsiSinr();
        Log.e("processCellSignalStr", "dBm " + dbm + " CsiRsrp " + rsrp + " CsiRsrq " + rsrq + " CsiSinr " + rssnr);
        if (registered && (ssDbm == -1 || rsrp == -1 || rsrq == -1)) {
            if (CellTracker.debugLogging) {
                Log.w("processCellSignalStr",
                        "BAD NR " + cellNumber + " (reg)  SS " + ssDbm + " RSRP " + rsrp + " RSRQ " + rsrq + " RSSNR " + rssnr);
            }
        } else if (CellTracker.debugLogging) {
            Log.i("processCellSignalStr",
                    "NR  " + cellNumber + (!registered ? " (not) " : regLabel) + "SS " + ssDbm
                    + " RSRP " + rsrp + " RSRQ " + rsrq + " RSSNR " + rssnr);
        }
        // The CSI CQI getters exist only from API 31. The "S" codename covers preview builds that
        // still report 30.
        if (Build.VERSION.SDK_INT > 30 || Build.VERSION.CODENAME.equals("S")) {
            Log.e("processCellSignalStr", "LTE CQI " + nr.getCsiCqiReport());
            Log.e("processCellSignalStr", "LTE CQI TableIndex " + nr.getCsiCqiTableIndex());
        }
        // Only the registered cell at list index 0 drives the display. Other cells are only
        // logged.
        if (registered && listIndex == 0) {
            radioTypeName(7);
            // The display is not updated until a usable signal, at least one cell and an update
            // time exist.
            if (signalDbm != Integer.MAX_VALUE && cellCount > 0 && lastUpdateTime > 0L) {
                updateNrSignal(true);
                updateNrDisplay();
                updateMarkers(true, true);
            }
        }
    }

    private String getMapState() {
        com.google.android.gms.maps.c currentMap = this.map;
        // Zoom is refreshed from the map when one exists, otherwise the last stored value is
        // reported.
        if (currentMap != null) {
            zoom = currentMap.c().b;
        }
        return " Zoom: " + zoom + " Satellite: " + satelliteView + " Terrain: " + terrainView + " Center: " + centerOnLocation
                + " CellWrite: " + cellWriteEnabled + " GpsWrite: " + gpsWriteEnabled + " Mmap: " + useMmap
                + " Circles: " + drawCircle + " Background: " + background + " Sound: " + soundEnabled
                + " Latitude: " + latitude + " Longitude: " + longitude;
    }

    private void processCellSignalStrengthWcdma(CellSignalStrengthWcdma wcdma, boolean registered, int listIndex, int cellNumber) {
        boolean debug = CellTracker.debugLogging;
        String regLabel = " (reg) ";
        if (debug) {
            Log.i("processCellSignalStr",
                    "WCDMA " + cellNumber + (registered ? " (reg) " : " (not) ") + wcdma);
        }
        if (logToCellFile) {
            writeCellString("// processCellSignalStr WCDMA " + cellNumber + (!registered ? " (not) " : regLabel)
                    + wcdma + "\n");
        }
        wcdmaAsuLevel = wcdma.getAsuLevel();
        readWcdmaSignal(wcdma);
        int asuLevel = wcdmaAsuLevel;
        // An unavailable (MAX_VALUE) or negative ASU is normalised to 99. The level below gets the
        // same treatment after readWcdmaSignal.
        if (asuLevel == Integer.MAX_VALUE || asuLevel < 0) {
            wcdmaAsuLevel = 99;
        }
        int level = wcdmaLevel;
        if (level == Integer.MAX_VALUE || level < 0) {
            wcdmaLevel = 99;
        }
        if (registered && listIndex == 0) {
            // Nothing is shown when ASU is 99 and the level is 99 or 0.
            if (wcdmaAsuLevel == 99) {
                int currentLevel = wcdmaLevel;
                if (currentLevel == 99 || currentLevel == 0) {
                    return;
                }
            }
            updateSignalDisplay(true);
            updateCellDisplay(false);
        }
    }

    private void stopInteractions() {
        if (listenersActive) {
            stopListeners();
            listenersActive = false;
        } else {
            Log.i("stopInteractions", "Listeners already inactive");
        }
        if (receiverRegistered) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so the flag guards against a second call.
            unregisterReceiver(receiver);
            receiverRegistered = false;
            if (debugLogging) {
                Log.i("stopInteractions", "unregistered BroadCastReceiver");
            }
        } else {
            Log.e("stopInteractions", "BroadcastReceiver already inactive");
        }
        if (handlerScheduled) {
            // Drops a pending cell info task so it cannot run after the listeners are stopped.
            handler.removeCallbacks(cellInfoTask);
            handlerScheduled = false;
        }
    }

    private void getAllCellInfos() {
        // 0 is PackageManager.PERMISSION_GRANTED. Without the permission nothing is queried and
        // handlerScheduled is left unchanged.
        if (checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == 0) {
            try {
                List allCellInfo = telephonyManager.getAllCellInfo();
                if (allCellInfo != null && allCellInfo.size() != 0) {
                    // Resetting the counter lets the next empty result be reported again.
                    nullCellInfoCount = 0;
                    processCellInfos(allCellInfo, 0);
                } else {
                    if (CellTracker.debugLogging) {
                        Log.w("GetAllCellInfosTask", "Null cellInfos " + allCellInfo + "!");
                    }
                    if (logToCellFile) {
                        writeCellString("// GetAllCellInfosTask Null cellInfos " + allCellInfo + "!\n");
                    }
                    clearCellInfos();
                    // only report on the first of consecutive empty results
                    if (nullCellInfoCount++ == 0) {
                        reportMissingCellInfo(true);
                    }
                }
            } catch (SecurityException e) {
                Log.e("GetAllCellInfosTask", "Unexpected SecurityException " + e);
            }
            // Cleared after every run, including a SecurityException, because the posted task has
            // already run and there is nothing left to remove.
            handlerScheduled = false;
        }
    }

    private void forwardUpdate(int type, String text, long time) {
        postUpdate(type, text, time);
    }

    @SuppressLint("NewApi")
    private void stopListeners() {
        if (!listenersActive) {
            return;
        }
        if (telephonyManager != null && phoneListenerRegistered) {
            // Removal must match how the listener was added. API 30 and below, unless the preview
            // codename is "S", use listen with LISTEN_NONE (0). Newer builds use
            // unregisterPhoneStateListener.
            if (Build.VERSION.SDK_INT <= 30 && !Build.VERSION.CODENAME.equals("S")) {
                telephonyManager.listen(phoneStateListener, 0);
                if (debugLogging) {
                    Log.e("stopListeners", "PhoneStateListener.LISTEN_NONE");
                }
            } else {
                telephonyManager.unregisterPhoneStateListener(phoneStateListener);
                if (debugLogging) {
                    Log.e("stopListeners", "unregisterPhoneStateListener");
                }
            }
            phoneListenerRegistered = false;
        }
        if (this.locationManager != null && locationUpdatesActive) {
            // Without the fine location permission the updates are not removed, and
            // locationUpdatesActive stays true so a later call tries again.
            if (checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0) {
                this.locationManager.removeUpdates(locationListener);
                locationUpdatesActive = false;
            } else {
                Log.e("stopListeners", "ACCESS_FINE_LOCATION permission not granted");
            }
        }
        LocationManager manager = this.locationManager;
        // The GNSS callback is unregistered only while gpsWriteEnabled is set. If the flag was
        // cleared after registration, the callback stays registered and gnssCallbackRegistered
        // stays true.
        if (manager != null && gpsWriteEnabled && gnssCallbackRegistered) {
            manager.unregisterGnssStatusCallback(gnssStatusCallback);
            gnssCallbackRegistered = false;
        }
        // Cleared even when one of the removals above was skipped.
        listenersActive = false;
    }

    // first non-loopback address containing a dot (IPv4)
    private String getAndroidIP() {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                Enumeration<InetAddress> inetAddresses = networkInterfaces.nextElement().getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress address = inetAddresses.nextElement();
                    // localIpAddress is assigned for every non-loopback address checked, not only
                    // the one returned. An address is accepted only if it contains a dot, which
                    // excludes plain IPv6 text.
                    if (!address.isLoopbackAddress() && (localIpAddress = address.getHostAddress()).indexOf('.') >= 0) {
                        return localIpAddress;
                    }
                }
            }
        } catch (SocketException e) {
            Log.e("getAndroidIP", "SockedException in getting local IP", e);
        }
        // Returned when no such address exists or the interfaces cannot be listed.
        return null;
    }

    // parses a geolocation JSON response into location fields, returns a response status code
    private int readMmapData(InputStream stream, int updateType) {
        StringBuilder builder = new StringBuilder(256);
        // Try-with-resources closes the reader, and with it the stream, on every path. Lines are
        // joined without separators, which JSON tolerates.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                builder.append(line);
            }
        } catch (IOException e) {
            Log.e("readMmapData", "HTTP  I/O exception " + e);
            // An I/O failure returns before any location field is changed.
            return exceptionResponseCode(e);
        }
        String response = builder.toString();
        String message = "";
        String reason = "";
        String domain = "";
        int accuracy = -1;
        double lat = Double.NaN;
        double lng = Double.NaN;
        int code = 0;
        boolean hasLocation = false;
        boolean hasError = false;
        int result;
        try {
            JSONObject json = new JSONObject(response);
            JSONObject location = json.optJSONObject("location");
            if (location != null) {
                lat = location.optDouble("lat");
                lng = location.optDouble("lng");
                hasLocation = true;
            }
            accuracy = json.optInt("accuracy", -1);
            JSONObject error = json.optJSONObject("error");
            if (error == null) {
                result = 0;
            } else {
                // The HTTP error code sets a first status: 404 gives 1, 400 gives 5, 403 gives 12,
                // and any other code gives 0. A matching reason in the "errors" array below
                // overrides it, so code 403 with reason "keyInvalid" returns 11, not 12.
                code = error.optInt("code", -1);
                if (code == 404) {
                    result = 1;
                } else if (code == 400) {
                    result = 5;
                } else if (code == 403) {
                    result = 12;
                } else {
                    result = 0;
                }
                message = error.optString("message");
                hasError = true;
                JSONArray errors = error.optJSONArray("errors");
                if (errors != null) {
                    // Every entry overwrites message, domain and reason, so when several entries
                    // are present the last one is logged and the last matching reason sets the
                    // status.
                    for (int i = 0; i < errors.length(); i++) {
                        JSONObject item = errors.getJSONObject(i);
                        if (item == null) {
                            continue;
                        }
                        message = item.optString("message");
                        domain = item.optString("domain");
                        reason = item.optString("reason");
                        if (reason.contains("notFound")) {
                            result = 1;
                        } else if (reason.contains("parseError")) {
                            result = 5;
                        } else if (reason.contains("keyInvalid")) {
                            result = 11;
                        } else if (reason.contains("dailyLimitExceeded")) {
                            result = 12;
                        } else if (reason.contains("useRateLimitExceeded")) {
                            result = 13;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.e("readMmapData", "ERROR: unable to parse " + response);
            Log.e("readMmapData", "ERROR: " + e);
            // A parse failure returns 5, the same as code 400 or "parseError". Fields are touched
            // only if the failure came after the location or error object had been read.
            result = 5;
        }
        // Fields change only when a "location" object was present. Missing "lat" or "lng" keys
        // leave NaN, and a missing "accuracy" leaves -1.
        if (hasLocation) {
            // Update types 4 and 7 write the network* fields. Every other type writes the mmap*
            // fields.
            if (updateType != 4 && updateType != 7) {
                mmapLatitude = lat;
                mmapLongitude = lng;
                mmapAccuracy = accuracy;
                mmapStatus = result;
            } else {
                networkMmapLatitude = lat;
                networkMmapLongitude = lng;
                networkMmapAccuracy = accuracy;
                networkMmapStatus = result;
            }
        }
        // An error zeroes the coordinates and accuracy even when a location was parsed above, so a
        // response carrying both ends with 0,0 and accuracy 0. The status field written above
        // keeps its value.
        if (hasError) {
            Log.e("readMmapData", "error code: " + code + " reason: " + reason + " message: " + message + " domain: " + domain);
            if (updateType != 4 && updateType != 7) {
                mmapAccuracy = 0;
                mmapLatitude = mmapLongitude = 0;
            } else {
                networkMmapAccuracy = 0;
                networkMmapLatitude = networkMmapLongitude = 0;
            }
        }
        return result;
    }

    private int parseIntOrDefault(String text, int defaultValue) {
        // Null, empty, non-numeric ("12a") or out-of-range ("3000000000") text all give
        // defaultValue.
        if (text == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Each group of lookups has its own try, so one missing method does not stop the others. Any
     * failed lookup leaves its field null.
     */
    private void getByReflection(boolean verbose) {
        // These LTE getters are looked up only below API 29.
        if (Build.VERSION.SDK_INT < 29) {
            try {
                getLteSignalStrengthMethod = SignalStrength.class.getDeclaredMethod("getLteSignalStrength");
                if (verbose) {
                    Log.v("getByReflection", getLteSignalStrengthMethod.toString());
                }
                getLteRsrpMethod = SignalStrength.class.getDeclaredMethod("getLteRsrp");
                if (verbose) {
                    Log.v("getByReflection", getLteRsrpMethod.toString());
                }
                getLteDbmMethod = SignalStrength.class.getDeclaredMethod("getLteDbm");
                if (verbose) {
                    Log.v("getByReflection", getLteDbmMethod.toString());
                }
                getLteRsrqMethod = SignalStrength.class.getDeclaredMethod("getLteRsrq");
                if (verbose) {
                    Log.v("getByReflection", getLteRsrqMethod.toString());
                }
                getLteRssnrMethod = SignalStrength.class.getDeclaredMethod("getLteRssnr");
                if (verbose) {
                    Log.v("getByReflection", getLteRssnrMethod.toString());
                }
                getLteCqiMethod = SignalStrength.class.getDeclaredMethod("getLteCqi");
                if (verbose) {
                    Log.v("getByReflection", getLteCqiMethod.toString());
                }
            } catch (Exception e) {
                Log.e("getByReflection", "Exception SignalStrength class " + e);
            }
        }
        try {
            int sdk = Build.VERSION.SDK_INT;
            if (sdk < 29) {
                getTdScdmaDbmMethod = SignalStrength.class.getDeclaredMethod("getTdScdmaDbm");
                if (verbose) {
                    Log.v("getByReflection", getTdScdmaDbmMethod.toString());
                }
            }
            if (sdk >= 28) {
                getCellSignalStrengthsMethod = SignalStrength.class.getDeclaredMethod("getCellSignalStrengths");
                if (verbose) {
                    Log.v("getByReflection", getCellSignalStrengthsMethod.toString());
                }
            }
        } catch (Exception e) {
            Log.e("getByReflection", "Exception SignalStrength class " + e);
        }
        try {
            // getMethod finds public methods, including inherited ones. getDeclaredMethod finds
            // methods of any access, but only those declared on the class itself.
            getGsmBerMethod = SignalStrength.class.getMethod("getGsmBitErrorRate");
            if (verbose) {
                Log.e("getByReflection", getGsmBerMethod.toString() + " ******************************************** ");
            }
        } catch (Exception e) {
            Log.e("getByReflection", "Exception SignalStrength class " + e);
        }
        try {
            getRssiMethod = CellSignalStrengthLte.class.getMethod("getRssi");
            if (verbose) {
                Log.v("getByReflection", getRssiMethod.toString());
            }
        } catch (Exception e) {
            Log.e("getByReflection", "Exception CellSignalStrengthLte class " + e);
        }
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                getBitErrorRateMethod = CellSignalStrengthGsm.class.getMethod("getBitErrorRate");
                if (verbose) {
                    Log.e("getByReflection", getBitErrorRateMethod.toString() + " ******************************************** ");
                }
            } catch (Exception e) {
                Log.e("getByReflection", "Exception CellSignalStrengthGsm class " + e);
            }
        }
        try {
            getNetworkTypeNameMethod = TelephonyManager.class.getDeclaredMethod("getNetworkTypeName", int.class);
            if (verbose) {
                Log.v("getByReflection", getNetworkTypeNameMethod.toString());
            }
            if (Build.VERSION.SDK_INT < 30) {
                getNetworkClassMethod = TelephonyManager.class.getDeclaredMethod("getNetworkClass", int.class);
                if (verbose) {
                    Log.v("getByReflection", getNetworkClassMethod.toString());
                }
            }
        } catch (Exception e) {
            Log.e("getByReflection", "Exception TelephonyManager class " + e);
        }
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                getUnverifiedResponderLocationMethod = RangingResult.class.getDeclaredMethod("getUnverifiedResponderLocation");
                if (verbose) {
                    Log.e("getByReflection", getUnverifiedResponderLocationMethod.toString() + " ******************************************** ");
                }
            } catch (Exception e) {
                Log.e("getByReflection", "Exception RangingResult class " + e);
            }
            // Falls back to getResponderLocation when getUnverifiedResponderLocation is not found.
            if (getUnverifiedResponderLocationMethod == null) {
                try {
                    getUnverifiedResponderLocationMethod = RangingResult.class.getDeclaredMethod("getResponderLocation");
                    if (verbose) {
                        Log.e("getByReflection", getUnverifiedResponderLocationMethod.toString() + " ******************************************** ");
                    }
                } catch (Exception e) {
                    Log.e("getByReflection", "Exception RangingResult class " + e);
                }
            }
        }
    }

    private void relayUpdate(int type, String text, long time) {
        postUpdate(type, text, time);
    }

    private void recenterPoint(String tag, double pointLatitude, double pointLongitude) {
        // 0,0 is treated as "no fix" and skipped. A point such as 0, 12.5 still recenters.
        if (pointLatitude != 0.0 || pointLongitude != 0.0) {
            recenterLatLng(tag, new LatLng(pointLatitude, pointLongitude));
        }
    }

    private String getSimOperatorName() {
        TelephonyManager manager = telephonyManager;
        if (manager == null) {
            return null;
        }
        // Also stores the SIM operator in simOperator. Returns null when there is no
        // TelephonyManager.
        return lookupOperatorName(simOperator = manager.getSimOperator());
    }

    private void recenterLatLng(String tag, LatLng point) {
        if (debugLogging) {
            Log.v(tag, "recenterPoint LatLng " + point);
        }
        // Assumes map is set. Neither this method nor recenterPoint checks for null.
        map.e(com.google.android.gms.maps.b_2.a(point));
    }

}
