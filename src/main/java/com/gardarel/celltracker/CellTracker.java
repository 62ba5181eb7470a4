package com.gardarel.celltracker;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.SharedPreferences;
import android.location.GnssMeasurementsEvent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.net.wifi.rtt.WifiRttManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import com.google.android.gms.maps.model.d;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Random;

/**
 * MAIN app class
 */
public class CellTracker extends a.d.a.e implements com.google.android.gms.maps.e {

    private static final String TAG = CellTracker.class.getSimpleName();
    /**
     * Flag to enable more extensive logging.
     */
    static boolean debugLogging = false;
    /**
     * Static state is shared by every instance of this activity and lasts as long as the process.
     */
    private static boolean background = false;
    private static boolean displayPaused = false;
    private static int exceptionCount = 0;
    private static int lastNeighbourCount = 0;

    /**
     * Spinner animation frames.
     */
    private static final String[] SPINNER_FRAMES = {" |", " /", " -", " \\"};

    public static String displayText;
    private static int historyLimit = 20;
    private static final int[] KNOWN_CELL_CODES = {271, 427, 445, 1200, 1313, 1315, 1317, 1320, 1484, 1485, 4352, 5010,
            6482};
    private static final int[] GSM_CELL_CODES = {2, 20, 28, 60, 80, 119, 222, 300, 428, 490, 532, 1086, 1094, 1258,
            1746, 1748, 2020, 4119, 4808};
    /**
     * The trailing comma is legal in a Java array initializer and adds no element.
     */
    private static final int[] SPRINT_CODES = {4106, 4120, 4121, 4132, 4135, 4164, 4170, 4174, 4183, 4195, 4274, 4384,
            4396, 22405, 22407, 22408, 22411, 22412, 22413, 22423, 22426, 22428, 22436, 22437, 22439, 22440, 22441,
            22442,};

    /**
     * Entries are two characters wide so the text keeps a fixed width.
     */
    private static final String[] SECTOR_LABELS = {"  ", "SW", "NW", "E "};

    private static final String[] TURN_LABELS = {"R", " ", "L"};
    /**
     * Names of the GNSS constellations.
     */
    private static final String[] constellationNames = {"UNKNOWN", "GPS    ", "SBAS   ", "GLONASS", "QZSS   ",
            "BEIDOU ", "GALILEO"};

    /**
     * Lookup status strings.
     */
    private static final String[] ERROR_MESSAGES = {"OK", "NOT FOUND", "ERROR", "SEARCHING", "TIMEOUT", "MALFORMED",
            "PROTOCOL", "EOF", "I/O EXP", "IDLE", "LTE  N/A", "KEY INVALID", "DAILY LIMIT EXCEEDED",
            "USER RATE LIMIT EXCEEDED"};

    /**
     * These settings are static, so they outlive a recreated activity but return to these defaults
     * when the process restarts.
     */
    private static boolean showCellInfo = true;
    private static boolean showLocationInfo = true;
    private static boolean showMap = true;
    private static boolean showSignalInfo = true;
    private static boolean showNeighbourInfo = false;
    private static boolean showWifiInfo = false;
    private static boolean showDebugInfo = false;
    private static boolean writeCellLog = true;
    private static boolean writeGpsLog = true;
    private static boolean beepOnCellChange = true;
    private static boolean vibrateOnCellChange = false;
    private static boolean keepScreenOn = true;
    private static boolean useSatelliteView = false;
    private static boolean useTerrainView = false;
    private static boolean centerMapOnFix = true;
    private static boolean lookupCellLocations = false;
    private static int savedMapType = -1;
    private static CellLookup.Result lookupResult = null;
    /**
     * 0.0/0.0 is used as "no fix"; onProviderDisabled restores it.
     */
    private static double latitude = 0.0;
    private static double longitude = 0.0;

    /**
     * Have we got some location coordinates from either GPS or network?
     */
    private static boolean gpsSeen = false;
    public static File mainLogFile = null;
    public static File cellLogFile = null;
    public static File cellDir = null;
    public static File gpsDir = null;

    public static File crashDir = null;
    /**
     * Flag to keep activity running.
     */
    public static boolean keepRunning = true;

    private static int debugValue1Low = 0;
    private static int debugValue2Low = 0;
    private static int debugValue3Low = 0;
    private static int debugValue4Low = 0;
    private static int debugValue1High = 0;
    private static int debugValue2High = 0;
    private static int debugValue3High = 0;
    private static int debugValue4High = 0;

    private static WifiManager wifiManager = null;
    private static WifiRttManager wifiRttManager = null;
    private static boolean rttRunning = false;
    private int cdmaGsmStatus;
    private int bearing;
    private boolean gsmActive;
    private boolean gsmFlagPending;
    Menu optionsMenu;
    private double lteLatitude;
    private int tacCode;
    private double lteLongitude;
    private int cellId;
    private int batteryPlug;
    private int gpsAccuracy;
    private int batteryLevel;
    private boolean hasSignal;
    private float altitudeMeters;
    private boolean hasAltitude;
    private float batteryTemp;
    private boolean hasNeighbours;
    private boolean hasWifi;
    private ActionBar actionBar;
    int cellCount;
    int mapZoomLevel;
    private int cellIndex;
    private String operatorName;
    long lastUpdateTime;
    private int baseStationIndex;
    private String crashFileName;
    private int prevGsmSector;
    private String gpsFileName;
    private int baseStationId;
    private File logFile;
    private File cellFile;
    private File gpsFile;
    private double baseLatitude;
    private double baseLongitude;
    private double centerLatitude;
    private double centerLongitude;
    private boolean running;
    private boolean cdmaLocationSet;
    private boolean gsmLocationKnown;
    private boolean lteLookupValid;
    private double cellLatitude;
    private double cellLongitude;
    private final boolean useDarkTheme;
    private boolean bootstrapped;
    private final float markerAlpha;
    private boolean centerOnLocation;
    private com.google.android.gms.maps.c map;
    private final Random random;

    private TextView message1View;
    private TextView line1View;
    private TextView line2View;
    private TextView line3View;
    private TextView line4View;
    private TextView line6View;
    private TextView cdmaGsmStatusView;
    private TextView line8View;
    private TextView message9View;
    private TextView message10View;
    private TextView message11View;
    private TextView message12View;
    private TextView statusText;
    private boolean handlerScheduled;
    private boolean receiverRegistered;
    private SharedPreferences prefs;
    private TelephonyManager telephonyManager;
    private boolean phoneListening;
    private int phoneType;
    private int cellType;
    private String networkOperator;
    private String networkOperatorName;
    private int networkMcc;
    private int networkMnc;
    private int prevMnc;
    private String simOperator;
    private int simMcc;
    private int simMnc;
    private boolean isVerizon;
    private boolean isSprint;
    private boolean isUsCellular;
    private boolean hasGsmInfo;
    private boolean wasLte;
    private int cdmaSystemId;
    private int cdmaNetworkId;
    private int cdmaBaseId;
    private int cdmaSignal;
    private int cellLac;
    private int gnssEventCount;
    private int cdmaLevel;
    private int cdmaLatitude;
    private int cdmaLongitude;
    private int cdmaDbm;
    private int cdmaEcio;
    private int gsmLac2;
    private int gsmCid2;
    private int gsmPsc;
    private int prevLac;
    private long prevCid;
    private int cellTypeCode;
    private int gsmBer;
    private int evdoDbm;
    private int evdoEcio;
    private int evdoSnr;
    private int gsmArfcn;
    private int gsmBsic;
    private int cellRsrq;
    private int cellRsrp;
    private int cellCqi;
    private boolean previousFixWasGps;
    private boolean isNetworkProvider;
    private boolean isCellProvider;
    private boolean isWifiProvider;
    private boolean distanceEnabled;
    private String ipAddress;
    private String currentIp;
    private CellEvent lastCellTrigger;
    private long lastActivityMs;
    private long lastTouchTime;
    private long lastChangeTime;
    private ConnectivityManager connectivityManager;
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
    private int cdmaCellId;
    private int cdmaLookupStatus;
    private int dataNetworkType;
    /**
     * Value of the "networkLocationType" extra of the last location update.
     */
    private String networkLocationType;
    private LocationManager locationManager;
    private boolean locationUpdatesRequested;
    private int pingCount;
    private int pendingScanCount;
    private long lastWifiScanMs;
    private int wifiScanRound;
    private int lastLteTac;
    private long lastLteCi;
    private double altitude;
    private float accuracy;
    private float lastSpeed;
    private float azimuth;
    private String lastFixProvider;
    private double prevLatitude;
    private double prevLongitude;
    private double deltaRangeMeters;
    private int minLteRsrq;
    private int evdoEcio2;
    private int evdoLevel;
    private int lteRepeatCount;
    private int cdmaRepeatCount;
    private float zoom;
    private boolean gnssSeen;
    private boolean rttSupported;
    private long lastLocationTime;
    private long cellInfoTime;
    private long lastCellTime3;
    private long lastCellMs;
    private long lastLocationMs;
    private boolean gnssCallbackRegistered;
    private FileOutputStream logStream;
    private FileOutputStream gpsFileStream;
    private FileOutputStream crashLogStream;
    private int cellRowCount;
    private int cellLineCount;
    private int gpsRowCount;
    private int bytesWritten;
    private int phoneSpinnerIndex;
    private int line1SpinnerIndex;
    private int line2SpinnerIndex;
    private int line3SpinnerIndex;
    private int batterySpinnerIndex;
    private int satelliteView;
    private int terrainView;
    private int retryCount;
    private int cellSpinnerIndex;
    private int lastGpsLine;
    private int cellLogCount;
    private int lastSatelliteCount;
    private int cellFlushCount;
    private int cdmaRowCount;
    private int cellLogIndex;
    private boolean cellWriting;
    private boolean centerFlag;
    private String cellSummary;
    private String line2Debug;
    private String lastNetworkType;
    private String accelerationCache;
    private String dataTypeLabel;
    private String baseLabel;
    DecimalFormat latFormat;
    DecimalFormat coordFormat;
    DecimalFormat latFormat2;
    DecimalFormat distanceFormat;
    DecimalFormat accuracyFormat;
    DecimalFormat distanceFormat2;
    private Handler handler;
    private ToneGenerator toneGenerator;
    private Method getCellInfoMethod;
    private Method networkClassMethod;
    private Method lteSignalStrengthMethod;
    private Method lteRsrpMethod;
    private Method lteRsrqMethod;
    private Method lteRssnrMethod;
    private Method callbackMethod;
    private Method tdScdmaDbmMethod;
    private Method lteDbmMethod;
    private Method cellInfoMethod;
    private Method getResponderLocationMethod;
    private Method rssiMethod;
    private Method gsmBerMethod;
    private Method bitErrorRateMethod;
    com.google.android.gms.maps.model.f markerOptionsA;
    com.google.android.gms.maps.model.e markerA;
    com.google.android.gms.maps.model.f markerOptionsB;
    com.google.android.gms.maps.model.e markerB;
    com.google.android.gms.maps.model.f markerOptionsC;
    com.google.android.gms.maps.model.e markerC;
    d circleOptionsA;
    com.google.android.gms.maps.model.c accuracyCircle;
    d circleOptions;
    com.google.android.gms.maps.model.c circle;
    com.google.android.gms.maps.model.c[] circles;
    com.google.android.gms.maps.model.f mapMarker;
    com.google.android.gms.maps.model.e mapCircle;
    d accuracyCircleOptions;
    com.google.android.gms.maps.model.c accuracyCircle2;
    int markerCount;
    private SignalStrength signalStrength;
    private CellLocation cellLocation;

    /**
     * Uncaught exception (crash detection) handling.
     */
    private final Thread.UncaughtExceptionHandler crashHandler = (t, e) -> handleUncaughtException(t, e);
    double lastLatitude = 0.0;
    double lastLongitude = 0.0;
    long lastCallTime = -1;
    int cellRefreshCount = -1;

    /**
     * The Runnables are kept in final fields so the very same instance can be posted and later
     * passed to Handler.removeCallbacks. A fresh method reference would be a different object and
     * would not match.
     */
    private final Runnable cellInfoTask = this::fetchAllCellInfo;

    private final Runnable cellInfoRetryTask = this::updateCellInfo;
    /**
     * CellInfoCallback exists from API 29 (Q). Referencing it on older releases must be avoided.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    TelephonyManager.CellInfoCallback cellInfoCallback = new TelephonyManager.CellInfoCallback() {
        @Override
        public void onCellInfo(List<CellInfo> cellInfo) {
            // The delivered cell list is not read here. Both callbacks only clear handlerScheduled
            // so that another request can be made.
            handlerScheduled = false;
        }

        @Override
        public void onError(int status, Throwable cause) {
            String message;
            switch (status) {
                case TelephonyManager.CellInfoCallback.ERROR_MODEM_ERROR:
                    message = "modem failure";
                    break;
                case TelephonyManager.CellInfoCallback.ERROR_TIMEOUT:
                    message = "time out";
                    break;
                default:
                    message = "unknown error (" + status + ")";
                    break;
            }
            // cause may be null for these errors, so it is appended only when present.
            if (cause != null) {
                message += " " + cause;
            }
            Log.e("onError callback", message);
            handlerScheduled = false;
        }
    };
    private final Runnable clearRunnable = () -> dimScreen();
    private final View.OnLongClickListener cellLongClick = view -> onFirstLongClick(view);

    private final View.OnLongClickListener copyLongClickListener = view -> dimScreenOnLongClick(view);

    long lastCellTime = 0;
    long lastCellTime2 = 0;

    /**
     * Receiver to receive broadcast messages.
     */
    ActionReceiver receiver = new ActionReceiver();
    /**
     * WifiRttManager exists from API 28 (P), which is why the scan task is marked for that level.
     */
    @TargetApi(Build.VERSION_CODES.P)
    private final Runnable scanRunnable = () -> startWifiRttScan();
    boolean scanning = false;
    /**
     * Entries are lowercase and colon-separated. Any value compared against them needs the same
     * form.
     */
    String[] knownMacAddresses = new String[]{"00:d0:2d:1f:5d:da",
            "e4:58:e7:36:78:48",
            "dc:ef:ca:30:33:53",
            "20:f8:5e:f9:70:00",
            "0c:47:c9:fb:72:e9",
            "fc:e9:98:05:d2:c3",
            "a0:3b:e3:e7:58:76",
            "40:4d:7f:04:db:47",
            "2c:1f:23:e2:8a:68",
            "f4:0f:24:34:48:02",
            "e0:76:d0:cb:62:37",
            "dc:ef:ca:a8:72:91",
            "10:f1:f2:88:7a:c4",
            "48:e2:44:96:e5:d3",
            "e8:4e:06:5e:7f:53",
            "3c:97:0e:c0:01:f7",
            "dc:3a:5e:63:62:5d",
            "38:8b:59:c4:f0:9d",
    };
    int apCount = 0;
    int rttApCount = 0;
    int cdmaLookupCount = 0;
    ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            // Every outcome of this callback is log output shown only with debugLogging. No field
            // is changed.
            final boolean unmetered = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
            // NET_CAPABILITY_TEMPORARILY_NOT_METERED exists from API 30, so it is queried only
            // there. true here means the network is temporarily unmetered.
            if (Build.VERSION.SDK_INT >= 30) {
                final boolean temporarilyMetered = networkCapabilities.hasCapability(NetworkCapabilities
                        .NET_CAPABILITY_TEMPORARILY_NOT_METERED);
                if (debugLogging) {
                    Log.w("onCapabilitiesChanged", "Network " + network + (unmetered ? " not " : " ") + "metered + " +
                            "temporarily " + (temporarilyMetered ? " not " : " ") + "metered");
                }
            } else {
                if (debugLogging) {
                    Log.w("onCapabilitiesChanged", "Network " + network + (unmetered ? " not " : " ") + "metered");
                }
            }
            // Both values are the platform's bandwidth estimates in Kbps.
            final int downstream = networkCapabilities.getLinkDownstreamBandwidthKbps();
            final int upstream = networkCapabilities.getLinkUpstreamBandwidthKbps();
            if (debugLogging) {
                Log.w("onCapabilitiesChanged", "Network " + network + " downstream " + downstream + " Kbps,  " +
                        "upstream " + upstream + " Kbps");
            }
        }
    };
    /**
     * Starting at Integer.MAX_VALUE means any real reading compares smaller.
     */
    int minSignalSeen = Integer.MAX_VALUE;
    /**
     * -1 marks a value not yet seen.
     */
    int lastWcdmaLac = -1;
    int lastWcdmaCid = -1;
    int lastWcdmaPsc = -1;
    boolean wcdmaLocationKnown = false;
    int lastGsmArfcn = -1;
    int lastGsmBsic = -1;
    int lastGsmRssi = -1;
    int lastGsmTa = -1;
    boolean gsmSeen = false;
    int lastLteSignal = -1;
    int lastLteRssi = -1;
    int lastLteRsrp = -1;
    long lastLteTime = -1;
    boolean lteActive = false;
    private final PhoneStateListener phoneStateListener = new PhoneListener();
    private final LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            String provider = location.getProvider();
            // This is cleared on every update so a value from an earlier fix never carries over to
            // one whose extras lack the key.
            networkLocationType = null;
            boolean gpsFlag = false;
            final Bundle extras = location.getExtras();
            if (extras != null) {
                final int extraSize = extras.size();
                if (extraSize > 0) {
                    if (debugLogging) {
                        Log.i("onLocationChanged", "EXTRA BUNDLE for provider " + provider + " " + extras + "" +
                                " (size " + extraSize + ")");
                    }
                    String travelState = extras.getString("travelState");
                    if (travelState != null) {
                        Log.i("onLocationChanged", "travelState " + travelState + " (Location Listener)");
                    }
                    // Bundle.getInt returns 0 when the key is absent, so 0 can mean either "no
                    // satellites" or "not reported".
                    final int satellites = extras.getInt("satellites");
                    if (debugLogging) {
                        Log.w("onLocationChanged", "GPS satellites used " + satellites + " (LocationListener)");
                    }
                    networkLocationType = extras.getString("networkLocationType");
                    if (networkLocationType != null) {
                        // compareTo(...) == 0 is an exact, case-sensitive match, so at most one of
                        // the three flags is true.
                        isWifiProvider = (networkLocationType.compareTo("wifi") == 0);
                        isNetworkProvider = (networkLocationType.compareTo("network") == 0);
                        isCellProvider = (networkLocationType.compareTo("cell") == 0);
                    } else {
                        isWifiProvider = isNetworkProvider = isCellProvider = false;
                    }
                    if (debugLogging) {
                        Log.i("onLocationChanged", "bWiFiFlag " + isWifiProvider + " bNetworkFlag " +
                                isNetworkProvider + " bCellFlag " + isCellProvider + " (networkLocationType " +
                                networkLocationType + ") " + satellites + " satellites");
                    }
                    Location locationAlt = (Location) extras.get("noGPSLocation");
                    if (locationAlt != null) {
                        Log.w("onLocationChanged", "NON GPS LOCATION: " + locationAlt);
                    }
                } else {
                    // An empty extras bundle clears all three provider flags. A null bundle leaves
                    // them as they were.
                    isWifiProvider = isNetworkProvider = isCellProvider = false;
                }
            } else {
                if (debugLogging) {
                    Log.w("onLocationChanged", "EXTRA BUNDLE for Provider " + provider + " is NULL");
                }
            }
            lastLocationTime = System.currentTimeMillis();
            if (provider.compareTo(LocationManager.GPS_PROVIDER) == 0) {
                gpsFlag = true;
            }
            // A non-GPS fix is dropped while it arrives within 200000 ms (200 s) of
            // lastLocationMs. lastLocationTime has already been updated by then, even for a fix
            // that is dropped. onProviderDisabled zeroes lastLocationMs, which reopens the window
            // at once.
            if (!gpsFlag && previousFixWasGps) {
                // A non-GPS fix shortly after a GPS fix is ignored.
                if ((lastLocationTime < (lastLocationMs + 200000))) {
                    if (debugLogging) {
                        Log.v("onLocationChanged", "Ignoring non-GPS location update soon after location update");
                    }
                    return;
                }
            }
            // This flag is only updated for fixes that get through. A dropped non-GPS fix leaves
            // it true, so later non-GPS fixes keep being checked against the same window.
            previousFixWasGps = gpsFlag;
            handleLocation("onLocationChanged", location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (debugLogging) {
                Log.i("onProviderDisabled", provider + " disabled");
            }
            // These reset the location state to the same "no fix" values the constructor uses:
            // provider "none", 0.0 coordinates, and -1 for altitude, accuracy, speed and azimuth.
            lastFixProvider = "none";
            latitude = 0.0;
            longitude = 0.0;
            gpsSeen = false;
            prevLatitude = prevLongitude = 0.0;
            // This chained assignment widens -1.0f into the double altitude. The float fields get
            // -1.0f directly.
            altitude = accuracy = lastSpeed = azimuth = -1.0f;
            lastLocationMs = 0;
            line3SpinnerIndex = 0;
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (debugLogging) {
                Log.i("onProviderEnabled", provider + " enabled");
            }
        }

        // Android never calls this callback on API 29 (Q) and above, so lastSatelliteCount is not
        // refreshed from here on those versions.
        @Override
        public void onStatusChanged(final String provider, final int status, final Bundle extras) {
            int satellites = -1;
            if ((extras != null) && (extras.size() > 0)) {
                satellites = extras.getInt("satellites");
                if (debugLogging) {
                    Log.w("onStatusChanged", "GPS satellites observed " + satellites + " (GPS onStatusChanged)");
                }
                // Only a positive count is kept, so a report of 0 satellites leaves the last
                // nonzero count in place. A value of -1 means the extras were missing or empty.
                if (satellites > 0) {
                    lastSatelliteCount = satellites;
                }
            }
            if (debugLogging) {
                String message = "Provider: " + provider + " status: " + providerStatusText(status);
                if (satellites > 0) {
                    Log.w("onStatusChanged", message + " " + satellites + " satellites " + extras);
                } else {
                    Log.v("onStatusChanged", message);
                }
            }
        }
    };
    private GnssStatus.Callback gnssStatusCallback = null;
    private GnssMeasurementsEvent.Callback gnssMeasurementsCallback = null;
    Location lastLocation = null;
    /**
     * runFinalization runs pending finalizers first. exit(0) then ends the whole process, not just
     * this activity, so static state is lost.
     */
    private final Runnable exitRunnable = () -> {
        System.runFinalization();
        Runtime.getRuntime().exit(0);
    };
    public int exitCode = 0;

    /**
     * Every field is set explicitly here. -1, 99 and Integer.MAX_VALUE serve as "not known"
     * markers rather than real readings.
     */
    public CellTracker() {
        // final fields fixed at construction cannot be changed by later settings.
        useDarkTheme = true;
        bootstrapped = true;
        // 0.3 draws markers mostly transparent.
        markerAlpha = 0.3F;
        centerOnLocation = true;
        map = null;
        random = new Random();
        message1View = null;
        line1View = null;
        line2View = null;
        line3View = null;
        line4View = null;
        line6View = null;
        cdmaGsmStatusView = null;
        line8View = null;
        message9View = null;
        message10View = null;
        message11View = null;
        message12View = null;
        statusText = null;
        handlerScheduled = false;
        receiverRegistered = false;
        prefs = null;
        telephonyManager = null;
        phoneListening = false;
        phoneType = 0;
        cellType = 0;
        networkOperator = "";
        networkOperatorName = "";
        networkMcc = -1;
        networkMnc = -1;
        prevMnc = -1;
        simOperator = "";
        simMcc = -1;
        simMnc = -1;
        isVerizon = false;
        isSprint = false;
        isUsCellular = false;
        hasGsmInfo = false;
        wasLte = false;
        cdmaSystemId = 0;
        cdmaNetworkId = 0;
        cdmaBaseId = 0;
        cdmaSignal = 0;
        cellLac = 0;
        gnssEventCount = 0;
        cdmaLevel = 0;
        // Integer.MAX_VALUE is the value CdmaCellLocation reports for an unknown base-station
        // latitude or longitude.
        cdmaLatitude = Integer.MAX_VALUE;
        cdmaLongitude = Integer.MAX_VALUE;
        cdmaDbm = -120;
        // CDMA Ec/Io is reported in tenths of a dB, so -160 is -16.0 dB.
        cdmaEcio = -160;
        gsmLac2 = 0;
        gsmCid2 = 0;
        gsmPsc = -1;
        prevLac = 0;
        prevCid = 0L;
        cellTypeCode = 99;
        // 99 is the "not known" bit error rate in the 3GPP AT-command convention.
        gsmBer = 99;
        evdoDbm = -120;
        evdoEcio = -160;
        evdoSnr = -1;
        gsmArfcn = -1;
        gsmBsic = -1;
        cellRsrq = -1;
        cellRsrp = -1;
        cellCqi = -1;
        previousFixWasGps = false;
        isNetworkProvider = false;
        isCellProvider = false;
        isWifiProvider = false;
        distanceEnabled = false;
        ipAddress = null;
        currentIp = null;
        lastCellTrigger = CellEvent.NOREASON;
        lastActivityMs = 0L;
        lastTouchTime = 0L;
        lastChangeTime = 0L;
        connectivityManager = null;
        cellMcc = -1;
        cellMnc = -1;
        lteCellId = 0L;
        lteTac = 0;
        cdmaBaseLevel = 0;
        cellId2 = Integer.MAX_VALUE;
        lteRsrp = -1;
        lteRsrq = -1;
        // Integer.MAX_VALUE is the platform's "unavailable" value (CellInfo.UNAVAILABLE) for LTE
        // readings such as RSSNR.
        lteRssnr = Integer.MAX_VALUE;
        lteCqi = -1;
        lteTimingAdvance = -1;
        gsmTimingAdvance = -1;
        cdmaCellId = 0;
        cdmaLookupStatus = 0;
        dataNetworkType = 0;
        networkLocationType = null;
        locationManager = null;
        locationUpdatesRequested = false;
        pingCount = 0;
        pendingScanCount = 0;
        lastWifiScanMs = 0L;
        wifiScanRound = 0;
        lastLteTac = 0;
        lastLteCi = 0L;
        altitude = -1.0;
        accuracy = -1.0F;
        lastSpeed = -1.0F;
        azimuth = -1.0F;
        lastFixProvider = "none";
        prevLatitude = 0.0;
        prevLongitude = 0.0;
        deltaRangeMeters = 0.0;
        minLteRsrq = Integer.MAX_VALUE;
        evdoEcio2 = Integer.MAX_VALUE;
        evdoLevel = Integer.MAX_VALUE;
        lteRepeatCount = Integer.MAX_VALUE;
        cdmaRepeatCount = Integer.MAX_VALUE;
        // This is the starting map zoom level.
        zoom = 11.0F;
        gnssSeen = false;
        rttSupported = false;
        lastLocationTime = 0L;
        cellInfoTime = 0L;
        lastCellTime3 = 0L;
        lastCellMs = 0L;
        lastLocationMs = 0L;
        gnssCallbackRegistered = false;
        logStream = null;
        gpsFileStream = null;
        crashLogStream = null;
        cellRowCount = 0;
        cellLineCount = 0;
        gpsRowCount = 0;
        bytesWritten = 0;
        phoneSpinnerIndex = 0;
        line1SpinnerIndex = 0;
        line2SpinnerIndex = 0;
        line3SpinnerIndex = 0;
        batterySpinnerIndex = 0;
        satelliteView = 0;
        terrainView = 0;
        retryCount = 0;
        cellSpinnerIndex = 0;
        lastGpsLine = 0;
        cellLogCount = 0;
        lastSatelliteCount = 0;
        cellFlushCount = 0;
        cdmaRowCount = 0;
        cellLogIndex = 0;
        cellWriting = false;
        centerFlag = false;
        cellSummary = "";
        line2Debug = "";
        lastNetworkType = "";
        accelerationCache = "";
        dataTypeLabel = "";
        baseLabel = "";
        // Five decimal places: 37.4219999 becomes "37.42200". 0.00001 degree of latitude is about
        // 1.1 m. DecimalFormat is not thread-safe, so each instance should be used from one
        // thread.
        latFormat = new DecimalFormat("##0.00000");
        coordFormat = new DecimalFormat("##0.00000");
        // Three decimals: 12.34567 becomes "12.346".
        latFormat2 = new DecimalFormat("##0.000");
        // One decimal and at least one integer digit: 0.25 becomes "0.2" under DecimalFormat's
        // default HALF_EVEN rounding.
        distanceFormat = new DecimalFormat("#0.0");
        accuracyFormat = new DecimalFormat("##0.000000");
        distanceFormat2 = new DecimalFormat("##0.000000");
        handler = null;
        toneGenerator = null;
        getCellInfoMethod = null;
        networkClassMethod = null;
        lteSignalStrengthMethod = null;
        lteRsrpMethod = null;
        lteRsrqMethod = null;
        lteRssnrMethod = null;
        callbackMethod = null;
        tdScdmaDbmMethod = null;
        lteDbmMethod = null;
        cellInfoMethod = null;
        getResponderLocationMethod = null;
        rssiMethod = null;
        gsmBerMethod = null;
        bitErrorRateMethod = null;
        markerOptionsA = new com.google.android.gms.maps.model.f();
        markerA = null;
        markerOptionsB = new com.google.android.gms.maps.model.f();
        markerB = null;
        markerOptionsC = new com.google.android.gms.maps.model.f();
        markerC = null;
        circleOptionsA = new d();
        accuracyCircle = null;
        circleOptions = new d();
        circle = null;
        circles = null;
        mapMarker = new com.google.android.gms.maps.model.f();
        mapCircle = null;
        accuracyCircleOptions = new d();
        accuracyCircle2 = null;
        markerCount = 0;
        signalStrength = null;
        cellLocation = null;
    }

}
