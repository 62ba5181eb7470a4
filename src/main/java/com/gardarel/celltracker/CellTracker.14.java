package com.gardarel.celltracker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;
import basestations.BaseStationTable;
import com.google.android.gms.maps.model.d;
import java.io.File;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.EnumSet;
import java.util.List;

    public class CellTracker extends a.d.a.e implements com.google.android.gms.maps.e {

    public static String displayText;

    /**
     * The names are padded to seven characters so columns line up. Index 0 is unknown, and 1 to 6
     * follow the platform GnssStatus constellation type values; any type above 6 falls outside
     * this array.
     */
    private static final String[] constellationNames =
        {"UNKNOWN", "GPS    ", "SBAS   ", "GLONASS", "QZSS   ", "BEIDOU ", "GALILEO"};

        static boolean debugLogging = false;
        private static boolean background = false;
        private static boolean displayPaused = false;
        private static boolean coarseLocationRequired = true;
        private static boolean networkEnabled = true;
        private static boolean cellEnabled = true;
        private static boolean phoneStateOk = true;
        private static boolean fineLocationGranted = false;
        private static boolean active = false;
        private static boolean mmapEnabled = true;
        private static boolean cellWriteEnabled = true;
        private static boolean gpsWriteEnabled = true;
        private static boolean soundEnabled = false;
        private static boolean circlesEnabled = true;
        private static boolean rttEnabled = false;
        private static boolean keepScreenOn = true;
        /**
         * -1 means the base station table has not been loaded. These flags are static, so they
         * outlive a single activity instance within the process.
         */
        private static int baseStationCount = -1;
        private static double latitude = 0.0;
        private static double longitude = 0.0;

        public static File mainLogFile = null;
        public static boolean keepRunning = true;

        private float mapBearing;
        private int displayMode;
        private boolean mapReady;
        private boolean centerOnLocation;
        private com.google.android.gms.maps.c map;
        private boolean handlerScheduled;
        private int logLineCount;
        private ConnectivityManager mConnectivityManager;
        private int signalLevel;
        private int lteTimingAdvance;
        private int gsmTimingAdvance;
        private int cellInfoRetries;
        private float zoom;
        private boolean satelliteView;
        private boolean terrainView;
        private boolean gpsFixValid;
        private boolean networkFixValid;
        DecimalFormat decimalFormat;
        private ToneGenerator toneGenerator;
        private Method reflectedMethod;
        com.google.android.gms.maps.model.f trackLine;
        com.google.android.gms.maps.model.f cellLine;
        com.google.android.gms.maps.model.e mapOverlay;
        d locationMarker;
        d cellMarker;
        com.google.android.gms.maps.model.c circle;
        com.google.android.gms.maps.model.c[] circles;
        com.google.android.gms.maps.model.c accuracyCircle;
        int markerCount;
        double lastLatitude;
        double lastLongitude;
        long lastCallTime;
        int cellRefreshCount;
        private final Runnable cellUpdateRunnable;
        ConnectivityManager.NetworkCallback mNetworkCallback;
        int networkState;
        boolean networkAvailable;
        private final LocationListener locationListener;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantResults) {
        switch (requestCode) {
            case 0: {

                int catcher = grantResults.length;
                if (debugLogging) {
                    Log.w("onRequestPermitResult", "requestCode="+requestCode+" for "+catcher+ " permissions");
                }
                // Walks grantResults and indexes perms by the same position, so both arrays are
                // expected to have the same length.
                for (int i = 0; i < catcher; i++) {
                    String currentPerm = perms[i];
                    switch (currentPerm) {
                        case Manifest.permission.ACCESS_FINE_LOCATION:
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                if (debugLogging) {Log.w("onRequestPermitResult", "ACCESS_FINE_LOCATION Permission granted ("+i+")");}
                                fineLocationGranted = true;
                                initSystemServices();
                                // The permission is checked again right before the map call, which
                                // needs fine location granted at the moment it is made.
                                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED) {
                                        map.g(true);
                                }
                            } else {
                            // permission denied, boo! Disable the
                            // functionality that depends on this permission.
                                coarseLocationRequired = false;
                                Log.e("onRequestPermitResult", "You must grant ACCESS_FINE_LOCATION permission to get fine location " + grantResults[i]);
                                showMessage("You must grant ACCESS_FINE_LOCATION permission to get fine location ", Toast.LENGTH_LONG, -1);
                            }
                            break;

                        case Manifest.permission.ACCESS_COARSE_LOCATION:
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                if (debugLogging) {Log.w("onRequestPermitResult", "ACCESS_COARSE_LOCATION Permission granted ("+i+")");}
                            } else {
                                coarseLocationRequired = false;
                                Log.e("onRequestPermitResult", "You must grant ACCESS_COARSE_LOCATION permission to get coarse location " + grantResults[i]);
                                showMessage("You must grant ACCESS_COARSE_LOCATION permission to get coarse location ", Toast.LENGTH_LONG, -1);
                            }
                            break;

                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                if (debugLogging) {Log.w("onRequestPermitResult", "WRITE_EXTERNAL_STORAGE permission granted ("+i+")");}
                                active = true;
                                resumeLogging();
                            } else {
                                // You should Disable the functionality that needs to record data to a file.
                                networkEnabled = false;
                                Log.e("onRequestPermitResult", "You should grant WRITE_EXTERNAL_STORAGE permission to write log files " + grantResults[i]);
                                showMessage("You should grant WRITE_EXTERNAL_STORAGE permission to write log files ", Toast.LENGTH_LONG, -1);
                            }
                            break;
                        case Manifest.permission.READ_PHONE_STATE:
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                if (debugLogging) {Log.w("onRequestPermitResult", "READ_PHONE_STATE permission granted ("+i+")");}
                            } else {
                                phoneStateOk = false;
                                Log.e("onRequestPermitResult", "You should grant READ_PHONE_STATE permission to read phone state " + grantResults[i]);
                                showMessage("You should grant READ_PHONE_STATE permission to read phone state ", Toast.LENGTH_LONG, -1);
                            }
                            break;
                        case Manifest.permission.READ_EXTERNAL_STORAGE:
                            if (grantResults[i]== PackageManager.PERMISSION_GRANTED) {
                                if (debugLogging) {
                                    Log.w("onRequestPermitResult", "READ_EXTERNAL_STORAGE permission granted ("+i+")");
                                }
                                // -1 means no table has been loaded yet. The same check in
                                // onResume keeps a finished load from being repeated.
                                if (baseStationCount == -1) {
                                    String bigFileName = getString(com.example.myandroid.R.string.BaseFileName);
                                    new BaseLoader().execute(bigFileName);
                                }
                            } else {
                                cellEnabled = false;
                                Log.e("onRequestPermitResult", "You should grant READ_EXTERNAL_STORAGE permission to read cell location files " + grantResults[i]);
                                showMessage("You should grant READ_EXTERNAL_STORAGE permission to read cell location files ", Toast.LENGTH_LONG, -1);
                            }
                            break;

                        default:
                            break;
                    }
                }
            break;
            } // end of permissions request
            // Only request code 0 is handled here; any other code is logged and passed to the
            // superclass.
            default:
                Log.e("onRequestPermitResult", "Unexpected requestCode "+requestCode);
                super.onRequestPermissionsResult(requestCode, perms, grantResults);
            break;
        }
    }

    @Override
    public void onRestart() {
        if (debugLogging) {Log.d("onRestart", "in [onRestart()]...");}
        super.onRestart();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (debugLogging) {Log.w("onRestoreInstanceState", "in [onRestoreInstanceState()]..."+savedInstanceState);}
        super.onRestoreInstanceState(savedInstanceState);
        restoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        if (debugLogging) {Log.d("onResume", "in [onResume()]...");}
        super.onResume();

        // A refresh only happens when background mode is on and the display was paused. The pause
        // flag is cleared either way.
        if (background)
            if (displayPaused){
                refreshDisplay(false);
            }
        displayPaused = false;

        restoreState();

        if (soundEnabled) {
            // The tone generator is created once and reused; 100 is the top of its 0 to 100 volume
            // range.
            if (toneGenerator == null) {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
            }
        }

        if (active) {
            resumeLogging();
        }

        setScreenBrightness(1);

        startListeners();

        // Load the cell base data table if it has not been loaded yet
        if (baseStationCount == -1) {
            String bigFileName = getString(com.example.myandroid.R.string.BaseFileName);
            new BaseLoader().execute(bigFileName);
        }

        logPhoneType();

        if (hasSimChanged()) {
            updateBatteryText();
        }

        logPhoneInfo();
        logNetworkingInfo();

        updateRegisteredInfo();
        updateIpAddress();

        resetLocationState();

        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.P) {
            if (rttEnabled) {
                startWifiRttScan();
            }
        }
        if (sdkVersion >= Build.VERSION_CODES.R) {  // API30
            if (mConnectivityManager != null) {
                mConnectivityManager.registerDefaultNetworkCallback(mNetworkCallback);
            } else {
                Log.e("onResume", "mConnectivityManager is null");
            }
        }

        // Be sure to do this only once...
        if (!handlerScheduled) {
            scheduleCellUpdate("onResume", 3);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        if (map != null) {
            // The zoom is taken from the live map when there is one; otherwise the last stored
            // value is saved.
            zoom = map.c().b;
        }
        savedInstanceState.putFloat("Zoom", zoom);
        savedInstanceState.putBoolean("Satellite", satelliteView);
        savedInstanceState.putBoolean("Terrain", terrainView);
        savedInstanceState.putBoolean("Center", centerOnLocation);
        savedInstanceState.putBoolean("Mmap", mmapEnabled);
        savedInstanceState.putBoolean("CellWrite", cellWriteEnabled);
        savedInstanceState.putBoolean("GpsWrite", gpsWriteEnabled);
        savedInstanceState.putBoolean("Circles", circlesEnabled);
        savedInstanceState.putBoolean("Background", background);
        savedInstanceState.putBoolean("Sound", soundEnabled);
        // Coordinates are stored as float, which keeps about 7 significant digits. Near 100
        // degrees the step is about 7.6e-6 degrees, under a metre, so a restored position can
        // differ slightly from the live one.
        savedInstanceState.putFloat("Latitude", (float) latitude);
        savedInstanceState.putFloat("Longitude", (float) longitude);

        if (CellTracker.debugLogging) {
            Log.w("onSaveInstanceState", getMapState());
        }
    }

    @Override
    public void onStart() {
        if (debugLogging) {Log.d("onStart", "in [onStart()]...");}
        super.onStart();
    }

    @Override
    public void onStop() {
        if (debugLogging) {Log.i("onStop", "in [onStop()]...");}
        super.onStop();
    }

    public void clearCellMarkers() {
        if (circles != null) {
            // Exactly 256 slots are visited, so the circles array must have at least 256 entries.
            // Each slot is set to null so a later pass sees it empty.
            for (int o = 0; o < 256; o++) {
                if (circles[o] != null) {
                    circles[o].c(null);
                    circles[o].b();
                    circles[o] = null;
                }
            }
        } else {
            circle.b();
        }
        markerCount = 0;
        circle = null;
        lastLongitude = 0;
        lastLatitude = 0;
        // -1 marks no call time and no refresh count yet, as opposed to 0.
        lastCallTime = -1;
        cellRefreshCount = -1;
    }

    /**
     * Finds the app's data directory, creating it if needed.
     * @return the directory, or null if it can't be found or made
     */
    public File getAppDir() {
        // The directory is looked up only while mainLogFile is null; after that the cached value
        // is reused.
        initStorage();
        if (mainLogFile == null) {
            if (keepRunning) {
                mainLogFile = getExternalFilesDir(null);
            } else {
                mainLogFile = Environment.getExternalStorageDirectory();
            }
        }
        if (mainLogFile == null) {
            Log.e("makeAppDir", "Failed to get external storage directory");
            return null;
        }
        if (debugLogging) {Log.v("makeAppDir", "ExternalStorage "+ mainLogFile);}
        String mainLogPath = mainLogFile.getAbsolutePath();
        if (debugLogging) {Log.v("makeAppDir", "dirPath " + mainLogPath);}
        // With keepRunning set, the app-specific external directory is used as is; otherwise a
        // CellTracker folder under the shared storage root is used. displayText is overwritten
        // with the chosen path either way.
        if (keepRunning) {
            displayText = mainLogPath;
        } else {
            String pathSeparator = File.separator;
            displayText = mainLogPath + pathSeparator + "CellTracker";
        }
        if (debugLogging) {Log.v("makeAppDir", "dirName " + displayText);}
        File newDir = new File(displayText);
        if (!newDir.exists()) {
            if (newDir.mkdirs()) {
                if (debugLogging) {
                    Log.i("makeAppDir", "Made new directory " + displayText);
                }
            } else {
                Log.e("makeAppDir", "Failed to make directory " + displayText);
            }
        } else {
            if (debugLogging) {Log.v("makeAppDir", "OK, directory " + displayText + " exists");}
        }
        // This also returns null when mkdirs failed or the path exists as a plain file.
        if (!newDir.isDirectory()) {
            Log.e("makeAppDir", displayText + " is not a directory?");
            return null;
        }
        return newDir;
    }

    public void scanMediaFile(File file) {
        Uri contentUri = Uri.fromFile(file);
        if (debugLogging) {Log.i("makeFileDiscoverable", "contentUri " + contentUri);}
        // The broadcast asks the media scanner to index the file so it shows up outside the app.
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(contentUri);
        sendBroadcast(scanIntent);
    }

    /**
     * Builds "TYPE: area:net:psc:cell", for example (1, 1234, 5, 0, 678) gives "GSM:
     * 1234:5:0:678". It returns null when net code, psc and cell number are all zero, whatever the
     * area, so callers must handle null.
     */
    String makeIdentity(int RadioType, int cellArea, int cellNetCode, int psc1, long cellNumber) {
        if ((cellNetCode == 0) && (psc1 == 0) && (cellNumber == 0)) {
            if (debugLogging) {Log.e("makeIdentity", cellNetCode+":"+psc1+":"+cellNumber);}
            return null;
        } else {
            String display;
            display = radioTypeName(RadioType) + ": ";
            // CDMA identities have no area part, so only type 2 leaves the area out.
            if (RadioType != 2) {   // CDMA identities have no area part
                display += cellArea + ":";
            }
            display += cellNetCode + ":" + psc1 + ":" + cellNumber;
            return display;
        }
    }

    /**
     * Ranks the four flag combinations. Neither flag gives 1, both give 2, only bandwidthStats
     * gives 3, and only cellDynamic gives 4, so the rank is not monotonic in either flag.
     */
    private int networkRank(boolean cellDynamic, boolean bandwidthStats) {
        int rank = 1;
        if (cellDynamic) {
            if (bandwidthStats) {
                rank = 2;
            } else {
                rank = 4;
            }
        } else {
            if (bandwidthStats) {
                rank = 3;
            }
        }
        return rank;
    }

    /**
     * Converts a reported signal level to dBm as 2 * reported - 113, so 0 gives -113 and 31 gives
     * -51. The floor of -120 is used when there is no usable reading.
     */
    private int signalDbm(int reported) {
        int dBm = -120;
        if (reported == Integer.MAX_VALUE) {   // Unavailable
            dBm = -120;
        } else if (reported == 99) {
            dBm = -120;
        } else {
            dBm = (reported * 2) - 113;
        }
        return dBm;
    }

    private boolean isWholeNumber(double value) {
        // NaN and infinities give false, since their remainder is NaN.
        return (value % 1 == 0);
    }

    private boolean isZero(int value) {
        return (value == 0);
    }

    /**
     * Codes outside 0 to 6 give "UNKNOWN".
     */
    static String radioTypeName(int radioType) {
        switch (radioType) {
            case 0:  return "NONE";
            case 1:  return "GSM";
            case 2:  return "CDMA";
            case 3:  return "SIP";
            case 4:  return "LTE";
            case 5:  return "WCDMA";
            case 6:  return "TDSCDMA";
            default: return "UNKNOWN";
        }
    }

    /**
     * Converts a value in quarter arc-seconds to degrees.
     *
     * @param LatLong value in units of 0.25 seconds
     * @return value in degrees
     */
    private double toDegrees(int LatLong) {
        // One degree is 3600 seconds of 4 quarter-seconds each, so 14400 units make a degree. For
        // example, 720000 becomes 50.0 and -14400 becomes -1.0.
        return (LatLong  / 14400.0);
    }

    /**
     * @param bandwidth channel width code
     * @return string version in MHz
     */
    @TargetApi(Build.VERSION_CODES.M)
    String bandwidthLabel(int bandwidth) {
        // Labels are in MHz with a leading space so they can be appended directly. Codes outside 0
        // to 4 give " ?".
        switch (bandwidth) {
            case 0: return " 20";
            case 1: return " 40";
            case 2: return " 80";
            case 3: return " 160";
            case 4: return " 80+80";
            default:
                return " ?";
        }
    }

    /**
     * Loads the base station table from a file in the background.
     */
    public static class BaseLoader extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... baseFileName) {
            for (String sourceName : baseFileName) {

                // Actually load it...
                if (debugLogging) {Log.v("doMapLoadBackground", "Starting: baseFileName " + sourceName +" ("+baseStationCount+")");}
                baseTable = new BaseStationTable(sourceName);
                baseTable.loadFile(sourceName);
                // The count is stored after the load, so it stays -1 while the load runs. A second
                // resume or permission result in that window can start another load. With several
                // names, each one replaces the table, and the count reflects the last.
                baseStationCount = baseTable.getCount();
                if (baseStationCount > 0) {
                    Log.v("doMapLoadBackground", "Made table of " + baseStationCount + " base station antennas");
                } else {
                    Log.v("doMapLoadBackground", "No base station table");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (debugLogging) {
                Log.e("doMapLoadBackground", "BaseLoader finished task");
            }
        }
    }

public enum CellEvent {
    NOREASON(0), BASE(1), SSI(2), DATA(3), GPS(4), WIFI(5), VLOW(6), BLOW(7), FUSED(8), THIGH(9),
    NETWORK(10), MMAP(11), CELL(12), SAVE(15), EXIT(16), CELLINFO(18),
    RESUME(19), PAUSE(20), DESTROY(21), TOUCH(22);

    /**
     * Codes 13, 14 and 17 are not used. A capacity of 23 holds every code from 0 to 22.
     */
    private static final SparseArray<CellEvent> byCode = new SparseArray<>(23);
    static {
        // Each constant is keyed by its code, so two constants with the same code would leave only
        // the last one in the map.
        for (CellEvent cause : EnumSet.allOf(CellEvent.class))
            byCode.put(cause.getCode(), cause);
    }

    private final int code;

    CellEvent(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    @Override
    public String toString() {
        String reason;
        // toString works from the numeric code, not the constant name, so a code added to the enum
        // needs its own case here or it prints "Error".
        switch (code) {
            case 0:         reason = "NoReason?"; break;
            case 1:         reason = "Base"; break;
            case 2:         reason = "SSI"; break;
            case 3:         reason = "Data"; break;
            case 4:         reason = "GPS"; break;
            case 5:         reason = "WiFi"; break;
            case 6:         reason = "Vlow"; break;
            case 7:         reason = "Blow"; break;
            case 8:         reason = "Fused"; break;
            case 9:         reason = "Thigh"; break;
            case 10:        reason = "Network"; break;
            case 11:        reason = "Mmap"; break;
            case 15:        reason = "Save"; break;
            case 16:        reason = "Exit"; break;
            case 18:     reason = "CellInfo"; break;
            case 19:        reason = "Resume"; break;
            case 20:        reason = "Pause"; break;
            case 21:        reason = "Destroy"; break;
            case 22:        reason = "Touch"; break;
            default:        reason = "Error";
        }
        return reason;
    }
}

    /**
     * A PhoneStateListener that reacts to changes in the reported cell info.
     */
    @SuppressLint("NewApi")
    public class PhoneListener extends PhoneStateListener
            implements
                PhoneStateListener.CellLocationChangedListener,
                PhoneStateListener.CellInfoChangedListener,
                PhoneStateListener.SignalStrengthsChangedListener,
                PhoneStateListener.DataActivityListener,
                PhoneStateListener.DataConnectionStateChangedListener,
                PhoneStateListener.DisplayInfoChangedListener,
                PhoneStateListener.UserMobileDataStateChangedListener
    {


        boolean verbose = false;
        int cellEventCount = 0;

        @Override
        public void onCellInfoChanged(List<CellInfo> cellInfos) {
            if (verbose) {Log.e("onCellInfoChanged", cellInfos.size() + " cells");}
            gsmTimingAdvance = -1;
            lteTimingAdvance = -1;
            // Zero timing advances are set before the empty check. A batch with no cells therefore
            // leaves both at -1 rather than keeping values from an earlier batch.
            if ((cellInfos == null) || (cellInfos.size() == 0)) {
                if (debugLogging) {
                    Log.w("onCellInfoChanged", "Null cellInfos "+cellInfos+"!");
                }
                if (keepScreenOn) {
                    writeCellString("// onCellInfoChanged Null cellInfos " + cellInfos + "!\n");
                }
                resetCellState();

                // Only the first empty report in a row refreshes the display. The counter keeps
                // growing until a non-empty list arrives and resets it to 0.
                if (cellInfoRetries++ == 0) {
                    refreshDisplay(true);
                }
            } else {
                // A non-empty list ends the run of empty reports, so the next empty one refreshes
                // the display again.
                cellInfoRetries = 0;
                if (debugLogging) {
                    Log.w("onCellInfoChanged", "cellInfos for " + cellInfos.size() + " cells  ******************************************** ");
                }
                processCellInfos(cellInfos, 1);
            }
        }
    }  // PhoneListener class ends

} // end of class
