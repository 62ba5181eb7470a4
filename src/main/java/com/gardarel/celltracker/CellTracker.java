package com.gardarel.celltracker;
import android.annotation.TargetApi;
import android.support.v4.app.FragmentActivity;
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
import android.os.BatteryManager;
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
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Random;
import android.Manifest;
import android.content.pm.PackageManager;
import android.view.WindowManager;
import java.io.IOException;
import android.content.Context;
import android.net.MacAddress;
import android.net.wifi.ScanResult;
import android.net.wifi.rtt.RangingRequest;
import android.os.AsyncTask;
import android.os.SystemClock;
import java.text.SimpleDateFormat;
import java.util.Locale;
import android.support.v4.content.ContextCompat;
import android.app.Dialog;
import android.provider.Settings;
import android.widget.Toast;
import com.google.android.gms.common.GoogleApiAvailability;
import android.net.TrafficStats;
import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.graphics.Color;
import android.location.LocationProvider;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import com.google.android.gms.maps.model.LatLng;
import android.annotation.SuppressLint;
import android.net.NetworkInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.net.wifi.rtt.RangingResult;
import android.telephony.CellSignalStrengthWcdma;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.DisplayMetrics;
import android.util.Pair;
import java.util.ArrayList;
import android.location.Criteria;
import android.telephony.ServiceState;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import android.os.Environment;
import android.view.MotionEvent;
import java.io.EOFException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import android.content.pm.ApplicationInfo;
import android.view.MenuInflater;
import android.view.MenuItem;
import androidx.annotation.Keep;
import com.example.myandroid.R;
import com.google.android.gms.maps.SupportMapFragment;
import android.media.AudioManager;
import android.net.Uri;
import android.util.SparseArray;
import java.util.EnumSet;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.content.BroadcastReceiver;
import android.net.wifi.aware.PeerHandle;
import android.net.wifi.rtt.RangingResultCallback;
import android.telephony.CellSignalStrength;
import java.net.MalformedURLException;

/**
 * MAIN app class
 */
public class CellTracker extends FragmentActivity implements OnMapReadyCallback {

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
    private static int versionPressCount = 0;

    /**
     * Spinner animation frames.
     */
    private static final String[] SPINNER_FRAMES = {" |", " /", " -", " \\"};

    public static String appDirPath;
    private static int scanIntervalSeconds = 20;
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
    /**
     * 0.0/0.0 is used as "no fix"; onProviderDisabled restores it.
     */
    private static double latitude = 0.0;
    private static double longitude = 0.0;

    /**
     * Have we got some location coordinates from either GPS or network?
     */
    private static boolean gpsSeen = false;
    public static File storageDir = null;
    public static File appDir = null;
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
    private int cdmaGsmAccuracy;
    private boolean cdmaGsmRequestRegistered;
    private boolean cdmaGsmRequestFromLocation;
    Menu optionsMenu;
    private double lteLatitude;
    private int tacCode;
    private double lteLongitude;
    private int lteStatus;
    private int batteryPlug;
    private int lteAccuracy;
    private int batteryLevel;
    private boolean lteRequestRegistered;
    private float altitudeMeters;
    private boolean lteRequestFromLocation;
    private float batteryTemp;
    private boolean hasNeighbours;
    private boolean hasWifi;
    private ActionBar actionBar;
    int cellTac;
    int mapZoomLevel;
    private int sectorMask;
    private String cellFileName;
    long cellCi;
    private int sectorDigit;
    private String crashFileName;
    private int prevSector;
    private String gpsFileName;
    private int lteSectorDigit;
    private File logFile;
    private File cellFile;
    private File gpsFile;
    private double baseLatitude;
    private double baseLongitude;
    private double lteBaseLatitude;
    private double lteBaseLongitude;
    private boolean basePositionKnown;
    private boolean cdmaLocationSet;
    private boolean gsmLocationKnown;
    private boolean lteLookupValid;
    private double cellLatitude;
    private double cellLongitude;
    private final boolean useDarkTheme;
    private boolean bootstrapped;
    private final float markerAlpha;
    private boolean centerOnLocation;
    private GoogleMap map;
    private final Random random;

    private TextView message1View;
    private TextView line2View;
    private TextView line3View;
    private TextView line4View;
    private TextView line5View;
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
    private boolean lteSeen;
    private boolean wasLte;
    private int cdmaSystemId;
    private int cdmaNetworkId;
    private int cdmaBaseId;
    private int prevSystemId;
    private int prevNetworkId;
    private int prevBaseStationId;
    private int sectorStep;
    private int cdmaLatitude;
    private int cdmaLongitude;
    private int cdmaDbm;
    private int cdmaEcio;
    private int gsmLac;
    private int gsmCid;
    private int gsmPsc;
    private int prevLac;
    private long prevCid;
    private int gsmSignalStrength;
    private int gsmBer;
    private int evdoDbm;
    private int evdoEcio;
    private int evdoSnr;
    private int gsmArfcn;
    private int gsmBsic;
    private int uarfcn;
    private int earfcn;
    private int nrarfcn;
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
    private int lteRssi;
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
    private float speed;
    private float azimuth;
    private String locationProvider;
    private double lastLatitude;
    private double lastLongitude;
    private double deltaRangeMeters;
    private int minLteRsrq;
    private int cellLocationRepeatCount;
    private int signalRepeatCount;
    private int lteRepeatCount;
    private int cdmaRepeatCount;
    private float zoom;
    private boolean gnssSeen;
    private boolean rttSupported;
    private long lastLocationTime;
    private long cellInfoTime;
    private long cellLocationTime;
    private long lastCellMs;
    private long lastLocationMillis;
    private boolean gnssCallbackRegistered;
    private FileOutputStream logStream;
    private FileOutputStream gpsFileStream;
    private FileOutputStream crashLogStream;
    private int cellRowCount;
    private int cellLineCount;
    private int gpsRowCount;
    private int bytesWritten;
    private int phoneSpinnerIndex;
    private int line2SpinnerIndex;
    private int line3SpinnerIndex;
    private int line4SpinnerIndex;
    private int batterySpinnerIndex;
    private boolean satelliteView;
    private boolean terrainView;
    private int retryCount;
    private int cellSpinnerIndex;
    private int lastGpsLine;
    private int drawnUsedSatelliteCount;
    private int lastSatelliteCount;
    private int cellFlushCount;
    private int drawnSatelliteCount;
    private int usedSatelliteCount;
    private boolean cellWriting;
    private boolean centerFlag;
    private String cellSummary;
    private String line2Debug;
    private String line4Debug;
    private String accuracyLineCache;
    private String dataTypeLabel;
    private String keptStatusText;
    DecimalFormat latFormat;
    DecimalFormat lonFormat;
    DecimalFormat metresFormat;
    DecimalFormat distanceFormat;
    DecimalFormat csvLatFormat;
    DecimalFormat csvLonFormat;
    private Handler handler;
    private ToneGenerator toneGenerator;
    private Method getCellInfoMethod;
    private Method networkClassMethod;
    private Method lteSignalStrengthMethod;
    private Method lteRsrpMethod;
    private Method lteRsrqMethod;
    private Method lteRssnrMethod;
    private Method lteCqiMethod;
    private Method tdScdmaDbmMethod;
    private Method lteDbmMethod;
    private Method cellSignalStrengthsMethod;
    private Method getResponderLocationMethod;
    private Method rssiMethod;
    private Method gsmBerMethod;
    private Method bitErrorRateMethod;
    MarkerOptions cdmaGsmMarkerOptions;
    Marker markerA;
    MarkerOptions lteMarkerOptions;
    Marker markerB;
    MarkerOptions markerOptionsC;
    Marker markerC;
    CircleOptions cdmaGsmLookupCircleOptions;
    Circle cdmaGsmLookupCircle;
    CircleOptions circleOptions;
    Circle circle;
    Circle[] circles;
    MarkerOptions mapMarker;
    Marker mapCircle;
    CircleOptions lteLookupCircleOptions;
    Circle lteLookupCircle;
    int markerCount;
    private SignalStrength signalStrength;
    private CellLocation cellLocation;

    /**
     * Uncaught exception (crash detection) handling.
     */
    private final Thread.UncaughtExceptionHandler crashHandler = (t, e) -> handleUncaughtException(t, e);
    long lastCircleCellId = -1;
    int lastCircleTa = -1;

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

    long lastDateTimestamp = 0;
    long lastFormattedTime = 0;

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
    int vendorLookupCount = 0;
    ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            // Every outcome of this callback is log output shown only with debugLogging. No field
            // is changed.
            final boolean unmetered = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
            // NET_CAPABILITY_TEMPORARILY_NOT_METERED exists from API 30, so it is queried only
            // there. true here means the network is temporarily unmetered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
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
            // lastLocationMillis. lastLocationTime has already been updated by then, even for a fix
            // that is dropped. onProviderDisabled zeroes lastLocationMillis, which reopens the window
            // at once.
            if (!gpsFlag && previousFixWasGps) {
                // A non-GPS fix shortly after a GPS fix is ignored.
                if ((lastLocationTime < (lastLocationMillis + 200000))) {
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
            locationProvider = "none";
            latitude = 0.0;
            longitude = 0.0;
            gpsSeen = false;
            lastLatitude = lastLongitude = 0.0;
            // This chained assignment widens -1.0f into the double altitude. The float fields get
            // -1.0f directly.
            altitude = accuracy = speed = azimuth = -1.0f;
            lastLocationMillis = 0;
            line4SpinnerIndex = 0;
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
        line2View = null;
        line3View = null;
        line4View = null;
        line5View = null;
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
        lteSeen = false;
        wasLte = false;
        cdmaSystemId = 0;
        cdmaNetworkId = 0;
        cdmaBaseId = 0;
        prevSystemId = 0;
        prevNetworkId = 0;
        prevBaseStationId = 0;
        sectorStep = 0;
        // Integer.MAX_VALUE is the value CdmaCellLocation reports for an unknown base-station
        // latitude or longitude.
        cdmaLatitude = Integer.MAX_VALUE;
        cdmaLongitude = Integer.MAX_VALUE;
        cdmaDbm = -120;
        // CDMA Ec/Io is reported in tenths of a dB, so -160 is -16.0 dB.
        cdmaEcio = -160;
        gsmLac = 0;
        gsmCid = 0;
        gsmPsc = -1;
        prevLac = 0;
        prevCid = 0L;
        gsmSignalStrength = 99;
        // 99 is the "not known" bit error rate in the 3GPP AT-command convention.
        gsmBer = 99;
        evdoDbm = -120;
        evdoEcio = -160;
        evdoSnr = -1;
        gsmArfcn = -1;
        gsmBsic = -1;
        uarfcn = -1;
        earfcn = -1;
        nrarfcn = -1;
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
        lteRssi = Integer.MAX_VALUE;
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
        speed = -1.0F;
        azimuth = -1.0F;
        locationProvider = "none";
        lastLatitude = 0.0;
        lastLongitude = 0.0;
        deltaRangeMeters = 0.0;
        minLteRsrq = Integer.MAX_VALUE;
        cellLocationRepeatCount = Integer.MAX_VALUE;
        signalRepeatCount = Integer.MAX_VALUE;
        lteRepeatCount = Integer.MAX_VALUE;
        cdmaRepeatCount = Integer.MAX_VALUE;
        // This is the starting map zoom level.
        zoom = 11.0F;
        gnssSeen = false;
        rttSupported = false;
        lastLocationTime = 0L;
        cellInfoTime = 0L;
        cellLocationTime = 0L;
        lastCellMs = 0L;
        lastLocationMillis = 0L;
        gnssCallbackRegistered = false;
        logStream = null;
        gpsFileStream = null;
        crashLogStream = null;
        cellRowCount = 0;
        cellLineCount = 0;
        gpsRowCount = 0;
        bytesWritten = 0;
        phoneSpinnerIndex = 0;
        line2SpinnerIndex = 0;
        line3SpinnerIndex = 0;
        line4SpinnerIndex = 0;
        batterySpinnerIndex = 0;
        satelliteView = false;
        terrainView = false;
        retryCount = 0;
        cellSpinnerIndex = 0;
        lastGpsLine = 0;
        drawnUsedSatelliteCount = 0;
        lastSatelliteCount = 0;
        cellFlushCount = 0;
        drawnSatelliteCount = 0;
        usedSatelliteCount = 0;
        cellWriting = false;
        centerFlag = false;
        cellSummary = "";
        line2Debug = "";
        line4Debug = "";
        accuracyLineCache = "";
        dataTypeLabel = "";
        keptStatusText = "";
        // Five decimal places: 37.4219999 becomes "37.42200". 0.00001 degree of latitude is about
        // 1.1 m. DecimalFormat is not thread-safe, so each instance should be used from one
        // thread.
        latFormat = new DecimalFormat("##0.00000");
        lonFormat = new DecimalFormat("##0.00000");
        // Three decimals: 12.34567 becomes "12.346".
        metresFormat = new DecimalFormat("##0.000");
        // One decimal and at least one integer digit: 0.25 becomes "0.2" under DecimalFormat's
        // default HALF_EVEN rounding.
        distanceFormat = new DecimalFormat("#0.0");
        csvLatFormat = new DecimalFormat("##0.000000");
        csvLonFormat = new DecimalFormat("##0.000000");
        handler = null;
        toneGenerator = null;
        getCellInfoMethod = null;
        networkClassMethod = null;
        lteSignalStrengthMethod = null;
        lteRsrpMethod = null;
        lteRsrqMethod = null;
        lteRssnrMethod = null;
        lteCqiMethod = null;
        tdScdmaDbmMethod = null;
        lteDbmMethod = null;
        cellSignalStrengthsMethod = null;
        getResponderLocationMethod = null;
        rssiMethod = null;
        gsmBerMethod = null;
        bitErrorRateMethod = null;
        cdmaGsmMarkerOptions = new MarkerOptions();
        markerA = null;
        lteMarkerOptions = new MarkerOptions();
        markerB = null;
        markerOptionsC = new MarkerOptions();
        markerC = null;
        cdmaGsmLookupCircleOptions = new CircleOptions();
        cdmaGsmLookupCircle = null;
        circleOptions = new CircleOptions();
        circle = null;
        circles = null;
        mapMarker = new MarkerOptions();
        mapCircle = null;
        lteLookupCircleOptions = new CircleOptions();
        lteLookupCircle = null;
        markerCount = 0;
        signalStrength = null;
        cellLocation = null;
    }
    /**
     * System ID tables used by detectCarrier; each is listed in ascending order.
     */
    private static final int[] usCellularSids = {271, 427, 445, 1200, 1313, 1315, 1317, 1320, 1484, 1485, 4352, 5010, 6482};
    private static final int[] verizonSids = {2, 20, 28, 60, 80, 119, 222, 300, 428, 490, 532, 1086, 1094, 1258, 1746, 1748, 2020,
            4119, 4808};
    private static final int[] sprintSids = {4106, 4120, 4121, 4132, 4135, 4164, 4170, 4174, 4183, 4195, 4274, 4384, 4396, 22405,
            22407, 22408, 22411, 22412, 22413, 22423, 22426, 22428, 22436, 22437, 22439, 22440, 22441, 22442};
    private static boolean cellWriteEnabled = true;
    private static boolean gpsWriteEnabled = true;
    private static boolean rttEnabled = false;
    private int itemCount;
    private int cdmaSystemType;
    private int cdmaChannel;
    private boolean gpsFix;
    private int ltePci;
    private int dataState;
    private int smallMoveCount;
    private long signalStrengthTime;
    private int updateCount;
    private int errorCount;
    private String lastMessage;
    Circle[] mapItems;
    long lastMapUpdate;
    boolean mapReady;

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

    @TargetApi(Build.VERSION_CODES.M)
    private void startWifiRttScan() {
        // The guards run in order: the feature switch, then API level 28 (where Wi-Fi RTT starts),
        // then the rttRunning flag, then a WifiManager. Any failed guard returns without
        // scheduling a retry.
        if (!rttEnabled) return;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Log.e("getWifiRtt", "Build.VERSION.SDK_INT " + Build.VERSION.SDK_INT);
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
            if (scanIntervalSeconds < 100)
                scanIntervalSeconds = scanIntervalSeconds * 5 / 4 + 2;
            Log.e("getWifiRtt", "WiFi startScan failed! " + scanIntervalSeconds + " sec");
            String statusLine = keptStatusText + " RTT startScan failed";
            Log.e("getWifiRtt", "txtMessage13 " + statusLine);

            statusText.setText(statusLine);
            // apCount is zeroed first, so the delay below equals scanIntervalSeconds seconds.
            apCount = 0;
            if (rttEnabled) {
                // Removing pending callbacks first keeps at most one scanRunnable queued.
                handler.removeCallbacks(scanRunnable);
                handler.postDelayed(scanRunnable, (scanIntervalSeconds + apCount) * 1000);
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

        locationProvider = location.getProvider();
        // Only "gps", "network" and "cell" are matched exactly. Any other provider name counts as
        // Wi-Fi.
        gpsFix = (locationProvider.compareTo("gps") == 0);
        isNetworkProvider = (locationProvider.compareTo("network") == 0);
        isCellProvider = (locationProvider.compareTo("cell") == 0);
        isWifiProvider = !gpsFix && !isNetworkProvider && !isCellProvider;

        latitude = location.getLatitude();
        longitude = location.getLongitude();
        lastLocationMillis = location.getTime();

        if (gpsFix) {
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
            azimuth = location.getBearing(); // direction
        } else {
            azimuth = -1;
        }

        if (debugLogging)
            Log.v(callingRoutine, locationProvider + " " + latitude + " " + longitude + " acc " + accuracy + " alt " + altitude
                    + " vel " + speed + " bea " + azimuth);

        if (gpsFix) {
            // Ignore fixes with unknown accuracy or worse than 100 m
            if (accuracy < 0.0f || accuracy > 100.0f) {
                Log.w(callingRoutine, "Ignoring location update (low or unknown accuracy) " + accuracy + " m");
                return;
            }

            // Identical coordinates skip the distance calculation.
            if (latitude == lastLatitude && longitude == lastLongitude) {
                deltaRangeMeters = 0;
            } else {
                deltaRangeMeters = getDistanceMeters(lastLatitude, lastLongitude, latitude, longitude);
            }

            // Ignore small movements relative to the accuracy, at most 8 times in a row
            if (deltaRangeMeters < accuracy / 5.0f && smallMoveCount++ < 8 && previousFixWasGps) {
                if (debugLogging)
                    Log.w(callingRoutine, "Ignoring location update "
                            + Math.round(deltaRangeMeters * 100.0) / 100.0 + " < " + accuracy + "/5 " + smallMoveCount
                          + " (" + Math.round((latitude - lastLatitude) * 1E07)
                            + ", " + Math.round((longitude - lastLongitude) * 1E07)
                          + ") * 1E-7 degrees");
                return;
            }

            lastLatitude = latitude;
            lastLongitude = longitude;
            // Movement was detected
            smallMoveCount = 0;
            if (debugLogging)
                Log.w("Line 4", "GPS " + latitude + " " + longitude + " alt " + altitude);
            updateLocationLine(true); // GPS Line 4

            // Accuracy is within 0..100 after the check above, so this branch always runs.
            if (accuracy >= 0 || speed >= 0 || azimuth != -1) {
                if (debugLogging)
                    Log.w("Line 5", "acc " + accuracy + " vel " + speed + " azi " + azimuth);
                updateAccuracyLine(true);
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
                    sb.append(metresFormat.format(altitude));
                sb.append(" accuracy ");
                if (isWholeNumber(accuracy))
                    sb.append((int) accuracy);
                else
                    sb.append(metresFormat.format(accuracy));
                sb.append(" velocity ");
                if (isWholeNumber(speed))
                    sb.append((int) speed);
                else
                    sb.append(speed);
                sb.append(" bearing ");
                if (isWholeNumber(azimuth))
                    sb.append((int) azimuth);
                else
                    sb.append(azimuth);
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
                        + " deltaT " + (lastLocationMillis - cellInfoTime);
                Log.v(callingRoutine, logString + " (Location Listener)");
            }
        }
        // This records only fixes that passed the filters.
        previousFixWasGps = gpsFix;

        updateVoiceText(false);

        if (basePositionKnown) {
            updateLine6(2);
        }

        if (cellWriteEnabled && logStream != null) {
            // One of the four provider flags is always set, so NOREASON is not produced from this
            // call.
            writeCellRow(gpsFix ? CellEvent.GPS : isWifiProvider ? CellEvent.WIFI : isNetworkProvider ? CellEvent.NETWORK
                    : isCellProvider ? CellEvent.CELL : CellEvent.NOREASON);
        }

        if (centerOnLocation) {
            recenterIfValid(callingRoutine, latitude, longitude);
        }
    }

    // Identify the carrier from the operator name, then from the known system ID lists
    private void detectCarrier(int systemId) {
        // All three flags are cleared first. A name match and a SID match can both set flags, so
        // more than one can end up true.
        isVerizon = false;
        isUsCellular = false;
        isSprint = false;
        // networkOperatorName must be non-null, and contains is case-sensitive.
        if (networkOperatorName.contains("Verizon")) {
            isVerizon = true;
        }
        if (networkOperatorName.contains("U.S. Cellular")) {
            isUsCellular = true;
        }
        if (networkOperatorName.contains("Sprint")) {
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
    private String buildCellRow(CellEvent source) {
        // Ages are milliseconds before cellInfoTime. They are 0 when that event was never seen.
        int cellLocationAge = cellLocationTime > 0L ? (int) (cellInfoTime - cellLocationTime) : 0;
        int signalStrengthAge = signalStrengthTime > 0L ? (int) (cellInfoTime - signalStrengthTime) : 0;
        int serviceStateAge = lastCellMs > 0L ? (int) (cellInfoTime - lastCellMs) : 0;
        int locationAge = 0;
        if (lastLocationMillis > 0L) {
            locationAge = (int) (cellInfoTime - lastLocationMillis);
        }
        StringBuilder sb = new StringBuilder(300);
        sb.append(cellRowCount);
        sb.append(",");
        sb.append(source.toString());
        sb.append(",");
        sb.append(cellInfoTime);
        sb.append(",");
        sb.append(formatDateIfChanged(cellInfoTime));
        sb.append(",");
        sb.append(formatLogTime(cellInfoTime));
        sb.append(",");
        sb.append(networkTypeName(dataNetworkType));
        sb.append(",");
        sb.append(cellLocationAge);
        sb.append(",");
        if (cellMcc > 0)
            sb.append(cellMcc);
        sb.append(",");
        if (cellMnc > 0)
            sb.append(cellMnc);
        sb.append(",");
        if (gsmLac > 0)
            sb.append(gsmLac);
        sb.append(",");
        if (gsmCid > 0)
            sb.append(gsmCid);
        sb.append(",");
        if (gsmPsc > 0)
            sb.append(gsmPsc);
        sb.append(",");
        if (cdmaSystemId > 0)
            sb.append(cdmaSystemId);
        sb.append(",");
        if (cdmaNetworkId > 0)
            sb.append(cdmaNetworkId);
        sb.append(",");
        if (cdmaBaseId > 0)
            sb.append(cdmaBaseId);
        sb.append(",");
        sb.append(signalStrengthAge);
        sb.append(",");
        // 99 means unknown
        if (gsmSignalStrength != 99)
            sb.append(gsmSignalStrength);
        sb.append(",");
        if (gsmBer != 99)
            sb.append(gsmBer);
        sb.append(",");
        // While basePositionKnown is set, the base station position is written in degrees; otherwise the raw
        // integers are written. Integer.MAX_VALUE marks the value as unavailable.
        if (basePositionKnown) {
            if (cdmaLatitude != Integer.MAX_VALUE)
                sb.append(csvLatFormat.format(baseLatitude));
            sb.append(",");
            if (cdmaLongitude != Integer.MAX_VALUE)
                sb.append(csvLatFormat.format(baseLongitude));
        } else {
            if (cdmaLatitude != Integer.MAX_VALUE)
                sb.append(cdmaLatitude);
            sb.append(",");
            if (cdmaLongitude != Integer.MAX_VALUE)
                sb.append(cdmaLongitude);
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
        if (lteCellId > 0L && lteCellId != Integer.MAX_VALUE)
            sb.append(lteCellId);
        sb.append(",");
        if (ltePci > 0 && ltePci != Integer.MAX_VALUE)
            sb.append(ltePci);
        sb.append(",");
        if (lteSeen) {
            sb.append(lteRssi);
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
        sb.append(dataStateName(dataState));
        sb.append(",");
        sb.append(locationAge);
        sb.append(",");
        if (networkLocationType != null)
            sb.append(networkLocationType);
        else
            sb.append(locationProvider);
        sb.append(",");
        sb.append(csvLatFormat.format(latitude));
        sb.append(",");
        sb.append(csvLonFormat.format(longitude));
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
        if (azimuth >= 0.0f) {
            if (isWholeNumber(azimuth))
                sb.append((int) azimuth);
            else
                sb.append(azimuth);
        }
        sb.append(",");
        if (usedSatelliteCount > 0)
            sb.append(usedSatelliteCount);
        sb.append(",");
        if (lastSatelliteCount > 0)
            sb.append(lastSatelliteCount);
        sb.append(",");
        // A site counts as absent if either coordinate is exactly 0.
        if (cellLatitude != 0.0 && cellLongitude != 0.0) {
            sb.append(csvLatFormat.format(cellLatitude));
            sb.append(",");
            sb.append(csvLonFormat.format(cellLongitude));
            sb.append(",");
            sb.append(cdmaGsmAccuracy);
            sb.append(",");
        } else {
            // Three commas stand for the three empty site fields, which otherwise each end with a
            // comma.
            sb.append(",,,");
        }
        if (lteLatitude != 0.0 && lteLongitude != 0.0) {
            sb.append(csvLatFormat.format(lteLatitude));
            sb.append(",");
            sb.append(csvLonFormat.format(lteLongitude));
            sb.append(",");
            sb.append(lteAccuracy);
            sb.append(",");
        } else {
            sb.append(",,,");
        }
        // gsmBsic is not part of this test. When the other four values are 0, all five
        // fields stay empty.
        if (gsmArfcn == 0 && uarfcn == 0 && earfcn == 0 && nrarfcn == 0) {
            sb.append(",,,,,");
        } else {
            if (gsmArfcn >= 0)
                sb.append(gsmArfcn);
            sb.append(",");
            if (gsmBsic >= 0)
                sb.append(gsmBsic);
            sb.append(",");
            if (uarfcn >= 0)
                sb.append(uarfcn);
            sb.append(",");
            if (earfcn >= 0)
                sb.append(earfcn);
            sb.append(",");
            if (nrarfcn >= 0)
                sb.append(nrarfcn);
            sb.append(",");
        }
        if (lteTimingAdvance >= 0)
            sb.append(lteTimingAdvance);
        sb.append(",");
        if (gsmTimingAdvance >= 0)
            sb.append(gsmTimingAdvance);
        // The row ends with a comma before the newline. cellRowCount is not advanced here.
        return sb.append(",").append("\n").toString();
    }

    private static boolean writeStorageGranted = false;

    private Method firstHiddenMethod;
    private Method secondHiddenMethod;

    long eventTime;
    public int currentMode;
    private int networkType;

    private int gpsLineCount;

    /**
     * GnssStatus.Callback exists only from API 24, so this must only be called on API 24 or later.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private void createGnssCallback() {
        gnssStatusCallback = new GnssStatus.Callback() {

            String message;

            final String eventName = "onGnssStatusChanged";
            final String callbackTag = "(Callback)";
            final String emptyText = "";
            // consecutive updates without any satellite used in a fix
            int quietTicks = 0;

            @Override
            @TargetApi(Build.VERSION_CODES.N)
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
                // zero-used report sets usedSatelliteCount to 0. A single dropout leaves the last used
                // count in place.
                if (usedSatellites > 0 || quietTicks > 2) {
                    usedSatelliteCount = usedSatellites;
                    quietTicks = 0;
                } else {
                    ++quietTicks;
                }

                // The status line is redrawn only when the observed count or the accepted used
                // count differs from the last drawn pair. The pair is recorded after the redraw.
                if (lastSatelliteCount != drawnSatelliteCount || usedSatelliteCount != drawnUsedSatelliteCount) {
                    updateAccuracyLine(false);

                    drawnSatelliteCount = lastSatelliteCount;
                    drawnUsedSatelliteCount = usedSatelliteCount;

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
                lastSatelliteCount = usedSatelliteCount = 0;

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
                lastSatelliteCount = usedSatelliteCount = 0;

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

    @TargetApi(Build.VERSION_CODES.M)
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
            String statusLine = keptStatusText + " RTT ScanResults null";
            Log.e("analyzeWiFiScanResults","txtMessage13 "+statusLine);
            statusText.setText(statusLine);
            return;
        }
        apCount = scanResults.size();
        Log.w("analyzeWiFiScanResults", "ScanResults " + apCount + " WiFi APs "+(afterScan?"(after) ":"(before) "));
        if (apCount == 0) {
            String statusLine = keptStatusText + " RTT no WiFi APs found";
            Log.e("analyzeWiFiScanResults","txtMessage13 "+statusLine);
            statusText.setText(statusLine);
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
            sb.append(vendorLookupCount);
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
            sb.append(" sampling: " + scanIntervalSeconds + " sec");

            if (result.is80211mcResponder()) {
                Log.e("analyzeWiFiScanResults", vendorLookupCount + " " + result);
            } else {
                Log.v("analyzeWiFiScanResults", vendorLookupCount + " " + result);
            }

            // Scan lines go to the cell file only once bootstrapped is set.
            if (bootstrapped) {
                CellTracker.this.writeCellString("// analyzeWiFiScanResults " + sb.toString() + "\n");
            }

            try {
                Log.e("analyzeWiFiScanResults", sb.toString());
            } catch (Exception ex) {
                Log.e("analyzeWiFiScanResults", "ScanResult exception " + result, ex);
            }
            sb.setLength(0);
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
        setStatusText(line, false);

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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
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
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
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
            // sectorMask records which bits the sector was taken from.
            sectorMask = 0xF00;
        } else if (isUsCellular) {
            // us cellular uses last four bit? (not sure)
            sectorMask = 0xF;
            amendedId = networkId & 0xF;
        } else {
            sectorMask = 0;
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
        // A timestamp of 0 matches the initial lastDateTimestamp and yields an empty string.
        if (timestamp == lastDateTimestamp) {
            return formattedDate;
        }
        // After the first nonzero timestamp, later timestamps are still tracked but always yield
        // an empty string.
        if (lastDateTimestamp != 0) {
            lastDateTimestamp = timestamp;
            return formattedDate;
        }
        lastDateTimestamp = timestamp;
        formattedDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(timestamp);
        return formattedDate;
    }


    private void setupGpsFile(@SuppressWarnings("SameParameterValue") String prefix) {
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
        // The line count restarts with each newly opened file.
        gpsLineCount = 0;
    }

    private String getVersionString() {
        final String version = "Version 21.04.14 (210414) ";
        final String buildType = " (release)";
        final String dbg = debugLogging ? " (DBG)" : "";
        return version + buildType + dbg;
    }

    // guess the sector digit from the low bits of a GSM/UMTS cell id
    private int guessGsmSectorDigit(int cid) {


        if (cid == 0) {
            return 0;
        }
        int lcid;
        // Negative ids yield 0 and clear sectorMask.
        if (cid < 0) {
            sectorMask = 0;
            lcid = 0;
        } else if (cid < 65535) { /* GSM (not UMTS) cell ID */
            // 2G ids below 65535 use the last decimal digit. For example, cid 4012 gives 2.
            lcid = ((cid % 10) % 15);  // GSM 2G
            sectorMask = 0;
        } else if (cid < 16777215) {
            lcid = cid & 0xF;
            sectorMask = 15;
        } else {
            lcid = cid & 0xFF;
            sectorMask = 255;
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
        return latFormat.format(latitude) + " " + lonFormat.format(longitude);
    }

    private void resumeLogging() {
        // Nothing is opened or written until writeStorageGranted is set.
        if (!writeStorageGranted) {
            return;
        }

        if (cellWriteEnabled) {
            if (logStream == null) {
                setupCellFile("cell");
            }
        }

        if (gpsWriteEnabled) {
            if (gpsFileStream == null) {
                setupGpsFile("gps");
            }
        }

        // The resume row is written only after the cell file setup above, and only if a stream
        // exists.
        if (cellWriteEnabled) {
            if (logStream != null) {
                writeCellRow(CellEvent.RESUME);
            }
        }
    }

    // binary search over the first size entries of a sorted array
    private int searchArray(int searchValue, int[] a, int size) {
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

        int pciSector;

        if (mcc == 311 && mnc == 580) {
            /* US Cellular */
            pciSector = (pci % 3) + 1;
        } else if (mcc == 310 && mnc == 260) {
            /* T-Mobile */
            pciSector = 3 - (pci % 3);
        } else {
            pciSector = (pci % 3) + 1;  // not sure this is correct for all carriers
        }

        int ciSector;
        int cellByte = (int) (cid & 255);
        // Low-byte ids 1 to 9 cycle through sectors 1 to 3, so cellByte 5 gives 2 and cellByte 9 gives
        // 3. cellByte 0 gives ((-1) % 3) + 1 = 0.
        if (cellByte <= 9) {
            ciSector = ((cellByte - 1) % 3) + 1;
        } else {
            ciSector = cellByte & 0x7; // un-verified
        }
        String txt = "sector from CI: " + ciSector + " (" + cid + ") sector from PCI: " + pciSector + " (" + pci + ")";
        if (pciSector != ciSector) {
            Log.e("guessSectorDigit_LTE", txt);
        } else {
            Log.i("guessSectorDigit_LTE", txt);
        }

        // US Cellular
        if (mcc == 311 && mnc == 580) {
            return pciSector;
        }

        // T-Mobile
        if (mcc == 310 && mnc == 260) {
          return pciSector;
        }

        //  results agree
        if (pciSector == ciSector) {
            return pciSector;
        }

        // For other operators a sector is returned only when both derivations agree.
        return 0;
    }

    private String formatCoordsAlt(double latitude, double longitude) {
        return csvLatFormat.format(latitude) + " " + csvLonFormat.format(longitude);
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && wifiRttManager == null) {
            wifiRttManager = getSystemService(WifiRttManager.class);
        }
    }

    private String lookupOperatorName(String simOperator) {
        String name = "unknown (" + simOperator + ")";
        // simOperator must not be null, because a switch on a null String throws
        // NullPointerException. Unlisted codes return "unknown (code)".
        switch (simOperator) {

            case "310410":
            case "313100":
                name = "AT&T";
                if ("313100".equals(simOperator)) {
                    name += " / FirstNet";
                }
                break;

            case "310260":
                name = "T-Mobile";
                break;

            case "311480":
            case "312770":
                name = "Verizon";
                break;

            case "310120":
            case "311490":
            case "311882":
            case "311940":
            case "312530":
                name = "Sprint";
                break;

            case "311220":
            case "311580":
                name = "US Cellular";
                break;

            case "311710":
                name = "Northeast Wireless";
                break;

            case "312710":
                name = "Great North Woods";
                break;

            default:
                break;
        }

        return name;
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
    /**
     * Indexed by side + 1, with side in -1..1.
     */
    private static final String[] SIDE_LABELS = {"R", " ", "L"};
    private static boolean soundEnabled = false;
    private static boolean nrNetworkFlag = false;
    private int mBatteryPlugged;
    private int mBatteryLevel;
    private float mBatteryVoltage;
    private float mBatteryTemperature;
    private int baseDirection;
    private boolean cdmaPositionValid;
    private boolean cdmaPositionMapped;
    private TextView line1View;
    private TextView ipStatusView;
    private TextView line10View;
    private TextView line11View;
    private TextView line12View;
    private boolean showDecodedCellId;
    private int cdmaBaseValue;
    private int signalLevel;
    private long fileTimestamp;
    private int line1Spin;
    private int line10Spin;
    private int line11Spin;
    private int line12Spin;
    private int screenWidth;
    private int screenHeight;
    private int mapWidth;
    private int mapHeight;
    private String voiceLineText;
    private String line11Text;
    private Method reflectionMethod;
    Circle[] mapOverlays;
    int overlayCount;
    long lastTime;
    int lastCount;
    boolean firstUpdate;

    private void initializeTextViews() {
        if (debugLogging) {
            Log.d("initializetxt", "in [initializetxt()]...");
        }
        // This must run after the layout is set, or findViewById returns null and the colour calls
        // below throw.
        line1View = findViewById(R.id.txt_message_1);
        line2View = findViewById(R.id.txt_message_2);
        line3View = findViewById(R.id.txt_message_3);
        line4View = findViewById(R.id.txt_message_4);
        line5View = findViewById(R.id.txt_message_5);
        line6View = findViewById(R.id.txt_message_6);
        cdmaGsmStatusView = findViewById(R.id.txt_message_7);
        line8View = findViewById(R.id.txt_message_8);
        ipStatusView = findViewById(R.id.txt_message_9);
        line10View = findViewById(R.id.txt_message_10);
        line11View = findViewById(R.id.txt_message_11);
        line12View = findViewById(R.id.txt_message_12);
        statusText = findViewById(R.id.txt_message_13);
        line1View.setTextColor(Color.WHITE);
        line2View.setTextColor(Color.WHITE);
        line3View.setTextColor(Color.WHITE);
        line4View.setTextColor(Color.WHITE);
        line5View.setTextColor(Color.WHITE);
        line6View.setTextColor(Color.WHITE);
        cdmaGsmStatusView.setTextColor(Color.WHITE);
        line8View.setTextColor(Color.WHITE);
        ipStatusView.setTextColor(Color.WHITE);
        line10View.setTextColor(Color.WHITE);
        line11View.setTextColor(Color.WHITE);
        line12View.setTextColor(Color.WHITE);
        statusText.setTextColor(Color.WHITE);
    }

    private String formatCurrentTimestamp() {
        // Also stores the moment in fileTimestamp, so the stored value always matches the returned
        // text.
        return formatFileTimestamp(fileTimestamp = System.currentTimeMillis());
    }

    private void showCdmaBaseOnMap(boolean known, int direction, String id) {
        if (known) {
            // A null ID is logged but still passed on, so the marker is drawn anyway.
            if (id == null) {
                Log.e("showCdmaBaseOnMap", "null ID ");
            }
            showCdmaGsmBaseMarker(baseLatitude, baseLongitude, id, direction);
        } else {
            clearCdmaGsmBaseMarker();
        }
    }

    private boolean checkGooglePlayServices() {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int status = availability.isGooglePlayServicesAvailable(getBaseContext());
        // Status 0 means available. A dialog is offered only for user-resolvable errors, and its
        // result returns under request code 9000. False is returned either way.
        if (status != 0) {
            Log.e("checkGooglePlayServices", "status " + status + " (expecting 0)");
            Log.e("checkGooglePlayServices", availability.getErrorString(status));
            if (availability.isUserResolvableError(status)) {
                Dialog dialog = availability.getErrorDialog(this, status, 9000);
                if (dialog != null) {
                    dialog.show();
                }
            }
            return false;
        }
        return true;
    }

    private boolean is2G(int type) {
        if (isZero(type) && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return type == TelephonyManager.NETWORK_TYPE_GPRS || type == TelephonyManager.NETWORK_TYPE_EDGE || type == TelephonyManager.NETWORK_TYPE_CDMA || type == TelephonyManager.NETWORK_TYPE_1xRTT
                || type == TelephonyManager.NETWORK_TYPE_IDEN || type == TelephonyManager.NETWORK_TYPE_GSM;
    }

    private String formatFileTimestamp(long time) {
        // A new formatter on each call, because a shared SimpleDateFormat instance is not
        // thread-safe.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Long.valueOf(time));
    }

    private void showCdmaGsmOnMap(boolean known, int direction, String id, long cid) {
        if (debugLogging) {
            Log.v("showCdmaGsmMmap", "known: " + known + " direction: " + direction + " ID: " + id + " CID: " + cid);
        }
        if (known) {
            showCdmaGsmLookupCircle(cellLatitude, cellLongitude, id, direction, cdmaGsmAccuracy);
            // Zero coordinates are logged only after the circle is drawn and do not prevent
            // drawing.
            if (cellLatitude == 0.0 || cellLongitude == 0.0) {
                Log.e("showCdmaGsmMmap", cellLatitude + " " + cellLongitude);
            }
        } else {
            clearCdmaGsmLookupCircle();
        }
    }

    private void closeCellFile() {
        // A second call returns at once because the stream is dropped after every close attempt.
        if (logStream == null) {
            return;
        }
        String path = cellDir + File.separator + cellFileName;
        try {
            // The stream is nulled whether or not close succeeds, but the media scan runs only
            // after a clean close.
            logStream.close();
            if (debugLogging) {
                Log.d("closeCellFile", "Closed: " + path + " with " + cellRowCount + " rows");
            }
        } catch (IOException e) {
            Log.e("closeCellFile", "Cell data file close failed", e);
            logStream = null;
            return;
        }
        logStream = null;
        scanMediaFile(cellFile);
    }

    private boolean is3G(int type) {
        if (isZero(type) && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return true;
            default:
                return false;
        }
    }

    private String formatLogTime(long time) {
        // Repeated calls with the same millisecond return an empty string, so one time prints once
        // across consecutive entries. Only a new time updates lastFormattedTime.
        if (time == lastFormattedTime) {
            return "";
        }
        lastFormattedTime = time;
        return new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Long.valueOf(time));
    }

    private void showGsmBaseOnMap(boolean known, int direction, String id) {
        if (known) {
            // A null ID is logged but still passed on, so the marker is drawn anyway.
            if (id == null) {
                Log.e("showGsmBaseOnMap", "null ID ");
            }
            showCdmaGsmBaseMarker(baseLatitude, baseLongitude, id, direction);
        } else {
            clearCdmaGsmBaseMarker();
        }
    }

    private void closeCrashFile() {
        // Same close pattern as closeCellFile: the stream is always dropped, and the scan runs
        // only on success.
        if (crashLogStream == null) {
            return;
        }
        String path = crashDir + File.separator + crashFileName;
        try {
            crashLogStream.close();
            if (debugLogging) {
                Log.d("closeCrashFile", "Closed: " + path);
            }
        } catch (IOException e) {
            Log.e("closeCrashFile", "Crash data file close failed", e);
            crashLogStream = null;
            return;
        }
        crashLogStream = null;
        scanMediaFile(logFile);
    }

    private boolean is4G(int type) {
        if (isZero(type) && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return type == TelephonyManager.NETWORK_TYPE_LTE || type == TelephonyManager.NETWORK_TYPE_IWLAN || type == 19;
    }

    private void updateVoiceText(boolean rebuild) {
        if (displayPaused) {
            return;
        }
        StringBuilder builder = new StringBuilder(64);
        // When rebuild is false the previous voiceLineText is reused and only the suffix changes.
        if (rebuild) {
            long cellId;
            // cellType picks the format: no radio, GSM, CDMA or SIP. Any other value is printed
            // from phoneType.
            if (cellType != TelephonyManager.PHONE_TYPE_NONE) {
                if (cellType != TelephonyManager.PHONE_TYPE_GSM) {
                    if (cellType != TelephonyManager.PHONE_TYPE_CDMA) {
                        if (cellType != TelephonyManager.PHONE_TYPE_SIP) {
                            builder.append("PhoneType ");
                            builder.append(phoneType);
                        } else {
                            builder.append("SIP  ");
                        }
                        cellId = -1L;
                    } else if (cdmaSystemId > 0 && cdmaNetworkId > 0 && cdmaBaseId > 0) {
                        builder.append("CDMA ");
                        builder.append(cdmaSystemId);
                        builder.append(":");
                        builder.append(cdmaNetworkId);
                        builder.append(":");
                        builder.append(cdmaBaseId);
                        // Pads BIDs of three digits or fewer so the hex suffix lines up.
                        if (cdmaBaseId < 1000) {
                            builder.append(" ");
                        }
                        cellId = cdmaBaseId;
                    } else if (lteTac > 0 && lteCellId > 0L) {
                        builder.append("VoLTE ");
                        if (cellMcc > 0 && cellMnc > 0) {
                            builder.append(cellMcc);
                            builder.append(":");
                            builder.append(cellMnc);
                            builder.append(" ");
                        }
                        builder.append(lteTac);
                        builder.append(":");
                        builder.append(lteCellId);
                        cellId = lteCellId;
                        // Integer.MAX_VALUE marks an unavailable value here and for PSC, RSSNR,
                        // CQI and LTE signal strength. Such values, and negatives, are left out of
                        // the text.
                        if (ltePci >= 0 && ltePci != Integer.MAX_VALUE) {
                            builder.append(":");
                            builder.append(ltePci);
                        }
                    } else {
                        builder.append("No voice connection (CDMA)");
                        cellId = -1L;
                    }
                } else if (gsmLac > 0 || gsmCid > 0) {
                    builder.append("GSM  ");
                    if (cellMcc > 0 && cellMnc > 0) {
                        builder.append(cellMcc);
                        builder.append(":");
                        builder.append(cellMnc);
                        builder.append(" ");
                    }
                    builder.append(gsmLac);
                    builder.append(":");
                    builder.append(gsmCid);
                    cellId = gsmCid;
                    if (gsmPsc >= 0 && gsmPsc != Integer.MAX_VALUE) {
                        builder.append(":");
                        builder.append(gsmPsc);
                    }
                } else if (lteTac > 0 || lteCellId > 0L) {
                    builder.append("VoLTE ");
                    if (cellMcc > 0 && cellMnc > 0) {
                        builder.append(cellMcc);
                        builder.append(":");
                        builder.append(cellMnc);
                        builder.append(" ");
                    }
                    builder.append(lteTac);
                    builder.append(":");
                    builder.append(lteCellId);
                    cellId = lteCellId;
                    if (ltePci >= 0 && ltePci != Integer.MAX_VALUE) {
                        builder.append(":");
                        builder.append(ltePci);
                    }
                } else {
                    builder.append("No voice connection (GSM)");
                    Log.e(TAG, "No voice connection (GSM)  LAC " + gsmLac + " CID " + gsmCid + " TAC " + lteTac + " CI " + lteCellId);
                    cellId = -1L;
                }
            } else {
                builder.append("No voice connection - no radio?");
                cellId = -1L;
            }
            // A cellId of -1 means no cell and drops the hex, sector and side suffix.
            if (cellId != -1L) {
                String hex = Long.toHexString(cellId).toUpperCase(Locale.US);
                // Short hex gets only one extra zero: 0xABC prints as 0x0ABC, but 0x5 prints as
                // 0x05.
                String hexText = hex.length() < 4 ? "0x0" + hex : "0x" + hex;
                builder.append(" (");
                builder.append(hexText);
                builder.append(") ");
                // Out-of-range sector or side values print blanks of the same width, so later
                // columns stay aligned.
                if (sectorDigit >= 0 && sectorDigit <= 3) {
                    builder.append(SECTOR_LABELS[sectorDigit]);
                } else {
                    builder.append("  ");
                }
                builder.append(" ");
                if (sectorStep >= -1 && sectorStep <= 1) {
                    // Side values -1, 0 and 1 map to R, blank and L.
                    builder.append(SIDE_LABELS[sectorStep + 1]);
                } else {
                    builder.append(" ");
                }
            }
            voiceLineText = builder.toString();
        } else {
            builder.append(voiceLineText);
        }
        // Masking with & 3 keeps the index in 0..3 even after the int counter wraps negative. The
        // row count and spinner are appended on every call, whether the text is cached or rebuilt.
        String text = builder.append(" (").append(cellRowCount).append(")").append(SPINNER_FRAMES[line1Spin++ & 3]).toString();
        line1View.setText(text);
    }

    private void closeGpsFile() {
        // Same close pattern as closeCellFile: the stream is always dropped, and the scan runs
        // only on success.
        if (gpsFileStream == null) {
            return;
        }
        String path = gpsDir + File.separator + gpsFileName;
        try {
            gpsFileStream.close();
            if (debugLogging) {
                Log.d("closeGpsFile", "Closed: " + path + " with " + gpsRowCount + " rows");
            }
        } catch (IOException e) {
            Log.e("closeGpsFile", "GPS file close failed", e);
            gpsFileStream = null;
            return;
        }
        gpsFileStream = null;
        scanMediaFile(gpsFile);
    }

    @TargetApi(Build.VERSION_CODES.Q)
    private boolean is5G(int type) {
        if (isZero(type) && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return nrNetworkFlag;
        }
        return nrNetworkFlag;
    }

    private void showMessage(CharSequence text, int duration, int tone) {
        setScreenBrightness(1);
        // Tones from toneFor of -1 or 0 are skipped here.
        if (soundEnabled && tone > 0) {
            playTone(tone, 500);
        }
        Toast.makeText(this, text, duration).show();
    }

    private void updateBatteryText() {
        if (displayPaused) {
            return;
        }
        StringBuilder builder = new StringBuilder(64);
        // Mains, USB and wireless are labelled, and 0 is battery. Any other value prints ???.
        if (mBatteryPlugged != 0) {
            if (mBatteryPlugged != BatteryManager.BATTERY_PLUGGED_AC) {
                if (mBatteryPlugged != BatteryManager.BATTERY_PLUGGED_USB) {
                    if (mBatteryPlugged != BatteryManager.BATTERY_PLUGGED_WIRELESS) {
                        builder.append("??? ");
                    } else {
                        builder.append("WiF ");
                    }
                } else {
                    builder.append("USB ");
                }
            } else {
                builder.append("PWR ");
            }
        } else {
            builder.append("BAT ");
        }
        builder.append(mBatteryLevel);
        builder.append("% ");
        builder.append(mBatteryVoltage);
        builder.append(" V ");
        // Whole temperatures are printed without a decimal part.
        if (isWholeNumber(mBatteryTemperature)) {
            builder.append((int) mBatteryTemperature);
        } else {
            builder.append(mBatteryTemperature);
        }
        builder.append(" C ");
        // The SIM operator is shown only once a TelephonyManager exists.
        if (telephonyManager != null) {
            builder.append(" (SIM: ");
            builder.append(getSimOperatorName());
            builder.append(")");
        }
        String text = builder.append(SPINNER_FRAMES[line10Spin++ & 3]).toString();
        line10View.setText(text);
        if (debugLogging) {
            Log.d("Line 10", text);
        }
    }

    private boolean updateLocation(int latitude, int longitude) {
        // All outputs are reset before any check, so every false return leaves the position
        // invalid at 0,0. This method only ever clears cdmaPositionMapped.
        cdmaPositionValid = false;
        cdmaPositionMapped = false;
        baseLongitude = 0.0;
        baseLatitude = 0.0;
        // Both coordinates at Integer.MAX_VALUE, or both at zero, mean no position. If only one of
        // them is a sentinel, the pair still goes on to the range check.
        if (latitude == Integer.MAX_VALUE && longitude == Integer.MAX_VALUE) {
            return false;
        }
        if (latitude == 0 && longitude == 0) {
            return false;
        }
        // Accept only values within +-90 degrees latitude and +-180 degrees longitude
        if (latitude >= -1296000 && latitude <= 1296000 && longitude >= -2592000 && longitude <= 2592000) {
            baseLatitude = toDegrees(latitude);
            baseLongitude = toDegrees(longitude);
            cdmaPositionValid = true;
            return true;
        }
        return false;
    }

    private static boolean isAirplaneModeOn(Context context) {
        // A missing setting reads as 0, meaning airplane mode is off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    private void scheduleCellUpdate(String caller, int delaySeconds) {
        // While handlerScheduled is true every call is ignored. This method sets the flag but never
        // clears it, so nothing more can be queued until something else resets it.
        if (!handlerScheduled) {
            // From API 29 the delay argument is ignored, a fixed 10 s is used, and earlier posts
            // are not removed first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (CellTracker.debugLogging) {
                    Log.w(caller, "Calling updateCellInfo from " + caller);
                }
                if (keepScreenOn) {
                    writeCellString("// makeUpdateCalls from " + caller + "\n");
                }
                handler.postDelayed(cellInfoRetryTask, 10000L);
            } else {
                // A zero delay means choose by speed: above 2.0 gives 10 s, otherwise 30 s.
                if (delaySeconds == 0) {
                    if (speed > 2.0F) {
                        delaySeconds = 10;
                    } else {
                        delaySeconds = 30;
                    }
                }
                // Removing before posting leaves at most one pending cell-info task.
                handler.removeCallbacks(cellInfoTask);
                handler.postDelayed(cellInfoTask, delaySeconds * 1000);
                if (CellTracker.debugLogging) {
                    Log.i(caller, "Posting call to GetAllCellInfosTask from " + caller + " " + delaySeconds + " sec");
                }
            }
            handlerScheduled = true;
        }
    }

    private void updateCellText() {
        if (displayPaused) {
            return;
        }
        StringBuilder builder = new StringBuilder(64);
        // The full LTE line needs positive TAC and CI and an available signal strength. Otherwise
        // it shows the network class and the LTE MCC:MNC, falling back to the SIM's when either
        // LTE value is not positive.
        if (lteTac > 0 && lteCellId > 0L && lteRssi != Integer.MAX_VALUE) {
            builder.append("LTE ");
            builder.append(this.cellMcc);
            builder.append(":");
            builder.append(cellMnc);
            builder.append(" ");
            builder.append(lteTac);
            builder.append(":");
            builder.append(lteCellId);
            builder.append(" (0x");
            builder.append(Long.toHexString(lteCellId).toUpperCase(Locale.US));
            builder.append(") ");
            builder.append(ltePci);
            detectCarrier(cdmaSystemId);
            if (showDecodedCellId) {
                int decoded = decodeCellIdentity(lteCellId);
                // Only positive results are shown, so the -1 rejection value and 0 are both
                // skipped.
                if (decoded > 0) {
                    builder.append(" (");
                    builder.append(decoded);
                    builder.append(")");
                }
            }
        } else {
            builder.append(decodeNetworkClass(dataNetworkType));
            builder.append("G ");
            int countryCode = this.cellMcc;
            if (countryCode > 0 && cellMnc > 0) {
                builder.append(countryCode);
                builder.append(":");
                builder.append(cellMnc);
            } else {
                builder.append(simMcc);
                builder.append(":");
                builder.append(simMnc);
                builder.append(" (SIM)");
            }
        }
        String text = builder.append(SPINNER_FRAMES[line11Spin++ & 3]).toString();
        line11View.setText(text);
        // line11Text is kept only for the combined debug log written by updateSignalText.
        if (debugLogging) {
            line11Text = text;
        }
    }

    // Reads the low hex digits of the cell identity; returns -1 unless digits 1 and 5 are zero
    private int decodeCellIdentity(long cellIdentity) {
        int[] digits = new int[6];
        // Everything above the low byte is first reduced modulo 1000 and the low byte is kept, so
        // an identity of 1234 * 256 + 5 becomes 234 * 256 + 5 before any nibble is read.
        int value = (int) (cellIdentity - ((int) (cellIdentity >>> 8) / 1000 * 1000 << 8));
        for (int i = 0; i < 6; i++) {
            digits[i] = value & 0xf;
            value >>>= 4;
        }
        // Nibbles 4, 0, 3 and 2 are packed in that order. For example, 0x04A03 gives nibbles 3, 0,
        // A, 4, 0, 0, passes the zero check and yields 0x34A, which is 842.
        if (digits[5] == 0 && digits[1] == 0) {
            return digits[4] << 12 | digits[0] << 8 | digits[3] << 4 | digits[2];
        }
        return -1;
    }

    private void updateSignalText(boolean logLines, boolean fromCellInfo) {
        if (displayPaused) {
            return;
        }
        StringBuilder builder = new StringBuilder(64);
        if (lteTac > 0 && lteCellId > 0L && lteRssi != Integer.MAX_VALUE) {
            builder.append("LTE SS ");
            // Values above -100 get a leading space so that -95 and -105 take the same width. RSRP
            // uses the same rule and RSRQ uses -10.
            if (lteRssi > -100) {
                builder.append(" ");
            }
            builder.append(lteRssi);
            if (lteRsrp > -100) {
                builder.append(" ");
            }
            builder.append(" RP ");
            builder.append(lteRsrp);
            if (lteRsrq > -10) {
                builder.append(" ");
            }
            builder.append(" RQ ");
            builder.append(lteRsrq);
            builder.append(" SN ");
            // The padding right-aligns RSSNR in three columns: 15, 5, -5 and -15 each come out
            // three characters wide.
            int rssnr = this.lteRssnr;
            if (rssnr != Integer.MAX_VALUE) {
                if (rssnr >= 10) {
                    builder.append(" ");
                } else if (rssnr >= 0) {
                    builder.append("  ");
                } else if (rssnr > -10) {
                    builder.append(" ");
                }
                builder.append(this.lteRssnr);
            } else {
                builder.append("    *");
            }
            builder.append(" CQ ");
            int cqi = this.lteCqi;
            // A negative or unavailable CQI prints as *.
            if (cqi >= 0 && cqi != Integer.MAX_VALUE) {
                builder.append(cqi);
            } else {
                builder.append("*");
            }
            // (C) marks figures taken from cell info and (S) marks figures from the
            // signal-strength path.
            if (fromCellInfo) {
                builder.append(" (C) ");
            } else {
                builder.append(" (S) ");
            }
        } else {
            if (debugLogging) {
                Log.d("Line 12",
                        "NO LTE: TAC " + lteTac + " CI " + lteCellId + " SS " + lteRssi + " RP " + lteRsrp + " RQ " + lteRsrq + " RSSNR "
                        + this.lteRssnr);
            }
            builder.append(decodeNetworkClass(dataNetworkType));
            builder.append("G ");
            builder.append(decodeNetworkType(dataNetworkType));
        }
        String text = builder.append(SPINNER_FRAMES[line12Spin++ & 3]).toString();
        line12View.setText(text);
        if (debugLogging && logLines) {
            Log.d("Line 11 & 12", line11Text + " " + text);
        }
    }

    public static boolean isIsolatedStorage() {
        // Below API 29 the answer is always false and above 30 always true. Only 29 and 30 are
        // decided from system properties read by reflection.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false;
        }
        boolean isolated = true;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            return true;
        }
        try {
            Method declaredMethod = Class.forName("android.os.SystemProperties").getDeclaredMethod("get", String.class);
            String snapshot = (String) declaredMethod.invoke(null, "sys.isolated_storage_snapshot");
            if (CellTracker.debugLogging) {
                Log.w("isIsolatedStorage", "sys.isolated_storage_snapshot \"" + snapshot + "\"");
            }
            // A null, "true" or empty snapshot counts as isolated, and any other value as not
            // isolated.
            if (snapshot != null && !snapshot.equals("true") && !snapshot.equals("")) {
                isolated = false;
            } else {
                isolated = true;
            }
            String persisted = (String) declaredMethod.invoke(null, "persist.sys.isolated_storage");
            if (CellTracker.debugLogging) {
                Log.w("isIsolatedStorage", "persist.sys.isolated_storage \"" + persisted + "\"");
            }
            // When present, the persisted property overrides the snapshot, and only the exact
            // string "true" counts as isolated.
            if (persisted != null) {
                isolated = persisted.equals("true");
            }
        } catch (Exception e) {
            Log.e("isIsolatedStorage", "android.os.SystemProperties.get " + e);
        }
        if (CellTracker.debugLogging) {
            Log.i("isIsolatedStorage", "IsolatedStorageFlag " + isolated);
        }
        return isolated;
    }

    /**
     * When keep is false the remembered keptStatusText is cleared, even though the text is still
     * displayed.
     */
    private void setStatusText(String text, boolean keep) {
        statusText.setText(text);
        if (keep) {
            keptStatusText = text;
        } else {
            keptStatusText = "";
        }
    }

    static String dataStateName(int state) {
        // Codes 0 to 3 have names. Any other code is reported with its number.
        if (state != 0) {
            if (state != 1) {
                if (state != 2) {
                    if (state != 3) {
                        return "unknown connection status (" + state + ")";
                    }
                    return "suspended";
                }
                return "connected";
            }
            return "connecting";
        }
        return "disconnected";
    }

    /**
     * Returns -1 when tones are off and 0 for unlisted combinations. showMessage plays only tones
     * above zero, so both mean silence. Phone types 2 and 0 have separate tables over the same
     * network types.
     */
    private int toneFor(int phone, int type) {
        if (!soundEnabled) {
            return -1;
        }
        if (phone == 2) {
            if (type != 6) {
                if (type != 7) {
                    if (type != 13) {
                        if (type != 14) {
                            return 0;
                        }
                        return 90;
                    }
                    return 91;
                }
                return 3;
            }
            return 6;
        }
        if (phone == 0) {
            if (type != 6) {
                if (type != 7) {
                    if (type != 13) {
                        if (type != 14) {
                            return 0;
                        }
                        return 94;
                    }
                    return 86;
                }
                return 1;
            }
            return 4;
        }
        return 0;
    }

    // "spinner" animation to show the app is running
    private static final String[] spinnerFrames = { " |", " /", " -", " \\" };
    private int line5SpinnerIndex;
    private String operatorShortName;
    int bandwidth;
    private Method getNetworkTypeName;
    private Method getDataNetworkType;
    private int lastGsmLookupLac;
    private String currentIpLabel;

    // method to update voice status line
    private void updateVoiceLine(boolean isStatusPending)
    {
        // While paused, the line keeps its last text and its spinner does not advance.
        if (displayPaused) return;

        StringBuilder s = new StringBuilder(64);

        switch (cellType)
        {
            case TelephonyManager.PHONE_TYPE_NONE:
                s.append("No voice connection - no radio?");
                break;
            case TelephonyManager.PHONE_TYPE_GSM:
                // Signal details appear when both LAC and CID are positive, or on any
                // status-pending call. Otherwise a positive LTE TAC and cell id is reported as
                // VoLTE. With neither, only the spinner shows.
                if (gsmLac > 0 && gsmCid > 0 || isStatusPending)
                {
                    s.append("GSM  ");
                    // 99 marks an unknown signal strength / bit error rate
                    if (gsmSignalStrength == 99
                            && (gsmBer == 99
                                    || gsmBer == 0))
                    {
                        s.append("N/A");
                    } else
                    {
                        s.append("dBm ");
                        s.append(signalDbm(gsmSignalStrength));
                        s.append(" BER ");
                        s.append(gsmBer);
                    }
                } else if (lteTac > 0 && lteCellId > 0)
                {
                    s.append("VoLTE voice connection (GSM)");
                }
                break;
            case TelephonyManager.PHONE_TYPE_CDMA:
                if (cdmaSystemId > 0 && cdmaNetworkId > 0 && cdmaBaseId > 0)
                {
                    s.append("CDMA ");
                    // Integer.MAX_VALUE marks an unavailable reading. If either value is
                    // unavailable, the pair shows as N/A.
                    if (cdmaDbm == Integer.MAX_VALUE
                            || cdmaEcio == Integer.MAX_VALUE)
                    {
                        s.append("N/A");
                    } else
                    {
                        s.append("dBm ");
                        // align numbers into columns:
                        if (cdmaDbm > -100) s.append(" ");
                        s.append(cdmaDbm);
                        if (cdmaEcio > -100) s.append(" ");
                        s.append(" EcIo ");
                        // The value is stored at ten times its size. Dividing by a double gives
                        // one decimal, so -75 shows as -7.5.
                        s.append(cdmaEcio / (double) 10);
                    }
                } else if (lteTac > 0 && lteCellId > 0)
                {
                    s.append("VoLTE voice connection (CDMA)");
                }
                break;
            case TelephonyManager.PHONE_TYPE_SIP:
                s.append("SIP  ");
                break;
            default:
                s.append("PhoneType ");
                s.append(phoneType);

        }
        // spinnerFrames has four entries. Masking with 3 keeps the index in 0..3 even after the
        // counter overflows into negative values, because the two low bits of an int always lie in
        // that range. For example, a count of 5 shows frame 1, " /".
        s.append(spinnerFrames[3 & (line2SpinnerIndex++)]);
        // update display
        String text = s.toString();
        line2View.setText(text);
        if (debugLogging) line2Debug = text;
    }

    /**
     * Map connection status code to name string
     *
     * @param status status code from system API
     * @return name string
     */
    @TargetApi(Build.VERSION_CODES.P)
    static String describeConnectionStatus(int status)
    {
        switch (status)
        {
            case 0:
                return "none";
            case 1:
                return "primary serving";
            case 2:
                return "secondary serving";
            default:
                return
                        "unknown connection status (" + status + ")";
        }
    }

    // Battery alarms sound the alert tone, BATTERY_OKAY the all-clear.
    private void handleBatteryAlert() {
        playTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, 500);
    }

    private void handleBatteryOkay() {
        playTone(ToneGenerator.TONE_PROP_ACK, 500);
    }

    // Re-registers the phone and location listeners, e.g. after airplane mode changes.
    private void restartListening(boolean restart) {
        stopListeners();
        if (restart) registerListeners();
    }

    /**
     * Play an audible tone
     *
     * @param toneType tone type code
     * @param duration in milliseconds
     */
    private void playTone(int toneType, int duration)
    {
        // Without sound enabled or a tone generator, this does nothing.
        if (!soundEnabled) return;
        if (null == toneGenerator) return;
        toneGenerator.startTone(toneType, duration); // start playing the tone
    }

    // update second display, for radio and to text
    private void updateRadioLine(boolean isStatusPending)
    {
        if (displayPaused) return;

        StringBuilder s = new StringBuilder(128);

        // The first channel value that is zero or more wins, in this order: NR, LTE, GSM, WCDMA,
        // then EvDo. Changing the order changes which technology is shown when several are set.
        if (nrarfcn >= 0) // 5G NR channel
        {
            s.append("NR NRARFCN ");
            s.append(nrarfcn);
            NrBand nrband = NrBand.lookup(nrarfcn);
            if (nrband != null)
            {
                s.append(" (");
                s.append(nrband.name);
                s.append(")");
            } else
            {
                Log.e("showLine3", "Band missing for NRARFCN " + nrarfcn);
            }
            if (bandwidth != Integer.MAX_VALUE)
            {
                s.append(" ");
                // Integer division by 1000. For example, 20000 shows as 20 MHz and 1400 as 1 MHz.
                // Integer.MAX_VALUE means bandwidth is omitted.
                s.append(bandwidth / 1000);
                s.append(" MHz");
            }
            s.append(" ");
            // The status text is set only when the band lookup found a band. Otherwise the missing
            // band is just logged.
            if (null != nrband)
                setStatusText("Band NR" + (nrNetworkFlag ? " (5G) " : " ") + nrband.name + " "
                        + NrBand.downlinkFrequency(nrarfcn) + " (DL) / "
                        + NrBand.uplinkFrequency(nrarfcn) + " (UL)", true);
        } else if (earfcn >= 0) // 4G LTE channel
        {
            s.append("LTE EARFCN ");
            s.append(earfcn);
            LteBand lteband = LteBand.lookup(earfcn);
            if (lteband != null)
            {
                s.append(" (");
                s.append(lteband.name);
                s.append(")");
            } else
            {
                Log.e("showLine3", "Band missing for EARFCN " + earfcn);
            }
            if (bandwidth != Integer.MAX_VALUE)
            {
                s.append(" ");
                s.append(bandwidth / 1000);
                s.append(" MHz");
            }

            s.append(" TA ");
            if (lteTimingAdvance >= 0)
            {
                // A leading space pads single digits so TA values line up. A negative TA shows as
                // " *".
                if (lteTimingAdvance < 10) s.append(" ");
                s.append(lteTimingAdvance);
            } else
            {
                s.append(" *");
            }
            s.append(" ");
            if (null != lteband)
                setStatusText("Band LTE" + (nrNetworkFlag ? " (5G) " : " ") + lteband.name + " "
                        + LteBand.downlinkFrequency(earfcn) + " (DL) / "
                        + LteBand.uplinkFrequency(earfcn) + " (UL)", true);
        }
        else if (gsmArfcn >= 0 || gsmBsic >= 0)
        {
            s.append("GSM ARFCN ");
            s.append(gsmArfcn);
            s.append(" BSIC ");
            s.append(gsmBsic);
            s.append(" TA ");
            if (gsmTimingAdvance >= 0)
            {
                if (gsmTimingAdvance < 10) s.append(" ");
                s.append(gsmTimingAdvance);
            } else
            {
                s.append(" *");
            }
            s.append(" ");
        } else if (uarfcn >= 0)
        {
            s.append("WCDMA UARFCN ");
            s.append(uarfcn);
            s.append(" ");
        } else if (evdoDbm > -120
                && evdoDbm != Integer.MAX_VALUE)
        {
            s.append("EvDo dBm ");
            if (evdoDbm > -100) s.append(" ");
            s.append(evdoDbm);
            // An Ec/Io of -1 leaves the Ec/Io field out.
            if (evdoEcio != - 1)
            {
                s.append(" EcIo ");
                s.append(evdoEcio);
            }
            s.append(" SNR ");
            if (evdoSnr >= 0) s.append(" ");
            s.append(evdoSnr);
            s.append(" ");
        } else
        {
            s.append("EVDo N/A --- ");
        }

        String dataTypeName = decodeNetworkType(dataNetworkType);
        s.append(dataTypeName);

        // Each pair is appended high value first, then low, with no separator. For example, high 1
        // and low 23 print as "123".
        if (debugLogging)
        {
            s.append(" ");
            s.append(debugValue1High);
            s.append(debugValue1Low);
            s.append(" ");
            s.append(debugValue2High);
            s.append(debugValue2Low);
            s.append(" ");
            s.append(debugValue3High);
            s.append(debugValue3Low);
            s.append(" ");
            s.append(debugValue4High);
            s.append(debugValue4Low);
        }
        // Each line has its own spinner counter, so the four spinners advance independently.
        s.append(spinnerFrames[3 & (line3SpinnerIndex++)]);
        // update display
        String text = s.toString();
        line3View.setText(text);
        // line2Debug holds the voice line text saved by updateVoiceLine. It is logged together
        // with this line and then cleared, so the pair only appears if the voice line was updated
        // first.
        if (isStatusPending && debugLogging)
            Log.d("Line 2 & 3", (line2Debug + " " + text));
        line2Debug = "";
    }

    /**
     * Map duplex mode code to name string
     *
     * @param mode duplex mode code from system API
     * @return name string
     */
    @TargetApi(Build.VERSION_CODES.P)
    private String describeDuplexMode(int mode)
    {
        switch (mode)
        {
            case 0:
                return "unknown";
            case 1:
                return "FDD";
            case 2:
                return "TDD";
            default:
                return "unknown (" + mode + ")";
        }
    }

    /**
     * The first three characters are the MCC and the rest are the MNC. For example, "310260" gives
     * MCC 310 and MNC 260, and "3102" gives MCC 310 and MNC 2.
     */
    private void parseOperator(String operatorIn, boolean isSim)
    {
        if (null == operatorIn) return;
        int l = operatorIn.length();
        if (0 == l)
        {
            if (debugLogging)
                Log.w("parseOperator",
                        "operator " + "\"" + operatorIn + "\" string " + " (length " + l + ")");
            return;
        }
        // A value stays at -1 when the string is shorter than 3 characters (MCC) or 4 characters
        // (MNC), or when parsing fails. A bad MNC still keeps an MCC that was already parsed. Null
        // or empty input returns early and leaves the stored values unchanged.
        int mcc = - 1;
        int mnc = - 1;
        try
        {
            if (l >= 3) mcc = Integer.parseInt(operatorIn.substring(0, 3));
            if (l >= 4) mnc = Integer.parseInt(operatorIn.substring(3));
        } catch (NumberFormatException nfe)
        {
            Log.e("parseOperator", "NumberFormatException", nfe);
        } catch (StringIndexOutOfBoundsException sibe)
        {
            Log.e("parseOperator", "SubString", sibe);
        }
        if (debugLogging)
        {
            if ((0 == mcc) || (0 == mnc))
            {
                Log.w("parseOperator",
                        "MCC " + mcc + " MNC " + mnc + " (" + operatorIn + ") " + (isSim ? "SIM" : "NET"));
            } else
                Log.v("parseOperator",
                        "MCC " + mcc + " MNC " + mnc + " (" + operatorIn + ") " + (isSim ? "SIM" : "NET"));
        }
        if (isSim)
        {
            simMcc = mcc;
            simMnc = mnc;
        } else
        {
            networkMcc = mcc;
            networkMnc = mnc;
        }
    }

    // method to update third display, for Operator name and GPS location
    private void updateLocationLine(boolean isStatusPending)
    {
        if (displayPaused) return;

        StringBuilder loc = new StringBuilder(64);
        // The long name is preferred. The short name is used only when the long name is null.
        loc.append(networkOperatorName != null
                ? networkOperatorName.toUpperCase(Locale.US)
                : operatorShortName.toUpperCase(Locale.US));
        // With distance enabled, two spaces come before the latitude instead of one.
        if (distanceEnabled)
        {
            loc.append(" ");
        }
        loc.append(" ");
        loc.append(latFormat.format(latitude));
        loc.append(" ");
        loc.append(lonFormat.format(longitude));
        // Altitude is shown only with distance enabled and a value of zero or more, rounded to a
        // whole number.
        if (distanceEnabled && altitude >= 0)
        {
            loc.append(" alt ");
            loc.append(Math.round(altitude));
        }

        loc.append(spinnerFrames[3 & (line4SpinnerIndex++)]);

        // update display
        String text = loc.toString();
        line4View.setText(text);
        if (isStatusPending && debugLogging) line4Debug = text;
    }

    /**
     * httpUrl2 is tried only if httpUrl1 produced no text. currentIp is reset first, so if both
     * fail it stays null and no UI update is posted. This method blocks on network I/O, and its
     * result reaches the UI only through handler.post.
     */
    private void fetchCurrentIp(final String httpUrl1, String httpUrl2)
    {
        currentIp = null;
        // This tags sockets opened on this thread so their traffic is counted under tag 4 in
        // network statistics.
        TrafficStats.setThreadStatsTag(4);
        for (int count = 0; count < 2; count++)
        {
            String httpUrl = count == 0 ? httpUrl1 : httpUrl2;
            try
            {
                HttpURLConnection connection = (HttpURLConnection)
                        new URL(httpUrl).openConnection();
                try
                {
                    connection.setConnectTimeout(10000);
                    try (InputStream responseStream = connection.getInputStream();
                         BufferedInputStream dataStream = new BufferedInputStream(responseStream))
                    {
                        // A single read of at most 32 bytes is taken, so longer or split responses
                        // keep only what the first read returned. One trailing newline (byte 10)
                        // is dropped.
                        byte[] bytes = new byte[32];
                        int len = dataStream.read(bytes);
                        if (bytes[len - 1] == 10) len--;
                        currentIp = new String(bytes, 0, len); // skip trailing newline
                        if (debugLogging)
                            Log.v("getCurrentIP", "returns (" + httpUrl + ") " + currentIp
                                    + " (" + len + " bytes)");
                    } catch (Exception e)
                    {
                        Log.e("getCurrentIP", "HTTP read (" + httpUrl + ") " + e);
                    }
                } finally
                {
                    // disconnect runs whether or not reading succeeded.
                    connection.disconnect();
                }
            } catch (Exception e)
            {
                Log.e("getCurrentIP", "HTTP URL (" + httpUrl + ") " + e);
            }
            if (null != currentIp)
            {
                // post request in main thread
                handler.post(this::updateIpStatus);
                break; // leave the for loop
            }
        }
    }

    private void updateAccuracyLine(boolean isStatusPending)
    {
        StringBuilder s = new StringBuilder(64);

        // The pause check comes after the builder is created, but nothing is shown or cached while
        // paused.
        if (displayPaused) return;

        // Fresh accuracy, speed and azimuth text is built only on status-pending calls. Other
        // calls reuse the cached text, so these fields change only on status-pending calls. Before
        // the first such call the cache is null, which StringBuilder appends as "null".
        if (isStatusPending)
        {
            int i = (int) accuracy;
            s.append("acc ");
            // Pads to three columns, so 5 becomes "  5" and 42 becomes " 42". The int cast
            // truncates, so 7.9 shows as 7.
            if (i < 10) s.append("  ");
            else if (i < 100) s.append(" ");
            s.append(i);
            if (distanceEnabled)
            {
                s.append(" vel ");
                s.append(distanceFormat.format(speed));

                i = (int) azimuth;
                s.append(" azi ");
                if (i < 10) s.append("  ");
                else if (i < 100) s.append(" ");
                s.append(i);
            }
            s.append(" ");
            accuracyLineCache = s.toString();
        } else
        {
            s.append(accuracyLineCache);
        }

        // The counts appear only when at least one of them is positive.
        if (lastSatelliteCount > 0 || usedSatelliteCount > 0)
        {
            s.append("Sat ");
            s.append(usedSatelliteCount);
            s.append("/");
            s.append(lastSatelliteCount);
        }
        s.append(spinnerFrames[3 & (line5SpinnerIndex++)]);

        // update display
        String text = s.toString();
        line5View.setText(text);

        if (isStatusPending && debugLogging)
        {
            // The range delta goes only into the log text, not the displayed line.
            text += " (dR " + (int) deltaRangeMeters + ")";
            Log.d("Line 4 & 5", line4Debug + (" " + text));
        }
        line4Debug = "";
    }

    /**
     * Network type readable string
     *
     * @param networkType network type code from TelephonyManager
     * @return String
     */
    private String decodeNetworkType(int networkType)
    {
        // The reflected name is preferred, with prefixes trimmed: "CDMA - " is dropped, "EvDo rev.
        // A" becomes "EvDo A", and any "UNKNOWN..." becomes "Unknown (code)". If invoke returns
        // null, null is returned. Only an invocation exception falls through to networkTypeName.
        if (getNetworkTypeName != null)
        {
            try
            {
                String s = (String) getNetworkTypeName.invoke(telephonyManager, networkType);
                //noinspection SpellCheckingInspection
                if (null != s && s.startsWith("CDMA - ")) s = s.substring(7);
                //noinspection SpellCheckingInspection
                if (null != s && s.startsWith("EvDo rev. ")) s = "EvDo " + s.substring(10);
                if (null != s && s.startsWith("UNKNOWN")) s = "Unknown (" + networkType + ")";
                return s;
            } catch (InvocationTargetException e)
            {
                Log.e("decodeNetworkType", "InvocationTargetException", e);
            } catch (IllegalAccessException e)
            {
                Log.e("decodeNetworkType", "IllegalAccessException", e);
            }
        }
        return networkTypeName(networkType);
    }
    private static boolean mmapEnabled = true;
    private int line6SpinnerIndex;

    private static int baseStationCount = -1;
    private int lastCdmaLookupNid;
    boolean gsmMatchFound;
    int gsmLookupCount;



    /**
     * Handles one CDMA cell from a cell-info list. Only a registered cell with registeredIndex 0 updates
     * the tracked CDMA state, map and lines; other cells are only logged. index 0 is the one that
     * may trigger an MMAP request.
     */
    private void processCdmaIdentity(
            final CellIdentityCdma identity,
            final boolean isRegistered,
            final int registeredIndex,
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

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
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
            if (isRegistered && registeredIndex == 0) {
                cdmaSystemId = sid;
                cdmaNetworkId = nid;
                cdmaBaseId = bid;

                uarfcn = -1;
                earfcn = -1;

                gsmCid = gsmLac = 0;
                gsmPsc = gsmBsic = gsmArfcn = -1;

                this.cellType = TelephonyManager.PHONE_TYPE_CDMA;

                updateVoiceText(true);

                if (index == 0 && mmapEnabled) {
                    cdmaGsmRequestRegistered = isRegistered;
                    cdmaGsmRequestFromLocation = false;
                    // The CDMA ids go into the MCC/MNC/LAC/CID argument slots: networkMcc, then
                    // SID, NID and BID.
                    requestMmapLocation(networkMcc, cdmaSystemId, cdmaNetworkId, cdmaBaseId,
                            TelephonyManager.PHONE_TYPE_CDMA);
                }

                // This order matters. updateLocation sets basePositionKnown from the reported coordinates,
                // and the table lookup can only raise it to true, never clear it.
                basePositionKnown = updateLocation(cdmaLatitude, cdmaLongitude);

                if (lookupCdmaLatLng(sid, nid, bid)) {
                    basePositionKnown = true;
                }

                sectorDigit = guessCdmaSectorDigit(cdmaSystemId, cdmaBaseId);
                // This stays null when no position is known, so showCdmaBaseOnMap receives a null
                // label in the removal case.
                String cdmaLabel = null;

                if (basePositionKnown) {
                    cdmaLabel = buildCellId(TelephonyManager.PHONE_TYPE_CDMA);
                    if (debugLogging) {
                        Log.d("processCellIdentity", "Putting CDMA base on map from processCellIdentity() " + cdmaLabel + " " + sectorDigit);
                    }
                } else if (debugLogging) {
                    Log.d("processCellIdentity", "Removing CDMA base from map from processCellIndentity() " + cdmaLabel + " " + sectorDigit);
                }
                showCdmaBaseOnMap(basePositionKnown, sectorDigit, cdmaLabel);

                updateLine6(3);
            }

            if (CellTracker.debugLogging) {
                Log.i("processCellIdentity", "CDMA " + index + (isRegistered ? " (reg) " : " (not) ")
                        + sid + ":" + nid + ":" + bid + " " + baseLatitude + " " + baseLongitude);
            }
        }
    }

    // Mode 1 shows the network operator, modes 2 and 3 show the base station position.
    private void updateLine6(int mode) {
        if (displayPaused) {
            return;
        }

        StringBuilder line6Builder = new StringBuilder(64);

        switch (mode) {
            case 2:
            case 3:
                // With basePositionKnown the base position is shown. Otherwise the raw CDMA values are shown
                // as BAD, unless both are 0 or the MAX_VALUE marker.
                if (basePositionKnown) {
                    line6Builder.append("BASE ")
                            .append(latFormat.format(baseLatitude))
                            .append(" ")
                            .append(lonFormat.format(baseLongitude));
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
        line6Builder.append(spinnerFrames[line6SpinnerIndex++ & 0x03]);

        String line6Text = line6Builder.toString();
        line6View.setText(line6Text);

        if (debugLogging) {
            if (mode == 2) {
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
     * Looks up each MacAddress in macAddresses at baseUrl/<mac> and appends "batchIndex mac -> reply"
     * to logs. It blocks for at least one second per address, so it must not run on the UI thread.
     */
    private void lookupMacVendors(int batchIndex, List macAddresses, String baseUrl, List logs) {


        // This tags the socket traffic from this thread so TrafficStats can account for it
        // separately.
        TrafficStats.setThreadStatsTag(5);

        if (CellTracker.debugLogging) {
            Log.w("getMacVendors", batchIndex + " " + macAddresses.toString());
        }

        for (Object obj : macAddresses) {

            MacAddress macAddress = (MacAddress) obj;
            String urlText = baseUrl + "/" + macAddress.toString();

            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(urlText).openConnection();

                try {
                    try {
                        // Only the connect step has a limit. The read itself is not bounded here.
                        conn.setConnectTimeout(10000);

                        try (InputStream inputStream = conn.getInputStream()) {
                            try (BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream)) {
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
                                String line = batchIndex + " " + macAddress.toString() + " -> " + content;

                                logs.add(line);

                                bufferedInputStream.close();
                            } catch (Exception e) {
                                Log.e("getMacVendors", "HTTP read (" + urlText + ") " + e);
                            }

                            inputStream.close();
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
     * Handles one GSM cell from a cell-info list. Only a registered cell with registeredIndex 0 updates
     * the tracked GSM state. index 0 also resets the CDMA ids and requests an MMAP lookup, whether
     * registered or not.
     */
    private void processGsmIdentity(
            final CellIdentityGsm identity,
            boolean isRegistered,
            int registeredIndex,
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
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            mcc = identity.getMcc();
            mnc = identity.getMnc();
        } else {
            mccStr = identity.getMccString();
            mncStr = identity.getMncString();
            mcc = parseIntOrDefault(mccStr, Integer.MAX_VALUE);
            mnc = parseIntOrDefault(mncStr, Integer.MAX_VALUE);
            Log.w("processCellIdentity", "MCC " + mcc + " MNC " + mnc);
        }

        int cid = identity.getCid();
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

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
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
        if (index == 0 && registeredIndex == 0) {
            cdmaBaseId = 0;
            cdmaNetworkId = 0;
            cdmaSystemId = 0;

            uarfcn = -1;
            earfcn = -1;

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

        if (cid == Integer.MAX_VALUE) {
            cid = -1;
        }

        // Out-of-range LAC or CID values are only logged. Processing continues as long as neither
        // is -1.
        if (isRegistered && (lac == -1 || cid == -1 || lac > 65535 || cid >= 65535)) {
            if (CellTracker.debugLogging) {
                Log.w("processCellIdentity", "BAD GSM MCC " + mcc + " MNC " + mnc + " LAC " + lac + " CID " + cid);
            }
        }

        if (lac == -1 || cid == -1) {
            return;
        }

        if (CellTracker.debugLogging) {
            Log.i("processCellIdentity", "GSM  " + index + (isRegistered ? " (reg) " : " (not) ")
                    + "MCC " + mcc + " MNC " + mnc + " LAC " + lac + " CID " + cid
                    + " ARFCN " + gsmArfcn + " BSIC " + gsmBsic);
        }

        if (isRegistered && registeredIndex == 0) {
            cellMcc = mcc;
            cellMnc = mnc;
            gsmLac = lac;
            gsmCid = cid;
            // A GSM cell has no primary scrambling code.
            gsmPsc = -1;

            this.cellType = TelephonyManager.PHONE_TYPE_GSM;

            if (lookupGsmLatLng(mcc, mnc, lac, cid)) {
                sectorDigit = guessGsmSectorDigit(gsmCid);

                String gsmLabel = null;

                if (gsmLocationKnown) {
                    gsmLabel = buildCellId(TelephonyManager.PHONE_TYPE_GSM);
                    if (debugLogging) {
                        Log.d("processCellIdentity", "Putting GSM base on map from processCellIdentity() "
                                + gsmLabel + " " + sectorDigit);
                    }
                } else if (debugLogging) {
                    Log.d("processCellIdentity", "Removing GSM base from map from processCellIdentity() "
                            + gsmLabel + " " + sectorDigit);
                }

                showGsmBaseOnMap(gsmLocationKnown, sectorDigit, gsmLabel);
            } else {
                if (debugLogging) {
                    Log.w("processCellIdentity", "Not found in GSM base station table "
                            + cellMcc + ':' + cellMnc + " " + gsmLac + ':'
                            + gsmCid + " (" + baseStationCount + ")");
                }
            }

            updateVoiceText(true);
            updateLine6(1);
        }

        // This uses the local mcc and mnc, which may be -1 after the zero mapping above.
        if (index == 0 && mmapEnabled) {
            cdmaGsmRequestRegistered = isRegistered;
            cdmaGsmRequestFromLocation = false;
            requestMmapLocation(mcc, mnc, lac, cid, TelephonyManager.PHONE_TYPE_GSM);
        }
    }

    // cellType 4 is LTE and goes to line 8; GSM and CDMA go to line 7.
    private void updateLine7Or8(int lookupStatus, int cellType) {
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

        if (lookupStatus == 0) {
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
                        .append(lonFormat.format(lteLongitude))
                        .append(" s ")
                        .append(lteAccuracy)
                        .append(lteRequestRegistered ? networkStr : " N")
                        .append(lteRequestFromLocation ? resultStr : " I");

            } else {
                if (cellLatitude == 0.0 && cellLongitude == 0.0) {
                    return;
                }

                status.append(latFormat.format(cellLatitude))
                        .append(" ")
                        .append(lonFormat.format(cellLongitude))
                        .append(" s ")
                        .append(cdmaGsmAccuracy)
                        .append(cdmaGsmRequestRegistered ? networkStr : " N")
                        .append(cdmaGsmRequestFromLocation ? resultStr : " I");
            }
        } else {
            if (cellType == 4) {
                // 0..13 are exactly the indices of ERROR_MESSAGES. Any code outside that range
                // would throw if it were used as an index.
                if (lookupStatus >= 0 && lookupStatus <= 13) {
                    status.append(ERROR_MESSAGES[lookupStatus])
                            .append(" (MMAP) ");
                } else {
                    status.append(" (").append(lookupStatus).append(")");
                }
            } else {
                if (lookupStatus >= 0 && lookupStatus <= 13) {
                    status.append(ERROR_MESSAGES[lookupStatus])
                            .append(" (MMAP) ");
                } else {
                    status.append(" (").append(lookupStatus).append(")");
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
                status.append(gsmLac)
                        .append(":")
                        .append(gsmCid);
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
    int cellPci;
    private int viewMode;
    private int cellSignal;
    private long startTimeMillis;
    private int spinnerFrameIndex;
    private int gpsFlushCount;
    private int crashLineCount;
    DecimalFormat latLngFormat;
    DecimalFormat altitudeFormat;
    DecimalFormat speedFormat;
    DecimalFormat bearingFormat;
    private Method reflectMethod;
    Marker cdmaGsmMarker;
    Marker cellMarker;
    CircleOptions gpsCircleOptions;
    long lastCellInfoMillis;
    String[] cellLines;
    int scanCount;

    /**
     * Handles one LTE cell from the cell list. A cell that is registered with registeredIndex 0 is
     * treated as the serving cell, and only that cell updates this object's cell fields and the
     * map. counter is used only in the log text.
     */
    private void processLteIdentity(CellIdentityLte cell, boolean registered, int registeredIndex, int counter)
    {
        if (keepScreenOn)
            writeCellString("// processCellIdentity" + "  LTE  " + counter + (registered ? " (reg) " : " (not) ") + cell + "\n");
        int cellMcc, cellMnc;
        // From API 28 the string getters are used. Integer.MAX_VALUE is passed as the fallback, so
        // a missing value goes through the same sentinel check as an unreported int.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
        {
            cellMcc = cell.getMcc();               // deprecated lvl28
            cellMnc = cell.getMnc();
        }
        else
        {
            String mcc1 = cell.getMccString();
            String mnc1 = cell.getMncString();
            cellMcc = parseIntOrDefault(mcc1, Integer.MAX_VALUE);
            cellMnc = parseIntOrDefault(mnc1, Integer.MAX_VALUE);
        }
        // cellTac, cellCi and cellPci hold the TAC, CI and PCI here. Each call
        // overwrites them.
        cellTac = cell.getTac();
        cellCi = cell.getCi();
        cellPci = cell.getPci();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            CharSequence alphaLong = cell.getOperatorAlphaLong();
            CharSequence alphaShort = cell.getOperatorAlphaShort();
            if (alphaLong != null && alphaLong.length() > 0 || alphaShort != null && alphaShort.length() > 0)
                if (debugLogging) Log.w("processCellIdentity", "Operator \"" + alphaLong + "\" aka \"" + alphaShort + "\"");
        }
        // bandwidth is only kept for the registered cell
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && registered
                && (bandwidth = cell.getBandwidth()) != Integer.MAX_VALUE && debugLogging)
            Log.w("processCellIdentity", "Bandwidth " + (bandwidth / 1e3) + " MHz");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            int[] bands = cell.getBands();
            for (int band : bands) {
                if (debugLogging) Log.w("processCellIdentity", "Band LTE " + band);
            }
        }
        // The serving cell's channel fields are set to -1 here so that values from an earlier cell
        // or technology are not shown. Only the EARFCN comes from this cell.
        if (registered && registeredIndex == 0)
        {
            uarfcn = -1;
            gsmArfcn = -1;
            nrarfcn  = -1;
            earfcn = cell.getEarfcn();
        }
        // Integer.MAX_VALUE marks a value the modem did not report
        if (cellMcc == Integer.MAX_VALUE || cellMcc == 0) cellMcc = -1;
        if (cellMnc == Integer.MAX_VALUE) cellMnc = -1;
        if (cellTac == Integer.MAX_VALUE) cellTac = -1;
        if (cellCi == Integer.MAX_VALUE) cellCi = -1;
        if (cellPci == Integer.MAX_VALUE) cellPci = -1;
        // LTE PCIs run from 0 to 503. A serving cell with a missing ID part or an out-of-range PCI
        // is only logged. Neighbours skip the PCI check and only need all four IDs.
        if (registered && (cellMcc == -1 || cellMnc == -1 || cellTac == -1 || cellCi == -1 || cellPci < 0 || cellPci > 503))
        {
            if (debugLogging) Log.w("processCellIdentity", "BAD LTE ID " + "MCC " + cellMcc + " " + "MNC " + cellMnc + " " + "TAC " + cellTac + " " + "CI " + cellCi + " " + "PCI " + cellPci + " " + "EARFCN " + earfcn);
        }
        else if (cellMcc != -1 && cellMnc != -1 && cellTac != -1 && cellCi != -1)
        {
            if (debugLogging) Log.i("processCellIdentity", "LTE " + " " + counter + (!registered ? " (not) " : " (reg) ") + "MCC " + cellMcc + " " + "MNC " + cellMnc + " " + "TAC " + cellTac + " " + "CI " + cellCi + " " + "PCI " + cellPci + " " + "EARFCN " + earfcn);
            if (registered && registeredIndex == 0)
            {
                this.cellMcc = cellMcc;
                this.cellMnc = cellMnc;
                this.lteTac = cellTac;
                this.lteCellId = cellCi;
                this.ltePci = cellPci;
                // updateLine6 is called here only while basePositionKnown is false.
                if (!basePositionKnown)
                {
                    updateLine6(1);
                }
                // The marker depends on lteLookupValid. When the lookup succeeds but is not valid,
                // the overlay is removed rather than left stale.
                if (lookupLteLatLng(this.cellMcc, this.cellMnc, this.lteTac, this.lteCellId))
                {
                    this.lteSectorDigit = guessLteSectorDigit(this.cellMcc, this.cellMnc, this.lteCellId, this.ltePci);
                    String cellLabel = null;
                    if (lteLookupValid)
                    {
                        cellLabel = buildCellId(4);
                        if (debugLogging) Log.d("processCellIdentity", "Putting LTE base " + "on map from processCellIdentity() " + cellLabel + " " + this.lteSectorDigit);
                    }
                    else
                    {
                        if (debugLogging) Log.d("processCellIdentity", "Removing LTE base " + "on map from processCellIdentity() " + cellLabel + " " + this.lteSectorDigit);
                    }
                    showLteBaseOnMap(lteLookupValid, lteSectorDigit, cellLabel);
                }
                else
                {
                    if (debugLogging) Log.w("processCellIdentity", "Not found in LTE base station table " + this.cellMcc + ":" + this.cellMnc + " " + this.lteTac + ":" + this.lteCellId + " (" + baseStationCount + ")");
                }
            }
            // A location request is sent for every registeredIndex 0 cell, registered or not.
            // lteRequestRegistered records which of the two it was.
            if (registeredIndex == 0 && mmapEnabled)
            {
                lteRequestRegistered = registered;
                lteRequestFromLocation = false;
                // The last argument is 4 for LTE, 7 for NR and 5 for WCDMA, and matches the value
                // passed to buildCellId.
                requestMmapLocation(cellMcc, cellMnc, cellTac, cellCi, 4);
            }
        }
    }

    private void updateIpStatus()
    {
        StringBuilder builder = new StringBuilder("IP ");
        if (ipAddress != null)
            builder.append(ipAddress);
        // currentIp is shown only when it is shorter than 16 characters. Otherwise MCC:MNC is
        // shown instead. The builder always starts with "IP ", so the trailing-newline check never
        // reads an empty buffer.
        if (currentIp != null && currentIp.length() < 16)
        {
            builder.append(" ");
            builder.append(currentIp);
            int last = builder.length() - 1;
            if (builder.charAt(last) == '\n')
                builder.deleteCharAt(last);
        }
        else
        {
            builder.append(" MCC:MNC ");
            builder.append(networkMcc);
            builder.append(":");
            builder.append(networkMnc);
            // show the SIM's MCC:MNC too when it differs from the network's
            if (simMcc != networkMcc || simMnc != networkMnc)
            {
                builder.append(" ");
                builder.append(simMcc);
                builder.append(":");
                builder.append(simMnc);
                builder.append(" (SIM)");
            }
        }
        // & 3 keeps the index in 0..3 even after the counter overflows. For example, an index of 5
        // gives frame 1, " /".
        String text = builder.append(spinnerFrames[spinnerFrameIndex++ & 3]).toString();
        ipStatusView.setText(text);
    }

    private void handleUncaughtException(Thread thread, Throwable e)
    {
        Log.e("Uncaught exception", "exceptionCount " + exceptionCount);
        // The first exception sees 0. Any later one, including one thrown while the report is
        // being written, exits at once without writing a report, so there is no recursion.
        if (exceptionCount++ > 0)
        {
            Runtime.getRuntime().exit(0);
            System.exit(0);
            finish();
            return;
        }
        // Scoped storage is only checked on API 29 and above. Older releases always use the legacy
        // location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            keepRunning = isIsolatedStorage();
        else
            keepRunning = false;
        if (appDir == null)
            appDir = getAppDir();
        try
        {
            openCrashLog("crash");
            writeCrashString("CellTracker " + getVersionString() + "\n\n");
            // This walks the cause chain. The top throwable is labelled "Exception:", each nested
            // one "Caused by:", and each frame is written as file:line>> method().
            for (Throwable cause = e; cause != null; cause = cause.getCause())
            {
                if (cause == e)
                    writeCrashString("Exception: ");
                else
                    writeCrashString("Caused by: ");
                writeCrashString(cause + "\n\n");
                for (StackTraceElement element : cause.getStackTrace())
                    writeCrashString(element.getFileName() + ":" + element.getLineNumber() + ">> " + element.getMethodName() + "()\n");
                writeCrashString("\n");
            }
        }
        catch (Exception ex)
        {
            Log.e("Uncaught exception", "Exception " + ex);
        }
        finally
        {
            // The crash file is closed even when writing to it failed.
            closeCrashFile();
        }
        // This is a separate try, so a failure here still reaches exitApp.
        try
        {
            if (cellWriteEnabled && logStream != null)
                writeCellString("// Uncaught Exception " + e + " wrote to " + crashFileName + "\n");
        }
        catch (Exception ex)
        {
            Log.e("Uncaught exception", "writeCellString exception " + ex);
        }
        exitApp(null, CellEvent.EXIT);
        System.exit(0);
    }

    /**
     * NR counterpart of processLteIdentity. It shares the TAC, CI and PCI fields and the
     * serving-cell rules.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private void processNrIdentity(CellIdentityNr cell, boolean registered, int registeredIndex, int counter)
    {
        if (debugLogging)
            Log.i("processCellIdentity Nr", "NR  " + counter + (registered ? " (reg) " : " (not) ") + cell + " ******************************************** ");
        if (keepScreenOn)
            writeCellString("// processCellIdentity Nr NR   " + counter + (registered ? " (reg) " : " (not) ") + cell + "\n");
        String mcc1 = cell.getMccString();
        String mnc1 = cell.getMncString();
        int nrMcc = parseIntOrDefault(mcc1, Integer.MAX_VALUE);
        int nrMnc = parseIntOrDefault(mnc1, Integer.MAX_VALUE);
        Log.w("processCellIdentity Nr", "MCC " + nrMcc + " MNC " + nrMnc);
        cellTac = cell.getTac();
        cellCi = cell.getNci();
        cellPci = cell.getPci();
        cell.getNrarfcn();
        CharSequence alphaLong = cell.getOperatorAlphaLong();
        CharSequence alphaShort = cell.getOperatorAlphaShort();
        if (alphaLong != null && alphaLong.length() > 0 || alphaShort != null && alphaShort.length() > 0)
            Log.e("processCellIdentity Nr", "Operator \"" + alphaLong + "\" aka \"" + alphaShort + "\"");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            int[] bands = cell.getBands();
            for (int band : bands)
                Log.w("processCellIdentity Nr", "Band NR " + band);
        }
        // NR PCIs run from 0 to 1007. A non-registered cell outside that range is only logged
        // here.
        if (!registered && (cellPci < 0 || cellPci > 1007) && debugLogging)
            Log.w("processCellIdentity Nr", "Bad NR PCI " + cellPci + " ?");
        if (registered && registeredIndex == 0)
        {
            gsmArfcn = -1;
            uarfcn = -1;
            earfcn = -1;
            nrarfcn = -1;
            nrarfcn = cell.getNrarfcn();
        }
        if (nrMcc == Integer.MAX_VALUE || nrMcc == 0) nrMcc = -1;
        if (nrMnc == Integer.MAX_VALUE) nrMnc = -1;
        if (cellTac == Integer.MAX_VALUE) cellTac = -1;
        // The NCI is a long, so its sentinel is Long.MAX_VALUE, not Integer.MAX_VALUE.
        if (cellCi == Long.MAX_VALUE) cellCi = -1;
        if (cellPci == Integer.MAX_VALUE) cellPci = -1;
        // Unlike LTE, a bad serving-cell ID returns here, so no location request is sent for it.
        if (registered && (nrMcc == -1 || nrMnc == -1 || cellCi == -1 || cellTac == -1 || cellPci < 0 || cellPci > 1007))
        {
            if (debugLogging) Log.w("processCellIdentity Nr", "BAD NR ID " + "MCC " + nrMcc + " " + "MNC " + nrMnc + " " + "TAC " + cellTac + " " + "CI " + cellCi + " " + "PCI " + cellPci + " " + "NRARFCN " + nrarfcn);
            return;
        }
        if (nrMcc != -1 && nrMnc != -1 && cellTac != -1 && cellCi != -1)
        {
            if (debugLogging) Log.i("processCellIdentity Nr", "Nr  " + counter + (!registered ? " (not) " : " (reg) ") + "MCC " + nrMcc + " " + "MNC " + nrMnc + " " + "TAC " + cellTac + " " + "NCI " + cellCi + " " + "PCI " + cellPci + " " + "NRARFCN " + nrarfcn);
            if (registered && registeredIndex == 0)
            {
                this.cellMcc = nrMcc;
                this.cellMnc = nrMnc;
                this.lteTac = cellTac;
                this.lteCellId = cellCi;
                this.ltePci = cellPci;
                if (!basePositionKnown)
                {
                    updateLine6(1);
                }
                if (lookupLteLatLng(this.cellMcc, this.cellMnc, this.lteTac, this.lteCellId))
                {
                    this.lteSectorDigit = guessLteSectorDigit(this.cellMcc, this.cellMnc, this.lteCellId, this.ltePci);
                    String cellLabel = null;
                    if (lteLookupValid)
                    {
                        cellLabel = buildCellId(7);
                        if (debugLogging) Log.d("processCellIdentity Nr", "Putting NR base " + "on map from processCellIdentity() " + cellLabel + " " + this.lteSectorDigit);
                    }
                    else
                    {
                        if (debugLogging) Log.d("processCellIdentity Nr", "Removing NR base " + "on map from processCellIdentity() " + cellLabel + " " + this.lteSectorDigit);
                    }
                    showLteBaseOnMap(lteLookupValid, lteSectorDigit, cellLabel);
                }
                else
                {
                    if (debugLogging) Log.w("processCellIdentity Nr", "Not found in NR base station table " + this.cellMcc + ":" + this.cellMnc + " " + this.lteTac + ":" + this.lteCellId + " (" + baseStationCount + ")");
                }
            }
            if (registeredIndex == 0 && mmapEnabled)
            {
                lteRequestRegistered = registered;
                lteRequestFromLocation = false;
                requestMmapLocation(nrMcc, nrMnc, cellTac, cellCi, 7);
            }
        }
    }

    /**
     * A null id is logged but the marker is still drawn. When valid is false, the overlay is
     * removed.
     */
    private void showLteBaseOnMap(boolean valid, int direction, String id) {
        if (valid) {
            if (id == null)
                Log.e( "showLteBaseOnMap", "null ID ");
            showLteBaseMarker(lteBaseLatitude, lteBaseLongitude, id, direction);
        } else {
            clearLteBaseMarker();
        }
    }

    /**
     * Maps a LocationProvider status constant to display text. Any other value is shown with its
     * number.
     */
    static String providerStatusText(int name)
    {
        String providerText;
        switch (name)
        {
            case LocationProvider.AVAILABLE:
                providerText = "Available";
                break;
            case LocationProvider.OUT_OF_SERVICE:
                providerText = "Out of service";
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                providerText = "Temporarily unavailable";
                break;
            default:
                providerText = "Unknown provider status (" + name + ")";
        }
        return providerText;
    }

    /**
     * WCDMA counterpart. Its validity test uses LAC, CID and PSC and does not require MCC or MNC.
     */
    private void processWcdmaIdentity(CellIdentityWcdma cell, boolean registered, int registeredIndex, int counter)
    {
        if (keepScreenOn)
            writeCellString("// processCellIdentity WCDMA " + counter + (registered ? " (reg) " : " (not) ") + cell + "\n");
        int cellMcc;
        int cellMnc;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
        {
            cellMcc = cell.getMcc();               // deprecated lvl28
            cellMnc = cell.getMnc();
        }
        else
        {
            String mcc1 = cell.getMccString();
            String mnc1 = cell.getMncString();
            cellMcc = parseIntOrDefault(mcc1, Integer.MAX_VALUE);
            cellMnc = parseIntOrDefault(mnc1, Integer.MAX_VALUE);
            Log.w("processCellIdentity", "MCC " + cellMcc + " MNC " + cellMnc);
        }
        int cellLac = cell.getLac();
        int cellCid = cell.getCid();
        int cellPsc = cell.getPsc();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            CharSequence alphaLong = cell.getOperatorAlphaLong();
            CharSequence alphaShort = cell.getOperatorAlphaShort();
            if (alphaLong != null && alphaLong.length() > 0 || alphaShort != null && alphaShort.length() > 0)
                Log.w("processCellIdentity", "Operator \"" + alphaLong + "\" aka \"" + alphaShort + "\"");
        }
        if (registered && registeredIndex == 0)
        {
            gsmArfcn = -1;
            uarfcn = -1;
            earfcn = -1;
            nrarfcn = -1;
            uarfcn = cell.getUarfcn();
        }
        if (cellMcc == Integer.MAX_VALUE || cellMcc == 0) cellMcc = -1;
        if (cellMnc == Integer.MAX_VALUE) cellMnc = -1;
        if (cellLac == Integer.MAX_VALUE) cellLac = -1;
        if (cellCid == Integer.MAX_VALUE) cellCid = -1;
        if (cellPsc == Integer.MAX_VALUE) cellPsc = -1;
        // WCDMA PSCs run from 0 to 511. A bad registered cell is only logged.
        if (registered && (cellCid == -1 || cellLac == -1 || cellPsc < 0 || cellPsc > 511))
        {
            if (debugLogging) Log.w("processCellIdentity", "BAD WCDMA " + " LAC " + cellLac + " CID " + cellCid + " PSC " + cellPsc);
        }
        else if (cellCid != -1 && cellLac != -1 && cellPsc != -1)
        {
            if (debugLogging) Log.i("processCellIdentity", "WCDMA " + counter + (!registered ? " (not) " : " (reg) ") + " LAC " + cellLac + " CID " + cellCid + " PSC " + cellPsc);
            if (registered && registeredIndex == 0)
            {
                this.cellMcc = cellMcc;
                this.cellMnc = cellMnc;
                gsmLac = cellLac;
                gsmCid = cellCid;
                gsmPsc = cellPsc;
                // A registered WCDMA cell sets cellType to 1 and zeroes the CDMA IDs, so no stale
                // CDMA identity remains.
                cellType = 1;
                cdmaNetworkId = 0;
                cdmaSystemId = 0;
                cdmaBaseId = 0;
                updateVoiceText(true);
                updateLine6(1);
            }
            if (registeredIndex == 0 && mmapEnabled)
            {
                requestMmapLocation(cellMcc, cellMnc, cellLac, cellCid, 5);
            }
        }
    }

    private void showLteOnMap(boolean known, int direction, String id, long cid)
    {
        if (debugLogging)
        {
            Log.v("showLteMmap", (known ? "known " : "unknown") + " direction: " + direction + " ID: " + id + " CID: " + cid);
        }
        if (known)
        {
            // A zero latitude or longitude is logged as suspicious but is still drawn.
            if ((lteLatitude == 0.0) || (lteLongitude == 0.0))
            {
                Log.e("showLteMmap", lteLatitude + " " + lteLongitude);
            }
            showLteLookupCircle(lteLatitude, lteLongitude, id, direction, lteAccuracy);
        }
        else
        {
            clearLteLookupCircle();
        }
    }

    private void exitActivity()
    {
        // The EXIT row is written before the listeners stop, while the log stream is still open.
        if (cellWriteEnabled && (logStream != null))
            writeCellRow(CellEvent.EXIT);
        if (debugLogging) Log.d("doExit", "leaving activity...");
        stopListeners();
        exitApp(null, CellEvent.EXIT);
    }

    private boolean onFirstLongClick(View view)
    {
        if (debugLogging) Log.i("LongClickFirstListener", "actionBar.isShowing " + actionBar.isShowing());
        // Toggles the action bar. Returning true consumes the long click.
        if (actionBar.isShowing())
            actionBar.hide();
        else
            actionBar.show();
        return true;
    }

    /**
     * The identity is processed before the signal, and both use the same registered flag.
     */
    private void processCellInfoCdma(CellInfoCdma cdma, int cellIndex, int registeredIndex)
    {
        boolean registered = cdma.isRegistered();
        processCdmaIdentity(cdma.getCellIdentity(), registered, registeredIndex, cellIndex);
        processCdmaSignal(cdma.getCellSignalStrength(), registered, registeredIndex, cellIndex);
    }

    private void showCdmaGsmBaseMarker(double latitude, double longitude, String cellString, int direction)
    {
        String llString = "(" + formatCoords(latitude, longitude) + ")";
        LatLng latLng = new LatLng(latitude, longitude);
        // The previous marker is cleared first, so at most one of these markers is on the map.
        if (cdmaGsmMarker != null)
            clearCdmaGsmBaseMarker();
        cdmaGsmMarkerOptions.position(latLng);
        // Anchor 0.5, 0.5 centres the icon on the coordinates.
        cdmaGsmMarkerOptions.anchor(0.5F, 0.5F);
        cdmaGsmMarkerOptions.title(cellString);
        cdmaGsmMarkerOptions.snippet(llString);
        // icon shows the sector direction
        switch (direction)
        {
            case 1:
                cdmaGsmMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.circle_red_030));
                break;
            case 2:
                cdmaGsmMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.circle_red_150));
                break;
            case 3:
                cdmaGsmMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.circle_red_270));
                break;
            default:
                cdmaGsmMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.circle_red));
        }
        if (map != null)
            cdmaGsmMarker = map.addMarker(cdmaGsmMarkerOptions);
        else
            Log.e("showOverlayA", "GMAP not yet set up");
        if (debugLogging) Log.i("showOverlayA", cellString + " " + latitude + " " + longitude + " direction " + direction);
    }

    private void pingServers()
    {
        BackgroundTask bq = new BackgroundTask();
        // Both ping targets come from string resources and run in one background task.
        String[] serversToPing = {getString(R.string.pingURL1), getString(R.string.pingURL2),};
        bq.execute(serversToPing);
    }

    private void processCellInfoGsm(CellInfoGsm gsm, int cellIndex, int registeredIndex)
    {
        boolean registered = gsm.isRegistered();
        processGsmIdentity(gsm.getCellIdentity(), registered, registeredIndex, cellIndex);
        processGsmSignal(gsm.getCellSignalStrength(), registered, registeredIndex, cellIndex);
    }

    private void showCdmaGsmLookupCircle(double latitude, double longitude, String cellString, int direction, int radius)
    {
        String llString = "(" + formatCoords(latitude, longitude) + ") ";
        String cirString = llString + radius;
        LatLng latLng = new LatLng(latitude, longitude);
        // The previous lookup circle is cleared first, so circles do not pile up.
        boolean doClear = cellMarker != null || cdmaGsmLookupCircle != null;
        if (doClear)
            clearCdmaGsmLookupCircle();
        // A negative accuracy is logged and then replaced by 1, so the circle still gets a
        // positive radius.
        if (radius < 0)
        {
            Log.e("showOverlayBC", "Negative accuracy ? " + radius);
            radius = 1;
        }
        if (debugLogging) Log.i("showOverlayBC", cellString + " " + latitude + " " + longitude + " direction " + direction + " accuracy " + radius);
        // Alpha 40 of 255 is roughly 16% opacity, so the map stays visible under the circle.
        int translucentOrange = Color.argb(40, 200, 80, 40);
        cdmaGsmLookupCircleOptions.center(latLng);
        cdmaGsmLookupCircleOptions.radius(radius);
        cdmaGsmLookupCircleOptions.strokeColor(0);
        cdmaGsmLookupCircleOptions.fillColor(translucentOrange);
        cdmaGsmLookupCircleOptions.clickable(true);
        if (map != null)
            cdmaGsmLookupCircle = map.addCircle(cdmaGsmLookupCircleOptions);
        else
            Log.e("showOverlayBC", "GMAP not yet set up");
        if (cdmaGsmLookupCircle != null)
            cdmaGsmLookupCircle.setTag(cellString + "\n" + cirString);
    }

    /**
     * Each open file gets a SAVE row (cell log), is closed, and is reopened under a new name, so
     * logging carries on after the save.
     */
    private void saveFiles()
    {
        if (cellWriteEnabled && (logStream != null))
            writeCellRow(CellEvent.SAVE);
        if (logStream != null)
        {
            closeCellFile();
            showMessage("Saved: " + cellDir + File.separator + cellFileName +
                    " with " + cellLineCount + " lines", 1, 7);
            setupCellFile("cell");
        }
        if (gpsFileStream != null)
        {
            closeGpsFile();
            showMessage("Saved: " + gpsDir + File.separator + gpsFileName +
                    " with " + gpsLineCount + " lines", 1, 7);
            setupGpsFile("gps");
        }
    }

    private boolean dimScreenOnLongClick(View view)
    {
        long now = System.currentTimeMillis();
        if (debugLogging) Log.e("LongClickLastListener", "v " + view);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // 0.3 is 30% of full brightness.
        lp.screenBrightness = 0.3f;
        getWindow().setAttributes(lp);
        // The pending clearRunnable is cancelled and the activity time is reset to now.
        handler.removeCallbacks(clearRunnable);
        lastActivityMs = now;
        if (debugLogging) Log.w("LongClickLastListener", "Screen dimmed (" + lp.screenBrightness + ")");
        return true;
    }
    private static int MAX_CDMA_LINES = 20;
    private static final int[] CDMA_LOOKUP_TABLE = {271, 427, 445, 1200, 1313, 1315, 1317, 1320,
            1484, 1485, 4352, 5010, 6482};
    private static boolean listenersStarted = false;
    private static boolean fineLocationGranted = false;
    private static boolean circlesEnabled = true;
    private static int lastStatusCode = -1;
    private int gsmDbm;
    private int wcdmaDbm;
    private int lteDbm;
    private int nrDbm;
    private int nrLevel;
    private int logLineCount;
    private String logFileName;
    Marker lteMarker;
    private static final int MAX_MARKERS = 256;
    double lastCircleLatitude;
    double lastCircleLongitude;

    /**
     * Identity goes first. The signal-strength step reads lteCellId and buildCellId(4) when it
     * draws the serving-cell circle.
     */
    private void processCellInfoLte(CellInfoLte lte, int cellIndex, int registeredIndex) {
        boolean registered = lte.isRegistered();
        processLteIdentity(lte.getCellIdentity(), registered, registeredIndex, cellIndex);
        processCellSignalStrengthLte(lte.getCellSignalStrength(), registered, registeredIndex, cellIndex);
    }

    /**
     * Draws one timing-advance circle at the given fix. Nothing is drawn when the fix accuracy is
     * worse than 100 m, when the map is missing, or when the TA and cell id match the last circle
     * and the fix has moved less than 50 m.
     */
    private void drawTimingCircle(double latitude, double longitude, int ta, String cellIdStr, long cellId, int col) {
        LatLng latlng = new LatLng(latitude, longitude);
        if (debugLogging) {
            Log.w("showOverlayD", "TA " + ta + " title " + cellIdStr);
        }
        if (accuracy > 100.0F) {
            if (debugLogging) {
                Log.e("showOverlayD", "Circle not drawn due to low accuracy " + accuracy);
            }
            return;
        }

        // A negative TA is logged and drawn as 0, so the radius below can never be negative.
        if (ta < 0) {
            Log.e("showOverlayD", "Negative TA " + ta);
            ta = 0;
        }

        // lastCircleTa and lastCircleCellId hold the TA and cell id of the last circle drawn.
        // processCellInfos sets them to -1 when no LTE cell is registered, so the next circle is
        // then always drawn.
        if ((ta == lastCircleTa) && (cellId == lastCircleCellId)) {
            deltaRangeMeters = getDistanceMeters(lastCircleLatitude, lastCircleLongitude, latitude, longitude);
            if (deltaRangeMeters < 50.0) {
                Log.e("showOverlayD", "Circle not drawn since same as before TA " + ta + " CID " + cellId + " shift " + deltaRangeMeters);
                return;
            }
        }

        // meters per TA step depend on the radio type (1 = GSM, 4 = LTE)
        float radius = 117.0f;
        int color;
        // Types 5 and 6 keep the 117 m step. Any other type gets radius 0 and half-transparent
        // grey (0x80808080 is ARGB).
        switch (col) {
            case 1:
                radius = 554.0f;
                color = Color.argb(128, 250, 250, 0);
                break;

            case 4:
                radius = 149.853f;
                // The colour comes from the lteCellId field with its low 8 bits dropped, not from
                // the cellId parameter.
                color = cellColor(lteCellId >> 8, 128);
                break;

            case 5:
                color = cellColor(cellId / 3L, 128);
                break;

            case 6:
                color = cellColor(cellId / 3L, 128);
                break;

            default:
                radius = 0.0f;
                color = 0x80808080;
                break;
        }
        // TA 0 draws a quarter of one step rather than nothing. Examples: LTE TA 0 gives 37.46 m,
        // LTE TA 3 gives 449.559 m, GSM TA 2 gives 1108 m.
        if (ta == 0) {
            radius = radius / 4.0f;
        } else {
            radius *= ta;
        }

        circleOptions.center(latlng);
        circleOptions.radius(radius);
        circleOptions.strokeColor(color);
        circleOptions.clickable(true);

        circleOptions.zIndex(120000.0f - radius);
        // On this early return the last-circle state is not updated, so the same circle is tried
        // again on the next call.
        if (map != null) {
            circle = map.addCircle(circleOptions);
        } else {
            Log.e("showOverlayD", "GMAP not yet set up");
            return;
        }
        // This tag is the text that onCircleClick shows.
        circle.setTag(cellIdStr + "\nTA " + ta + ": " + (int) radius + " m\n" + formatTimestamp(cellInfoTime));

        // ring buffer of drawn circles; the oldest one is removed from the map
        if (circles != null) {
            // circles must hold at least MAX_MARKERS entries. markerCount runs from 0 to 255, and
            // the circle already in that slot is untagged and removed before the slot is reused.
            if (circles[markerCount] != null) {
                circles[markerCount].setTag(null);
                circles[markerCount].remove();
            }
            circles[markerCount] = circle;
            markerCount = markerCount + 1;
            if (markerCount >= MAX_MARKERS) {
                markerCount = 0;
            }
        }

        // Record this circle's position, cell id and TA for the duplicate check above.
        lastCircleLatitude = latitude;
        lastCircleLongitude = longitude;
        lastCircleCellId = cellId;
        lastCircleTa = ta;
    }

    /**
     * CellInfoNr returns the base identity and signal types, so the casts are needed.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private void processCellInfoNr(CellInfoNr nr, int cellIndex, int registeredIndex) {
        boolean registered = nr.isRegistered();
        processNrIdentity((CellIdentityNr) nr.getCellIdentity(), registered, registeredIndex, cellIndex);
        processCellSignalStrengthNr((CellSignalStrengthNr) nr.getCellSignalStrength(), registered, registeredIndex, cellIndex);
    }

    /**
     * Shows the looked-up accuracy as a translucent blue filled circle whose tag is the type, the
     * coordinates and the radius.
     */
    private void showLteLookupCircle(double latitude, double longitude, String typeStr, int direction, int radius) {
        String posStr = "(" + formatCoords(latitude, longitude) + ") ";
        String signalStrengthTxt = posStr + radius;
        LatLng latlng = new LatLng(latitude, longitude);
        if ((mapCircle != null) || (lteLookupCircle != null)) {
            clearLteLookupCircle();
        }
        // A negative accuracy is drawn as 1 m rather than rejected.
        if (radius < 0) {
            Log.e("showOverlayEF", "Negative accuracy ? " + radius);
            radius = 1;
        }
        if (debugLogging) {
            Log.i("showOverlayEF", typeStr + " " + latitude + " " + longitude
                                      + " direction " + direction + " accuracy " + radius);
        }

        int color = Color.argb(40, 40, 40, 250);
        lteLookupCircleOptions.center(latlng);
        lteLookupCircleOptions.radius(radius);
        lteLookupCircleOptions.strokeColor(0);
        lteLookupCircleOptions.fillColor(color);
        lteLookupCircleOptions.clickable(true);
        if (map != null) {
            lteLookupCircle = map.addCircle(lteLookupCircleOptions);
        } else {
            Log.e("showOverlayEF", "GMAP not yet set up");
            return;
        }
        lteLookupCircle.setTag(typeStr + "\n" + signalStrengthTxt);
    }

    private void processCellInfoWcdma(CellInfoWcdma wcdma, int cellIndex, int registeredIndex) {
        boolean registered = wcdma.isRegistered();
        processWcdmaIdentity(wcdma.getCellIdentity(), registered, registeredIndex, cellIndex);
        processCellSignalStrengthWcdma(wcdma.getCellSignalStrength(), registered, registeredIndex, cellIndex);
    }

    /**
     * Here direction picks the icon orientation: 1, 2 and 3 use the 030, 150 and 270 icons. 0 and any
     * other value use the plain cyan circle.
     */
    private void showLteBaseMarker(double latitude, double longitude, String typeStr, int direction) {
        String posStr = "(" + formatCoords(latitude, longitude) + ")";
        LatLng latlng = new LatLng(latitude, longitude);

        if (lteMarker != null) {
            clearLteBaseMarker();
        }

        lteMarkerOptions.position(latlng);
        lteMarkerOptions.anchor(.5f, .5f);
        lteMarkerOptions.title(typeStr);
        lteMarkerOptions.snippet(posStr);
        switch (direction) {
            default:
            case 0:
                lteMarkerOptions.icon(
                        BitmapDescriptorFactory.fromResource(R.drawable.circle_cyan));
                break;
            case 3:
                lteMarkerOptions.icon(
                        BitmapDescriptorFactory.fromResource(R.drawable.circle_cyan_270));
                break;
            case 1:
                lteMarkerOptions.icon(
                        BitmapDescriptorFactory.fromResource(R.drawable.circle_cyan_030));

                break;
            case 2:
                lteMarkerOptions.icon(
                        BitmapDescriptorFactory.fromResource(R.drawable.circle_cyan_150));
                break;
        }
        // Without a map, lteMarker keeps its previous value.
        if (map != null) {
            lteMarker = map.addMarker(lteMarkerOptions);
        } else {
            Log.e("showOverlayL", "GMAP not yet set up");
        }
        if (debugLogging) {
            Log.i("showOverlayL", typeStr + " " + latitude + " " + longitude + " direction " + direction);
        }
    }

    /**
     * The final cell record has to be written while logStream is still open, so it comes before
     * the files are closed.
     */
    private void exitApp(String reason, CellEvent trigger) {
        if (cellWriteEnabled && logStream != null) {
            writeCellRow(trigger);
        }
        if (logStream != null) {
            closeCellFile();
        }
        if (gpsFileStream != null) {
            closeGpsFile();
        }
        stopListeners();
        if (debugLogging) {
            Log.i("exitApp", "exitApp  ******************************************** ");
        }
        // With a reason, the message stays visible and exitRunnable runs 10 s later. With no
        // reason, the process exits at once.
        if (reason != null) {
            showMessage("Exiting: " + reason, 1, 11);
            handler.postDelayed(exitRunnable, 10000L);
        } else {
            System.runFinalization();
            Runtime.getRuntime().exit(0);
        }
    }

    private void onCircleClick(Circle driveCircle) {
        // The tag is the String set when the circle was drawn.
        showMessage((String) driveCircle.getTag(), 1, -1);
    }

    /**
     * Handles one batch of cell infos. source 0 is getAllCellInfo, 1 is onCellInfoChanged and 2 is
     * the cellInfo callback; only source 0 clears the views first.
     */
    private void processCellInfos(List<CellInfo> cellInfos, int source) {
        // Both TAs are reset to -1 (unknown) before any early return, so a null or empty list
        // leaves no stale TA.
        lteTimingAdvance = -1;
        gsmTimingAdvance = -1;
        if (cellInfos == null) {
            if (debugLogging) {
                Log.e("processCellInfos", "cellInfos is null (no connection?)");
            }
            return;
        }
        int size = cellInfos.size();
        if (size == 0) {
            if (debugLogging) {
                Log.e("processCellInfos", "cellInfos has zero elements (no connection?)");
            }
            return;
        }
        cellInfoTime = System.currentTimeMillis();
        String sourceName;
        switch (source) {
            case 0:
                sourceName = "getAllCellInfo";
                break;
            case 1:
                sourceName = "onCellInfoChanged";
                break;
            case 2:
                sourceName = "cellInfo callback";
                break;
            default:
                sourceName = "";
                break;
        }
        if (debugLogging) {
            Log.i("processCellInfos", "cellInfos for " + size + " cells " + sourceName + ":");
        }
        if (keepScreenOn) {
            writeCellString("// processCellInfos cellInfos for " + size + " cells " + sourceName + ":\n");
        }
        signalStrength = null;
        if (source == 0) {
            resetCellState();
        }
        int registeredCount = 0;
        int gsmCount = 0;
        int cdmaCount = 0;
        int lteCount = 0;
        int cellIndex = 0;
        int wcdmaCount = 0;
        int nrCount = 0;
        for (CellInfo info : cellInfos) {
            if (info == null) {
                continue;
            }
            // Registered cells are counted before the age filter, so stale registered entries
            // still count toward the log warnings below.
            boolean registered = info.isRegistered();
            if (registered) {
                registeredCount++;
            }
            // skip entries older than 20 seconds
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                long timestampMillis = info.getTimestampMillis();
                if (SystemClock.elapsedRealtime() - timestampMillis > 20000L) {
                    continue;
                }
            } else {
                long timeStamp = info.getTimeStamp();
                if (SystemClock.elapsedRealtimeNanos() - timeStamp > 20000000000L) {
                    continue;
                }
            }
            cellLocationTime = signalStrengthTime = cellInfoTime;
            // Integer.MAX_VALUE is CellInfo.UNAVAILABLE and 0 is CONNECTION_NONE; only other
            // statuses are logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                int cellConnectionStatus = info.getCellConnectionStatus();
                if (cellConnectionStatus != Integer.MAX_VALUE && cellConnectionStatus != 0) {
                    Log.w("processCellInfos",
                            "ConnectionStatus " + describeConnectionStatus(cellConnectionStatus) + " (" + cellConnectionStatus + ") ");
                }
            }
            // Each per-type counter counts only registered cells and is passed as registeredIndex.
            // The first registered cell of a type therefore sees 0, and downstream code treats
            // registered plus index 0 as the serving cell.
            if (info instanceof CellInfoCdma) {
                processCellInfoCdma((CellInfoCdma) info, cellIndex, cdmaCount);
                if (registered) {
                    cdmaCount++;
                }
            } else if (info instanceof CellInfoLte) {
                processCellInfoLte((CellInfoLte) info, cellIndex, lteCount);
                if (registered) {
                    lteCount++;
                }
            } else if (info instanceof CellInfoGsm) {
                processCellInfoGsm((CellInfoGsm) info, cellIndex, gsmCount);
                if (registered) {
                    gsmCount++;
                }
            } else if (info instanceof CellInfoWcdma) {
                processCellInfoWcdma((CellInfoWcdma) info, cellIndex, wcdmaCount);
                if (registered) {
                    wcdmaCount++;
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && info instanceof CellInfoNr) {
                Log.e("processCellInfos", "CellInfoNr " + info + " ******************************************** ");
                if (keepScreenOn) {
                    writeCellString("// processCellInfos cellInfoNr " + info + "\n");
                }
                processCellInfoNr((CellInfoNr) info, cellIndex, nrCount);
                if (registered) {
                    nrCount++;
                }
            } else {
                // For an unknown class, the GSM and CDMA identity fields are cleared so no earlier
                // cell's ids remain.
                cellType = 0;
                Log.wtf("processCellInfos", "CellInfo is class " + info.getClass());
                Log.wtf("processCellInfos",
                        "CellInfo " + cellIndex + (registered ? " (reg) " : " (not) ") + info);
                gsmCid = 0;
                gsmLac = 0;
                gsmPsc = -1;
                cdmaBaseId = 0;
                cdmaNetworkId = 0;
                cdmaSystemId = 0;
                if (debugLogging) {
                    writeCellString("// processCellInfos ERROR: cellInfo " + info + "\n");
                }
            }
            // Null and stale entries skip this increment, so cellIndex counts only fresh entries.
            cellIndex++;
        }
        // One cell record is written per batch, after all entries have been processed.
        if (cellWriteEnabled && logStream != null) {
            writeCellRow(CellEvent.CELLINFO);
        }
        if (debugLogging) {
            if (registeredCount == 0) {
                Log.w("processCellInfos", "NO registered cells");
            }
            if (registeredCount > 2) {
                Log.w("processCellInfos", "More than two registered cells " + registeredCount + " ?");
            } else if (registeredCount > 1) {
                Log.i("processCellInfos", "Two registered cells");
            }
        }
        // The placeholder text is set only when the view is empty, so an earlier reading is not
        // overwritten.
        if (cdmaCount == 0 && gsmCount == 0 && cdmaGsmStatusView.getText().length() == 0) {
            String text = "CDMA/GSM " + getString(R.string.noregistered);
            cdmaGsmStatusView.setText(text);
        }
        if (lteCount == 0) {
            if (line8View.getText().length() == 0) {
                String text = "LTE  " + getString(R.string.noregistered);
                line8View.setText(text);
            }
            lastCircleLongitude = 0.0;
            lastCircleLatitude = 0.0;
            lastCircleCellId = -1L;
            lastCircleTa = -1;
        }
    }

    /**
     * With added false nothing is drawn or removed here. Circles are drawn only after a GPS fix
     * has been seen, using the static latitude and longitude.
     */
    private void showTimingAdvanceOnMap(boolean added, int ta, String cellIdStr, long cellId, int cellType) {
        if (debugLogging) {
            Log.w("showTimingAdvanceOnMap", "TA " + ta + " " + cellIdStr + " " + (added ? "add" : "remove "));
        }
        if (added && gpsSeen) {
            drawTimingCircle(CellTracker.latitude, CellTracker.longitude, ta, cellIdStr, cellId, cellType);
        }
    }

    private String describeNetwork(NetworkInfo info) {
        if (info == null) {
            return "no connection";
        }
        return "NetType: \"" + info.getTypeName() + "\" \"" + info.getSubtypeName() + "\"  ";
    }

    /**
     * The readings are stored for every CDMA cell, but the status lines change only for the first
     * registered one.
     */
    private void processCdmaSignal(CellSignalStrengthCdma cdma, boolean registered, int registeredIndex, int cellIndex) {
        cdmaDbm = cdma.getCdmaDbm();
        cdmaEcio = cdma.getCdmaEcio();
        evdoDbm = cdma.getEvdoDbm();
        evdoEcio = cdma.getEvdoEcio();
        evdoSnr = cdma.getEvdoSnr();
        if (registered && registeredIndex == 0) {
            // A dBm reading counts only when it is above -120 and not Integer.MAX_VALUE
            // (unavailable).
            if (cdmaDbm > -120 && cdmaDbm != Integer.MAX_VALUE) {
                updateVoiceLine(true);
                updateRadioLine(false);
            } else if (debugLogging) {
                Log.w("processCellSignalStr", "No useful CDMA SIGNAL info cdmaDBm=" + cdmaDbm + " cdmaEcio=" + cdmaEcio);
            }
            if (evdoDbm > -120 && evdoDbm != Integer.MAX_VALUE) {
                updateRadioLine(true);
            } else if (gsmDbm < 0 && wcdmaDbm < 0 && lteDbm < 0 && nrDbm < 0) {
                updateRadioLine(true);
                setStatusText("", true);
            }
        }
    }

    private void setNetworkLine(String text) {
        setStatusText(text, false);
    }

    private void processGsmSignal(CellSignalStrengthGsm gsm, boolean registered, int registeredIndex, int cellIndex) {
        if (registered && registeredIndex == 0) {
            String cellDesc = buildCellId(1);
            // Integer.MAX_VALUE means unavailable and is stored as -1.
            if ((gsmTimingAdvance = gsm.getTimingAdvance()) != Integer.MAX_VALUE) {
                Log.e("processCellSignalStr", "Gsm Timing Advance " + gsmTimingAdvance);
            }
            if (gsmTimingAdvance == Integer.MAX_VALUE) {
                gsmTimingAdvance = -1;
            }
            int ta = gsmTimingAdvance;
            if (ta >= 0) {
                // GSM draws no circle for TA 0, unlike LTE. At 554 m per step, TA 3 gives a 1662 m
                // circle.
                if (ta > 0) {
                    if (circlesEnabled) {
                        showTimingAdvanceOnMap(true, ta, cellDesc, gsmCid, 1);
                    }
                    if (debugLogging) {
                        Log.w("processCellSignalStr", "GSM TimingAdvance " + gsmTimingAdvance);
                    }
                    if (keepScreenOn) {
                        writeCellString("// processCellSignalStr GSM  TA " + gsmTimingAdvance + "\n");
                    }
                    if (debugLogging) {
                        showMessage("GSM TA " + gsmTimingAdvance, 1, -1);
                    }
                }
            } else {
                showTimingAdvanceOnMap(false, ta, cellDesc, gsmCid, 1);
                gsmTimingAdvance = -1;
            }
        }
        gsmSignalStrength = gsm.getAsuLevel();
        extractGsmSignal(gsm);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int rssi = gsm.getRssi();
            if (debugLogging) {
                Log.w("processCellSignalStr", "GSM RSSI " + rssi);
            }
        }
        // 99 marks an unknown value
        if (gsmSignalStrength == Integer.MAX_VALUE || gsmSignalStrength < 0) {
            gsmSignalStrength = 99;
        }
        if (gsmBer == Integer.MAX_VALUE || gsmBer < 0) {
            gsmBer = 99;
        }
        // The voice and radio lines are updated only when this GSM cell is the first fresh entry
        // in the list. They are skipped when ASU is unknown and the bit error rate is unknown or
        // 0.
        if (cellIndex == 0 && registeredIndex == 0) {
            if (gsmSignalStrength == 99 && (gsmBer == 99 || gsmBer == 0)) {
                return;
            }
            updateVoiceLine(true);
            updateRadioLine(true);
        }
    }

    @SuppressLint("NewApi")
    private void processCellSignalStrengthLte(CellSignalStrengthLte lte, boolean registered, int registeredIndex, int cellIndex) {
        // Integer.MAX_VALUE (unavailable) is stored as -1.
        int dbm = lte.getDbm();
        if (dbm == Integer.MAX_VALUE) {
            dbm = -1;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            lteRssi = lte.getRssi();
        } else {
            // getRssi is only reachable through reflection before API 30
            try {
                Method method = rssiMethod;
                // When rssiMethod is null or returns null, lteRssi keeps its previous value.
                // Reflection failures are logged, not thrown.
                if (method != null) {
                    Object result = method.invoke(lte);
                    if (result != null) {
                        lteRssi = (Integer) result;
                    }
                }
            } catch (Exception e) {
                Log.e("processCellSignalStr", "getRssi failed " + lte, e);
            }
        }
        extractLteSignal(lte);
        int cqi = lte.getCqi();
        lteCqi = cqi;
        if (cqi != -1 && cqi != Integer.MAX_VALUE) {
            Log.e("processCellSignalStr", "CQI: " + lteCqi + "!");
        }
        // A preview build of API level S reports SDK 30, so its codename is checked as well.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R || Build.VERSION.CODENAME.equals("S")) {
            int cqiTableIndex = lte.getCqiTableIndex();
            if (cqiTableIndex != -1 && cqiTableIndex != Integer.MAX_VALUE) {
                Log.e("processCellSignalStr", "CqiTableIndex " + cqiTableIndex);
            }
        }
        if (registered && registeredIndex == 0) {
            String cellDesc = buildCellId(4);
            int rawTa = lteTimingAdvance = lte.getTimingAdvance();
            if (debugLogging) {
                if (rawTa != Integer.MAX_VALUE) {
                    Log.w("processCellSignalStr",
                            "TA " + lteTimingAdvance + " " + cellDesc + " ******************************************** ");
                } else {
                    Log.d("processCellSignalStr", "TA " + lteTimingAdvance + " " + cellDesc);
                }
            }
            // Integer.MAX_VALUE means unavailable and is stored as -1, so TA 0 still counts as
            // valid. For example, TA 10 draws a 1498.53 m circle.
            if (lteTimingAdvance == Integer.MAX_VALUE) {
                lteTimingAdvance = -1;
            }
            int ta = lteTimingAdvance;
            if (ta >= 0) {
                if (circlesEnabled) {
                    showTimingAdvanceOnMap(true, ta, cellDesc, lteCellId, 4);
                }
            } else {
                showTimingAdvanceOnMap(false, ta, cellDesc, lteCellId, 4);
            }
            if (dbm != 0 && lteTimingAdvance >= 0) {
                updateRadioLine(true);
                updateSignalText(false, false);
            }
        }
        if (lteRsrp != dbm) {
            Log.w("processCellSignalStr", "RSRP " + lteRsrp + " Dbm " + dbm);
        }
        if (registered && (lteRssi == Integer.MAX_VALUE || lteRsrp == -1 || lteRsrq == -1) && debugLogging) {
            Log.w("processCellSignalStr",
                    "BAD LTE " + cellIndex + " (reg)  SS " + lteRssi + " RSRP " + lteRsrp + " RSRQ " + lteRsrq + " RSSNR "
                    + lteRssnr + " TA " + lteTimingAdvance);
        }
        // The signal text is refreshed only after at least one earlier LTE update has set
        // cellTac and cellCi.
        if (registered && registeredIndex == 0 && lteRssi != Integer.MAX_VALUE && cellTac > 0 && cellCi > 0L) {
            updateCellText();
            updateSignalText(true, true);
        }
    }

    /**
     * Listeners are set up once per process (static flag) and only after permissions are granted.
     * The receiver is registered once per instance.
     */
    private void startListeners() {
        if (fineLocationGranted && !listenersStarted) {
            registerListeners();
            listenersStarted = true;
        } else {
            Log.i("startupInteractions", "Listeners already set up");
        }
        if (!receiverRegistered) {
            registerSystemReceivers();
            receiverRegistered = true;
        } else {
            Log.i("startupInteractions", "BroadcastReceiver already set up");
        }
    }

    private int cdmaGsmMmapStatus;
    private int lteMmapStatus;
    private int mmapRequestCount;
    private int mcc;
    private int mnc;
    private int lac;
    private int wcdmaAsuLevel;
    private int wcdmaLevel;
    private String localIpAddress;
    private int rsrp;
    private int rsrq;
    private int rssnr;
    private int pci;
    private int nullCellInfoCount;
    private int satelliteCount;
    private long lastGpsTime;
    private int mmapRetryCount;
    int circleCount;
    int lineCount;

    @SuppressLint("NewApi")
    private void processCellSignalStrengthNr(CellSignalStrengthNr nr, boolean registered, int registeredIndex, int cellIndex) {
        boolean debugLogging = CellTracker.debugLogging;
        String regLabel = " (reg) ";
        if (debugLogging) {
            Log.i("processCellSignalStr",
                    "NR   " + cellIndex + (registered ? " (reg) " : " (not) ") + nr);
        }
        if (keepScreenOn) {
            writeCellString("// processCellSignalStr NR  " + cellIndex + (registered ? " (reg) " : " (not) ")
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
        if (registered && (ssDbm == Integer.MAX_VALUE || rsrp == Integer.MAX_VALUE || rsrq == Integer.MAX_VALUE)) {
            if (CellTracker.debugLogging) {
                Log.w("processCellSignalStr",
                        "BAD NR " + cellIndex + " (reg)  SS " + ssDbm + " RSRP " + rsrp + " RSRQ " + rsrq + " RSSNR " + rssnr);
            }
        } else if (CellTracker.debugLogging) {
            Log.i("processCellSignalStr",
                    "NR  " + cellIndex + (!registered ? " (not) " : regLabel) + "SS " + ssDbm
                    + " RSRP " + rsrp + " RSRQ " + rsrq + " RSSNR " + rssnr);
        }
        // The CSI CQI getters exist only from API 31. The "S" codename covers preview builds that
        // still report 30.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R || Build.VERSION.CODENAME.equals("S")) {
            Log.e("processCellSignalStr", "LTE CQI " + nr.getCsiCqiReport());
            Log.e("processCellSignalStr", "LTE CQI TableIndex " + nr.getCsiCqiTableIndex());
        }
        // Only the first registered cell drives the display. Other cells are only logged.
        if (registered && registeredIndex == 0) {
            radioTypeName(7);
            // The display is not updated until a usable signal, at least one cell and an update
            // time exist.
            if (ssDbm != Integer.MAX_VALUE && cellTac > 0 && cellCi > 0L) {
                updateRadioLine(true);
                updateCellText();
                updateSignalText(true, true);
            }
        }
    }

    private String getMapState() {
        // Zoom is refreshed from the map when one exists, otherwise the last stored value is
        // reported.
        if (map != null) {
            zoom = map.getCameraPosition().zoom;
        }
        return " Zoom: " + zoom + " Satellite: " + satelliteView + " Terrain: " + terrainView + " Center: " + centerOnLocation
                + " CellWrite: " + cellWriteEnabled + " GpsWrite: " + gpsWriteEnabled + " Mmap: " + mmapEnabled
                + " Circles: " + circlesEnabled + " Background: " + background + " Sound: " + soundEnabled
                + " Latitude: " + latitude + " Longitude: " + longitude;
    }

    private void processCellSignalStrengthWcdma(CellSignalStrengthWcdma wcdma, boolean registered, int registeredIndex, int cellIndex) {
        boolean debugLogging = CellTracker.debugLogging;
        String regLabel = " (reg) ";
        if (debugLogging) {
            Log.i("processCellSignalStr",
                    "WCDMA " + cellIndex + (registered ? " (reg) " : " (not) ") + wcdma);
        }
        if (keepScreenOn) {
            writeCellString("// processCellSignalStr WCDMA " + cellIndex + (!registered ? " (not) " : regLabel)
                    + wcdma + "\n");
        }
        wcdmaAsuLevel = wcdma.getAsuLevel();
        extractWcdmaSignal(wcdma);
        int asuLevel = wcdmaAsuLevel;
        // An unavailable (MAX_VALUE) or negative ASU is normalised to 99. The level below gets the
        // same treatment after extractWcdmaSignal.
        if (asuLevel == Integer.MAX_VALUE || asuLevel < 0) {
            wcdmaAsuLevel = 99;
        }
        int level = wcdmaLevel;
        if (level == Integer.MAX_VALUE || level < 0) {
            wcdmaLevel = 99;
        }
        if (registered && registeredIndex == 0) {
            // Nothing is shown when ASU is 99 and the level is 99 or 0.
            if (wcdmaAsuLevel == 99) {
                int currentLevel = wcdmaLevel;
                if (currentLevel == 99 || currentLevel == 0) {
                    return;
                }
            }
            updateVoiceLine(true);
            updateRadioLine(false);
        }
    }

    private void stopInteractions() {
        if (listenersStarted) {
            stopListeners();
            listenersStarted = false;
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

    private void fetchAllCellInfo() {
        // Without the permission nothing is queried and handlerScheduled is left unchanged.
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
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
                    if (keepScreenOn) {
                        writeCellString("// GetAllCellInfosTask Null cellInfos " + allCellInfo + "!\n");
                    }
                    resetCellState();
                    // only report on the first of consecutive empty results
                    if (nullCellInfoCount++ == 0) {
                        refreshDisplay(true);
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

    @SuppressLint("NewApi")
    private void stopListeners() {
        if (!listenersStarted) {
            return;
        }
        if (telephonyManager != null && phoneListening) {
            // Removal must match how the listener was added. It was added with listen, so it is removed
            // with listen and LISTEN_NONE (0).
            {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                if (debugLogging) {
                    Log.e("stopListeners", "PhoneStateListener.LISTEN_NONE");
                }
            }
            phoneListening = false;
        }
        if (this.locationManager != null && locationUpdatesRequested) {
            // Without the fine location permission the updates are not removed, and
            // locationUpdatesRequested stays true so a later call tries again.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                this.locationManager.removeUpdates(locationListener);
                locationUpdatesRequested = false;
            } else {
                Log.e("stopListeners", "ACCESS_FINE_LOCATION permission not granted");
            }
        }
        LocationManager manager = this.locationManager;
        // The GNSS callback is unregistered whenever it is registered, even if gpsWriteEnabled was
        // cleared after registration.
        if (manager != null && gnssCallbackRegistered) {
            manager.unregisterGnssStatusCallback(gnssStatusCallback);
            gnssCallbackRegistered = false;
        }
        // Cleared even when one of the removals above was skipped.
        listenersStarted = false;
    }

    // first non-loopback address containing a dot (IPv4)
    private String getAndroidIp() {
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
    private int loadMmapData(InputStream stream, int updateType) {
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
            return classifyException(e);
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
            // Update types 4 and 7 write the lte* fields. Every other type writes the cell* and
            // cdmaGsm* fields.
            if (updateType != 4 && updateType != 7) {
                cellLatitude = lat;
                cellLongitude = lng;
                cdmaGsmAccuracy = accuracy;
                cdmaGsmMmapStatus = result;
            } else {
                lteLatitude = lat;
                lteLongitude = lng;
                lteAccuracy = accuracy;
                lteMmapStatus = result;
            }
        }
        // An error zeroes the coordinates and accuracy even when a location was parsed above, so a
        // response carrying both ends with 0,0 and accuracy 0. The status field written above
        // keeps its value.
        if (hasError) {
            Log.e("readMmapData", "error code: " + code + " reason: " + reason + " message: " + message + " domain: " + domain);
            if (updateType != 4 && updateType != 7) {
                cdmaGsmAccuracy = 0;
                cellLatitude = cellLongitude = 0;
            } else {
                lteAccuracy = 0;
                lteLatitude = lteLongitude = 0;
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
    private void initReflectionMethods(boolean verbose) {
        // These LTE getters are looked up only below API 29.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
                lteSignalStrengthMethod = SignalStrength.class.getDeclaredMethod("getLteSignalStrength");
                if (verbose) {
                    Log.v("getByReflection", lteSignalStrengthMethod.toString());
                }
                lteRsrpMethod = SignalStrength.class.getDeclaredMethod("getLteRsrp");
                if (verbose) {
                    Log.v("getByReflection", lteRsrpMethod.toString());
                }
                lteDbmMethod = SignalStrength.class.getDeclaredMethod("getLteDbm");
                if (verbose) {
                    Log.v("getByReflection", lteDbmMethod.toString());
                }
                lteRsrqMethod = SignalStrength.class.getDeclaredMethod("getLteRsrq");
                if (verbose) {
                    Log.v("getByReflection", lteRsrqMethod.toString());
                }
                lteRssnrMethod = SignalStrength.class.getDeclaredMethod("getLteRssnr");
                if (verbose) {
                    Log.v("getByReflection", lteRssnrMethod.toString());
                }
                lteCqiMethod = SignalStrength.class.getDeclaredMethod("getLteCqi");
                if (verbose) {
                    Log.v("getByReflection", lteCqiMethod.toString());
                }
            } catch (Exception e) {
                Log.e("getByReflection", "Exception SignalStrength class " + e);
            }
        }
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                tdScdmaDbmMethod = SignalStrength.class.getDeclaredMethod("getTdScdmaDbm");
                if (verbose) {
                    Log.v("getByReflection", tdScdmaDbmMethod.toString());
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                cellSignalStrengthsMethod = SignalStrength.class.getDeclaredMethod("getCellSignalStrengths");
                if (verbose) {
                    Log.v("getByReflection", cellSignalStrengthsMethod.toString());
                }
            }
        } catch (Exception e) {
            Log.e("getByReflection", "Exception SignalStrength class " + e);
        }
        try {
            // getMethod finds public methods, including inherited ones. getDeclaredMethod finds
            // methods of any access, but only those declared on the class itself.
            gsmBerMethod = SignalStrength.class.getMethod("getGsmBitErrorRate");
            if (verbose) {
                Log.e("getByReflection", gsmBerMethod.toString() + " ******************************************** ");
            }
        } catch (Exception e) {
            Log.e("getByReflection", "Exception SignalStrength class " + e);
        }
        try {
            rssiMethod = CellSignalStrengthLte.class.getMethod("getRssi");
            if (verbose) {
                Log.v("getByReflection", rssiMethod.toString());
            }
        } catch (Exception e) {
            Log.e("getByReflection", "Exception CellSignalStrengthLte class " + e);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                bitErrorRateMethod = CellSignalStrengthGsm.class.getMethod("getBitErrorRate");
                if (verbose) {
                    Log.e("getByReflection", bitErrorRateMethod.toString() + " ******************************************** ");
                }
            } catch (Exception e) {
                Log.e("getByReflection", "Exception CellSignalStrengthGsm class " + e);
            }
        }
        try {
            getNetworkTypeName = TelephonyManager.class.getDeclaredMethod("getNetworkTypeName", int.class);
            if (verbose) {
                Log.v("getByReflection", getNetworkTypeName.toString());
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                networkClassMethod = TelephonyManager.class.getDeclaredMethod("getNetworkClass", int.class);
                if (verbose) {
                    Log.v("getByReflection", networkClassMethod.toString());
                }
            }
        } catch (Exception e) {
            Log.e("getByReflection", "Exception TelephonyManager class " + e);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                getResponderLocationMethod = RangingResult.class.getDeclaredMethod("getUnverifiedResponderLocation");
                if (verbose) {
                    Log.e("getByReflection", getResponderLocationMethod.toString() + " ******************************************** ");
                }
            } catch (Exception e) {
                Log.e("getByReflection", "Exception RangingResult class " + e);
            }
            // Falls back to getResponderLocation when getUnverifiedResponderLocation is not found.
            if (getResponderLocationMethod == null) {
                try {
                    getResponderLocationMethod = RangingResult.class.getDeclaredMethod("getResponderLocation");
                    if (verbose) {
                        Log.e("getByReflection", getResponderLocationMethod.toString() + " ******************************************** ");
                    }
                } catch (Exception e) {
                    Log.e("getByReflection", "Exception RangingResult class " + e);
                }
            }
        }
    }

    private void recenterIfValid(String tag, double pointLatitude, double pointLongitude) {
        // 0,0 is treated as "no fix" and skipped. A point such as 0, 12.5 still recenters.
        if (pointLatitude != 0.0 || pointLongitude != 0.0) {
            recenterLatLng(tag, new LatLng(pointLatitude, pointLongitude));
        }
    }

    private String getSimOperatorName() {
        if (telephonyManager == null) {
            return null;
        }
        // Also stores the SIM operator in simOperator. Returns null when there is no
        // TelephonyManager.
        return lookupOperatorName(simOperator = telephonyManager.getSimOperator());
    }

    private void recenterLatLng(String tag, LatLng point) {
        if (debugLogging) {
            Log.v(tag, "recenterPoint LatLng " + point);
        }
        // Assumes map is set. Neither this method nor recenterPoint checks for null.
        map.moveCamera(CameraUpdateFactory.newLatLng(point));
    }
    private static final int MAX_CELL_LINES = 3333;
    private static final int MAX_GPS_LINES = 6666;
    private static CellId.BaseStationFile baseTable = null;
    private int cellLogFileNumber;
    private int gpsLogFileNumber;
    private boolean gpsWriting;
    MarkerOptions cellPolyline;
    int lastCdmaLookupSid;
    int lastCdmaLookupBid;
    boolean cdmaMatchFound;
    int lastGsmLookupCid;
    int lastGsmLookupMcc;
    int lastGsmLookupMnc;

    @SuppressLint("NewApi")
    private void registerListeners() {
        // The flag is static, so listeners start once per process, not once per activity instance.
        if (listenersStarted) return;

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

    private void fetchMmapLocation(final int type, final int mcc, final int mnc, final int lac,
                                     final long cellId, final String info) {
        int status;
        // Types 4 and 7 are tagged 3 and all other types 2, so the two kinds of traffic are
        // counted apart. The same split picks the LTE or CDMA/GSM fields further down.
        TrafficStats.setThreadStatsTag((type == 4 || type == 7) ? 3 : 2);

        try {
            // The API key goes straight after "?key=". The debug key is chosen whenever
            // debugLogging is on.
            String urlString = getString(R.string.geolocationUrl) + "?key=";
            urlString += debugLogging ? getString(R.string.apiKeyDebug)
                    : getString(R.string.apiKeyRelease);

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
                // The service answers an error with its JSON body and an HTTP error status.
                try (InputStream inputStream = urlConnection.getResponseCode() < 400
                        ? urlConnection.getInputStream() : urlConnection.getErrorStream()) {
                    status = loadMmapData(inputStream, type);
                    if (status == 0) {
                        String logMessage = "MMAP (code " + status + ") for " + mcc + ":" + mnc + ":" + lac + ":" + cellId;
                        if (type == 4 || type == 7)
                            logMessage += " (" + lteLatitude + ", " + lteLongitude + ") " + lteAccuracy;
                        else
                            logMessage += " (" + cellLatitude + ", " + cellLongitude + ") " + cdmaGsmAccuracy;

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

        // The status goes to lteStatus or cdmaGsmStatus, by type. The
        // footprint registry gets an entry only when status is 0.
        if (type == 4 || type == 7) {
            lteStatus = status;
            if (status == 0)
                FootPrint.FootPrintList.add(mcc, mnc, lac, cellId, type, lteLatitude, lteLongitude, lteAccuracy);
        }
        else {
            cdmaGsmStatus = status;
            if (status == 0)
                FootPrint.FootPrintList.add(mcc, mnc, lac, cellId, type, cellLatitude, cellLongitude, cdmaGsmAccuracy);
        }

        // showMmapResult runs through the handler, not on the calling thread, and only after the
        // status fields are set.
        handler.post(() -> {
            showMmapResult(type, info, cellId);
        });
    }

    private void restoreInstanceState(Bundle bundle) {
        try {
            // The zoom is always stored, but applied to the map only if the map already exists.
            float zoomLevel = zoom = bundle.getFloat("Zoom", zoom);
            if (map != null)
                map.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel));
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
        updateAccuracyLine(true);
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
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
        String logLine = buildCellRow(cellEvent);
        // On a failed write the file is closed and the row is not counted.
        if (!writeCellString(logLine)) {
            closeCellFile();
            cellWriting = false;
            return;
        }

        ++cellRowCount;
        cellLineCount++;
        // Rollover happens when the count first exceeds MAX_CELL_LINES. If the count starts at 0,
        // that is on the 3334th row.
        if (cellLineCount > MAX_CELL_LINES) {
            closeCellFile();
            setupCellFile("cell");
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
            // The stream is closed and dropped here, so every later call returns false at once.
            closeCellFile();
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

    private void clearCdmaGsmBaseMarker() {
        if (cdmaGsmMarker != null) {
            cdmaGsmMarker.remove();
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
            closeCrashFile();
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

        fetchIpAddressAsync(getString(R.string.whatsMyIp1),
                getString(R.string.whatsMyIp2));
    }

    private boolean lookupCdmaLatLng(int sid, int nid, int bid) {
        // Zero or negative IDs are rejected without touching any cached state.
        if (sid <= 0 || nid <= 0 || bid <= 0)
            return false;
        if (baseStationCount == 0)   {
            cdmaMatchFound = false;
            return false;
        }
        if (baseStationCount < 0 || baseTable == null)
            return false;

        // A repeat of the last IDs returns the cached result without a table lookup.
        if (sid == lastCdmaLookupSid && nid == lastCdmaLookupNid && bid == lastCdmaLookupBid) {    // Only look up different ones
            if (debugLogging)
                Log.d("lookupCdmaLatLng", "Ignoring repeated CDMA lookup request for " + sid + ":" + nid + ":"
                        + bid + " " + (cdmaMatchFound ? "" : "not ") + "in table");
            if (cdmaMatchFound) {
                baseLatitude = cdmaTablePosition.first;
                baseLongitude = cdmaTablePosition.second;
            }
            return cdmaMatchFound;
        }
        // The IDs are saved before the lookup, so a miss is cached as well as a hit.
        lastCdmaLookupSid = sid;
        lastCdmaLookupNid = nid;
        lastCdmaLookupBid = bid;

        // CDMA lookups pass 0 in the first slot, followed by sid, nid and bid.
        final Pair<Double, Double> pair = baseTable.lookup(0, sid, nid, bid);
        cdmaTablePosition = pair;

        double lat = pair.first;
        double lng = pair.second;
        // A zero in either coordinate counts as not found.
        if (lat != 0.0 && lng != 0.0) {
            baseLatitude = lat;
            baseLongitude = lng;
            // Only a CDMA hit sets basePositionKnown. A miss leaves it unchanged.
            basePositionKnown = true;
            cdmaLocationSet = true;
            if (debugLogging)
                Log.d("lookupCdmaLatLng", sid + ":" + nid + ":" + bid + " -> " + lat + " " + lng);
            cdmaMatchFound = true;
            return true;
        } else {
            if (debugLogging)
                Log.d("lookupCdmaLatLng", sid + ":" + nid + ":" + bid + " not in table");
            cdmaLocationSet = false;
            cdmaMatchFound = false;
        }
        return false;
    }

    private void clearCdmaGsmLookupCircle() {
        if (cellMarker != null) {
            cellMarker.remove();
            cellMarker = null;
        }
        if (cdmaGsmLookupCircle != null) {
            cdmaGsmLookupCircle.remove();
            cdmaGsmLookupCircle = null;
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
            gpsWriting = false;
            return;
        }

        ++gpsRowCount;
        ++gpsLineCount;
        // Rollover happens when the count first exceeds MAX_GPS_LINES (6666).
        if (gpsLineCount > MAX_GPS_LINES) {
            closeGpsFile();
            setupGpsFile("gps");
        }
        gpsWriting = false;
    }

    /**
     * The vendors list is filled by a new worker thread on every call.
     */
    private void startMacVendorLookup(final List<MacAddress> bssidMacs, final int count) {
        final String urlBase = getString(R.string.macVendor2);
        final List<String> vendors = new ArrayList<String>();

        Runnable task = () -> lookupMacVendors(count, bssidMacs, urlBase, vendors);
        new Thread(task).start();
    }

    private boolean lookupGsmLatLng(int lac, int cid, int mcc, int mnc) {
        // Zero or negative values in any field are rejected without touching the cached state.
        if (lac <= 0 || cid <= 0 || mcc <= 0 || mnc <= 0)
            return false;
        if (baseStationCount == 0) {
            gsmMatchFound = false;
            return false;
        }
        if (baseStationCount < 0 || baseTable == null)
            return false;

        // The GSM path caches its hit or miss in gsmMatchFound, the same way the CDMA path uses
        // cdmaMatchFound.
        if (lac == lastGsmLookupLac && cid == lastGsmLookupCid && mcc == lastGsmLookupMcc && mnc == lastGsmLookupMnc) {    // Only look up different ones
            if (debugLogging)
                Log.d("lookupGsmLatLng", "Ignoring repeated GSM lookup request for " + lac + ":" + cid + " " + mcc + ":"
                        + mnc + " " + (gsmMatchFound ? "" : "not ") + "in table");
            if (gsmMatchFound) {
                baseLatitude = gsmTablePosition.first;
                baseLongitude = gsmTablePosition.second;
            }
            return gsmMatchFound;
        }
        // Saved before the lookup, so a repeated miss also skips the table.
        lastGsmLookupLac = lac;
        lastGsmLookupCid = cid;
        lastGsmLookupMcc = mcc;
        lastGsmLookupMnc = mnc;

        final Pair<Double, Double> pair = baseTable.lookup(lac, cid, mcc, mnc);
        gsmTablePosition = pair;

        double lat = pair.first;
        double lng = pair.second;
        // A zero in either coordinate counts as not found.
        if (lat != 0.0 && lng != 0.0) {
            baseLatitude = lat;
            baseLongitude = lng;
            gsmLocationKnown = true;
            if (debugLogging)
                Log.d("lookupGsmLatLng", lac + ":" + cid + " " + mcc + ":" + mnc + " -> " + lat + " " + lng);
            gsmMatchFound = true;
            return true;
        } else {
            if (debugLogging)
                Log.d("lookupGsmLatLng", lac + ":" + cid + " " + mcc + ":" + mnc + " not in table");
            gsmLocationKnown = false;
            gsmMatchFound = false;
        }
        return false;
    }

    private void clearLteLookupCircle() {
        if (mapCircle != null) {
            mapCircle.remove();
            mapCircle = null;
        }
        if (lteLookupCircle != null) {
            lteLookupCircle.remove();
            lteLookupCircle = null;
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
            // The stream is closed and dropped here, so writeGpsRow returns at once afterwards.
            closeGpsFile();
            return false;
        }
        return true;
    }      // enable for debug info
    private static boolean locationRequired = true;
    private static boolean writeStorageRequired = true;
    private static boolean readStorageRequired = true;
    private static boolean phoneStateRequired = true;
    private int refreshCount;
    long startTime;
    private int lteLevel;
    private int lteAsu;
    private int nrPci;
    private int nrSsRsrp;
    private int nrSsRsrq;
    private int nrSsSinr;
    private int nrCsiRsrp;
    private int nrCsiRsrq;
    private int lastCdmaMnc;
    private int lastCdmaNetworkId;
    private long lastCdmaBaseId;
    private int lastLteMnc;
    private int evdoSnr2;
    private String deviceModel;
    private Method signalMethod;
    Marker myLocationMarker;
    MarkerOptions myLocationOverlay;
    MarkerOptions lteOverlay;
    int usedSatellites;
    int trackedSatellites;
    int lastLookupMcc;
    int lastLookupMnc;
    int lastLookupTac;
    long lastLookupCi;
    boolean lastLookupFound;
    // The table positions of the last CDMA and GSM lookups, for a repeat of the same ids.
    private Pair<Double, Double> cdmaTablePosition;
    private Pair<Double, Double> gsmTablePosition;

    /**
     * Returns the cached fix from the best provider for fine, high-accuracy criteria. It returns
     * null without permission, location manager, provider or cached fix, and never starts a new
     * fix.
     */
    private Location getMyLocation() {
        int locationPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        if (locationPermission != PackageManager.PERMISSION_GRANTED) {
            Log.e("getMyLocation", "ACCESS_FINE_LOCATION permission not granted (yet)");
            return null;
        }
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
        criteria.setPowerRequirement(Criteria.POWER_HIGH);
        if (manager == null)
            return null;
        // With enabledOnly false a disabled provider can be chosen; its state is only logged.
        String provider = manager.getBestProvider(criteria, false);
        if (provider == null) {
            Log.e("getMyLocation", "getBestProvider returned null");
            return null;
        }
        boolean enabled = manager.isProviderEnabled(provider);
        Location location = manager.getLastKnownLocation(provider);
        if (location == null) {
            Log.e("getMyLocation", "Location is null. Provider: " + provider + " " +
                    criteria + " " + (enabled ? "" : "not ") + "enabled");
            return null;
        }
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        long time = location.getTime();
        // Taken from the fix itself, so the log names the provider that produced it.
        provider = location.getProvider();
        enabled = manager.isProviderEnabled(provider);
        if (debugLogging)
            Log.i("getMyLocation", "Provider: " + provider + " " + criteria +
                " " + (enabled ? "" : "not ")+
                    "enabled " + latitude + " " + longitude + " " +
                formatTimestamp(time));
        return location;
    }

    /*
     *    Look up the position of an LTE cell (MCC, MNC, TAC, CI) in the base station table
     */
    private boolean lookupLteLatLng(int mcc, int mnc, int tac, long ci ) {
        // Non-positive fields return before any cached key or lteLookupValid is changed, so the
        // previous lookup state survives.
        if (mcc <= 0 || mnc <= 0 || tac <= 0 || ci <= 0) return false;
        if (baseStationCount == 0) {
            lastLookupFound = false;
            return false;
        } else if (baseStationCount < 0 || baseTable == null)
            return false;
        // don't repeat a lookup identical to the previous one
        else if (mcc == lastLookupMcc && mnc == lastLookupMnc && tac == lastLookupTac && ci == lastLookupCi) {
            if (debugLogging) Log.d("lookupLteLatLng", "Ignoring repeated LTE lookup request for " +
                    mcc + ":" + mnc + " " + tac + ":" + ci + " " + (lastLookupFound ? "" : "not ") + "in table");
            return lastLookupFound;
        }
        // The key is stored before the lookup, so a miss is cached too. An identical later request
        // returns false without touching the table.
        lastLookupMcc = mcc;
        lastLookupMnc = mnc;
        lastLookupTac = tac;
        lastLookupCi = ci;
        Pair<Double, Double> latlng = baseTable.lookup(mcc, mnc, tac, ci);
        double llLatitude = latlng.first;
        double llLongitude = latlng.second;
        // Zero in either coordinate is the not-found result. Only a hit moves the LTE base position
        // and sets lteLookupValid.
        if (llLatitude != 0.0 && llLongitude != 0.0) {
            lteBaseLatitude = llLatitude;
            lteBaseLongitude = llLongitude;
            if (debugLogging) Log.d("lookupLteLatLng", mcc + ":" + mnc +
                    " " + tac + ":" + ci + " -> " + llLatitude + " " + llLongitude);
            lteLookupValid = true;
            lastLookupFound = true;
        } else {
            if (debugLogging) Log.d("lookupLteLatLng", mcc + ":" + mnc +
                    " " + tac + ":" + ci + " not in table");
            lteLookupValid = false;
            lastLookupFound = false;
        }
        return lastLookupFound;
    }

    private void clearLteBaseMarker() {
        if (lteMarker != null) {
            // The field is nulled after remove(), so repeated calls do nothing.
            lteMarker.remove();
            lteMarker = null;
        }
    }

    private void writeMmapData(HttpURLConnection connection, int mcc, int mnc, int tac, long ci, int tech) {
        final String identity = makeIdentity(tech, mcc, mnc, tac, ci);

        if (debugLogging) Log.d("writeMmapData", "ID is " + identity);
        String body = buildLocationJson(tech, mcc, mnc, tac, ci);
        // No body means nothing is written and the connection is left as it is.
        if (body == null) return;
        // Fixed-length mode must be set before getOutputStream() is called.
        connection.setFixedLengthStreamingMode(body.length());
        try (OutputStream outputStream = connection.getOutputStream()) {
            try (DataOutputStream dataOutputStream =
                         new DataOutputStream(outputStream)) {
                dataOutputStream.write(body.getBytes(StandardCharsets.UTF_8));
                dataOutputStream.flush();
                dataOutputStream.close();
            } catch (Exception e) {
                Log.e("writeMmapData", "" + e);
            }
            outputStream.close();
        } catch (Exception e) {
            Log.e("writeMmapData", "" + e);
        }
    }

    private void logNetworkingInfo() {
        // A missing connectivityManager is logged even with debugLogging off; the network list is
        // logged only with it on.
        if (connectivityManager == null) {
            Log.e("getNetworkingInfo", "mConnectivityManager is null");
            return;
        }
        if (debugLogging) {
            Network[] allNetworks = connectivityManager.getAllNetworks();
            if (allNetworks.length == 1)
                Log.i("getNetworkingInfo", "There is " +
                        allNetworks.length + " network:");
            else
                Log.i("getNetworkingInfo", "There are " +
                        allNetworks.length + " networks:");
            int index = 0;
            for (Network network : allNetworks)
                Log.i("getNetworkingInfo", index++ + " " +
                        describeNetwork(connectivityManager.getNetworkInfo(network)));
        }
    }

    private void requestMmapLocation(int mcc, int mnc, int tac, long ci, int tech) {
        final String identity = makeIdentity(tech, mcc, mnc, tac, ci);
        if (CellTracker.debugLogging) Log.d("requestMmapLocation", identity);
        // Tech 4 is the branch labelled LTE in the messages; every other value takes the CDMA/GSM
        // path.
        if (tech == 4) {
            // Non-positive IDs and the listed sentinel values count as a bad cell ID. The LTE
            // position and accuracy are cleared so the last cell's coordinates are not shown for
            // it.
            if (mnc <= 0 || tac <= 0 || ci <= 0 || tac == 0xffff || ci == 0xffff || ci == 0x0fffffff ||
                    tac == Integer.MAX_VALUE || ci == Integer.MAX_VALUE) {
                String cellIdentity = "Bad cell ID (LTE) " + identity;
                if (CellTracker.debugLogging) Log.w("requestMmapLocation", cellIdentity);
                lteStatus = 9;
                line8View.setText(cellIdentity);
                showLteOnMap(false, lteSectorDigit, identity, ci);
                lteAccuracy = 0;
                lteLatitude = lteLongitude = 0;
                return;
            }
            // don't bother with repeat requests
            if (ci == lastLteCi && tac == lastLteTac && mnc == lastLteMnc &&
                    lteRepeatCount++ < 32) {
                if (CellTracker.debugLogging)
                    Log.d("requestMmapLocation", "Ignoring repeated MMAP request  (LTE) " +
                            identity + " " + lteLatitude + " " + lteLongitude + " " + lteRepeatCount);
                return;
            }
            // A footprint already known locally replaces the network request. Its identity becomes
            // the last request, and the follow-up is posted to the handler.
            final FootPrint fp = FootPrint.FootPrintList.find(mcc, mnc, tac, ci, tech);
            if (fp != null) {
                lteLatitude = fp.getLatitude();
                lteLongitude = fp.getLongitude();
                lteAccuracy = fp.getSignal();
                lteStatus = 0; // a footprint is kept only for a found cell
                lteRepeatCount = 0;
                lastLteMnc = mnc;
                lastLteTac = tac;
                lastLteCi = ci;
                handler.post(() -> showMmapResult(tech, identity, ci));
                return;
            }
            // Unknown cell: the coordinates are zeroed before the background fetch, so the old
            // position is not shown while it runs.
            lteRepeatCount = 0;
            lastLteMnc = mnc;
            lastLteTac = tac;
            lastLteCi = ci;
            lteAccuracy = 0;
            lteLatitude = lteLongitude = 0;
        }
        else {  // handle other technologies
                
            // In this branch tac carries the network id and ci the base id, as the lastCdma*
            // fields record. Bad or sentinel values clear the shown position and stop before any
            // cache or network use.
            if (mnc <= 0 || tac <= 0 || ci <= 0 || tac == 0xffff || ci == 0xffff || ci == 0x0fffffff || tac == Integer.MAX_VALUE || ci == Integer.MAX_VALUE) {
                String cellIdentity = "Bad cell ID (CDMA/GSM)  " + identity;
                if (CellTracker.debugLogging) Log.w("requestMmapLocation", cellIdentity);
                cdmaGsmStatus = 9;
                cdmaGsmStatusView.setText(cellIdentity);
                showCdmaGsmOnMap(false, sectorDigit, identity, ci);
                cdmaGsmAccuracy = 0;
                cellLatitude = cellLongitude = 0;
                return;
            }
            if (ci == lastCdmaBaseId && tac == lastCdmaNetworkId && mnc == lastCdmaMnc && cdmaRepeatCount++ < 32) {
                if (CellTracker.debugLogging)
                    Log.d("requestMmapLocation", "Ignoring repeated MMAP request  (CDMA/GSM) " + identity + " " + cellLatitude + " " + cellLongitude + " " + cdmaRepeatCount);
                return;
            }
            final FootPrint fp = FootPrint.FootPrintList.find(mcc, mnc, tac, ci, tech);
            if (fp != null) {
                cellLatitude = fp.getLatitude();
                cellLongitude = fp.getLongitude();
                cdmaGsmAccuracy = fp.getSignal();
                cdmaGsmStatus = 0; // a footprint is kept only for a found cell
                cdmaRepeatCount = 0;
                lastCdmaMnc = mnc;
                lastCdmaNetworkId = tac;
                lastCdmaBaseId = ci;
                handler.post(() -> showMmapResult(tech, identity, ci));
                return;
            }
            cdmaRepeatCount = 0;
            lastCdmaMnc = mnc;
            lastCdmaNetworkId = tac;
            lastCdmaBaseId = ci;
            cdmaGsmAccuracy = 0;
            cellLatitude = cellLongitude = 0;
        }
        // not known locally: query the geolocation service in the background
        Runnable mmapAction = () -> fetchMmapLocation(tech, mcc, mnc, tac, ci, identity);
        // exitCode counts background fetches for this instance and is never reset here. Once it
        // reaches 5000, every further request is refused and only logged. The increment also
        // happens on refused calls.
        if (exitCode++ < 5000)
            new Thread(mmapAction).start();
        else Log.e("requestMmapLocation", "Exceeded geolocation API limit " + exitCode);
    }

    /*
     *      Ask for location, storage and phone permissions
     */
    private void requestMissingPermissions() {
        if (debugLogging) Log.v("getPermissions", "in [getPermissions()]...");
        int requestNumber = 0;
        // Five slots, one per permission that can be requested. The array is trimmed to the filled
        // count because requestPermissions takes the whole array.
        String[] permissionsRequested = new String[5];
        if (locationRequired && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
            permissionsRequested[requestNumber++] =
                    Manifest.permission.ACCESS_COARSE_LOCATION;
        // The fine-location check is gated on locationRequired as well.
        if (locationRequired) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)
                permissionsRequested[requestNumber++] =
                        Manifest.permission.ACCESS_FINE_LOCATION;
            else fineLocationGranted = true;
        }
        if (writeStorageRequired) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
                permissionsRequested[requestNumber++] =
                        Manifest.permission.WRITE_EXTERNAL_STORAGE;
            else writeStorageGranted = true;
        }
        if (readStorageRequired) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
                permissionsRequested[requestNumber++] =
                        Manifest.permission.READ_EXTERNAL_STORAGE;
        }
        if (phoneStateRequired && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
                PackageManager.PERMISSION_GRANTED)
            permissionsRequested[requestNumber++] =
                    Manifest.permission.READ_PHONE_STATE;
        if (requestNumber > 0) {
            if (debugLogging) Log.v("getPermissions", "Need to ask for "
                    + requestNumber + " permissions");
            if (requestNumber < permissionsRequested.length)
                permissionsRequested = Arrays.copyOf(permissionsRequested, requestNumber);
            for (String permission : permissionsRequested)
                if (debugLogging) Log.v("getPermissions", permission);
            requestPermissions(permissionsRequested, 0);
        }
    }  // requestMissingPermissions()

    /*
     *    Header line of the CSV log file
     */
    private String buildCsvHeader() {
        StringBuilder line = new StringBuilder();
        line.append("id,source,mTime,date,time,connection,c_dt,")
                .append("MCC,MNC,LAC,CID,PSC,SID,NID,BID,s_dt,gsmSS,gsmBER,")
                .append("Cdma_Lat,Cdma_Lon,CDMA_dBm,CDMA_Ecio,EvDo_dBm,EvDo_Ecio,")
                .append("EvDo_Snr,TAC,CI,PCI,lteSS,lteRsrp,lteRsrq,lteRssnr,")
                .append("lteCqi,n_dt,NetworkType,g_dt,Provider,Phone_Lat,")
                .append("Phone_Lon,Phone_Alt,Accuracy,Speed,Bearing,UsedSats,")
                .append("TrackedSats")
                .append(",mmap_cdmagsm_Lat,mmap_cdmagsm_Lon,mmap_cdmagsm_Accuracy,")
                .append("mmap_LTE_Lat,mmap_LTE_Lon,mmap_LTE_Accuracy")
                .append(",ARFCN,BSIC,UARFCN,")
                .append("EARFCN,NRARFCN,LTE_TA,GSM_TA")
                .append(",21.04.14\n");
        String log = line.toString();
        return log;
    }

    /**
     * Unknown values use -1, except timing advance and RSSI, which use Integer.MAX_VALUE. Any
     * check must test the sentinel that field actually uses.
     */
    private void resetCellState() {
        cellMnc = -1;
        cellMcc = -1;
        ltePci = -1;
        lteLevel = 0;
        bandwidth = Integer.MAX_VALUE;
        earfcn = -1;
        lteTac = 0;
        lteCellId = 0L;
        lteCqi = -1;
        lteRssi = -1;
        lteRsrp = -1;
        lteRsrq = -1;
        lteRssnr = Integer.MAX_VALUE;
        lteTimingAdvance = -1;
        nrSsSinr = -1;
        nrSsRsrq = -1;
        nrSsRsrp = -1;
        lteRssi = Integer.MAX_VALUE;
        nrCsiRsrq = -1;
        nrCsiRsrp = -1;
        String message = "LTE  " + getString(R.string.noregistered);
        line8View.setText(message);
    }

    /*
     *  Log more phone and data related info
     */
    private void logPhoneInfo() {
        if (telephonyManager == null)
            return;
        final String iso = telephonyManager.getSimCountryIso();
        simOperator = telephonyManager.getSimOperator();
        final String simOperatorName = telephonyManager.getSimOperatorName();
        if (debugLogging) Log.d("getPhoneInfo", "SimOperator: \"" +
                        simOperator + "\" SimOperatorName: \"" + simOperatorName +
                        "\" SimCountryCode: \"" + iso + "\"");
        // The SIM operator string is parsed with true; the log line after it shows simMcc and
        // simMnc.
        if (simOperator != null) parseOperator(simOperator, true);
        if (debugLogging) Log.d("getPhoneInfo", "SIM PhoneType: " + radioTypeName(phoneType) + " MCC:MNC " + simMcc + ":" + simMnc);
        // The modem-count calls need API 30, so older releases stop here after the SIM operator
        // has been parsed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        final int activeModems = telephonyManager.getActiveModemCount();
        final int modemCount = telephonyManager.getSupportedModemCount();
        final String message = "Active modem count " + activeModems + ", supported modem count " + modemCount;
        if (debugLogging) {
            if (activeModems > 1 || modemCount > 1) Log.w("getPhoneInfo", message);
            else Log.d("getPhoneInfo", message);
        }
    }

    /**
     * The repeat counters start at Integer.MAX_VALUE so the next request is not skipped.
     * lastCircleCellId and lastCircleTa use -1 as not yet set.
     */
    private void resetLocationState() {
        lastCircleLongitude = lastCircleLatitude = 0;
        lastCircleCellId = -1;
        lastCircleTa = -1;
        cellLocation = null;
        signalStrength = null;
        lastCellTrigger = CellEvent.NOREASON;
        evdoSnr2 = cellLocationRepeatCount = signalRepeatCount = lteRepeatCount =
                cdmaRepeatCount = Integer.MAX_VALUE;
        lastChangeTime = 0L;
    }

    /*
     *   Log the phone type, forbidden PLMNs and service state
     */
    private void logPhoneType() {
        if (telephonyManager == null)
            return;
        int phoneType = telephonyManager.getPhoneType();
        // Both fields take the voice phone type even when debugLogging is off. This is the only
        // lasting effect before the permission check.
        cellType = this.phoneType = phoneType;
        if (debugLogging) Log.w("getPhoneType", "PhoneType (voice) " + radioTypeName(phoneType));
        if (debugLogging) {
            if (telephonyManager.isConcurrentVoiceAndDataSupported())
                Log.i("getPhoneType", "Concurrent Voice and Data supported");
            else Log.w("getPhoneType", "Concurrent Voice and Data NOT supported");
            // isDataEnabled may throw SecurityException without phone-state permission; that case
            // only skips the log line.
            try {
                if (telephonyManager.isDataEnabled())
                    Log.i("getPhoneType", "Data IS enabled");
                else Log.w("getPhoneType", "Data is NOT enabled");
            } catch (SecurityException ignored) { }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && debugLogging) {
            Log.i("getPhoneType", "NetworkSpecifier " + telephonyManager.getNetworkSpecifier());
            Log.i("getPhoneType", "SimCarrierId " + telephonyManager.getSimCarrierId());
            Log.i("getPhoneType", "SimCarrierIdName \"" + telephonyManager.getSimCarrierIdName() + "\"");
        }
        // Forbidden PLMNs and the service state need READ_PHONE_STATE. Without it the method
        // returns after setting the phone type.
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
                PackageManager.PERMISSION_GRANTED) return;
        String[] forPlMn = telephonyManager.getForbiddenPlmns();
        if (forPlMn != null) {
            if (debugLogging) {
                int forbidden = 0;
                for (String oper : forPlMn)
                    Log.i("getPhoneType", forbidden++ + " Forbidden PLMNS: " + oper + " \"" + lookupOperatorName(oper) + "\"");
            }
        } else if (debugLogging) Log.i("getPhoneType", "No forbidden PLMNS");
        ServiceState service = telephonyManager.getServiceState();
        // getCellBandwidths, getDuplexMode and the other calls below need API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (service != null) {
                if (debugLogging) {
                    Log.i("getPhoneType", "CDMA SystemId:NetworkId " +
                            service.getCdmaSystemId() + ":" + service.getCdmaNetworkId());
                    Log.i("getPhoneType", "N/E/U/ARFCN " + service.getChannelNumber());
                    int cellBands = 0;
                    int[] cellBandWidths = service.getCellBandwidths();
                    if (cellBandWidths.length > 1 && debugLogging)
                        Log.i("getPhoneType", "Bandwidths for " + cellBandWidths.length + " bands");
                    for (int width : cellBandWidths) {
                        // Unavailable widths are not logged but still counted, so the printed
                        // index matches the array position. Widths are in kHz; for example, 20000
                        // prints as 20.0 MHz.
                        if (width != Integer.MAX_VALUE && debugLogging)
                            Log.i("getPhoneType", cellBands + " CellBandWidth " + (width / 1e3) + " MHz");
                        cellBands++;
                    }
                    Log.i("getPhoneType", "DuplexMode " + describeDuplexMode(service.getDuplexMode()));
                    Log.i("getPhoneType", "IsManualSelection " + service.getIsManualSelection());
                    Log.i("getPhoneType", "OperatorAlphaLong \"" + service.getOperatorAlphaLong() + "\"");
                    Log.i("getPhoneType", "OperatorAlphaShort \"" + service.getOperatorAlphaShort() + "\"");
                    // networkOperator is refreshed only on this path. With debugLogging off it
                    // keeps its previous value.
                    networkOperator = service.getOperatorNumeric();
                    Log.i("getPhoneType", "OperatorNumeric " + networkOperator);
                    if (networkOperator != null)
                        parseOperator(networkOperator, false);
                    Log.i("getPhoneType", "Roaming indicator " + service.getRoaming());
                    Log.i("getPhoneType", "Voice Service State " + service.getState());
                }
            } else Log.e("getPhoneType", "Service State is null");
        }
    }
    private static int defaultSize = 20;
    private float savedFloat;
    int savedInt;
    private boolean savedFlag;
    private int cdmaBaseLatitude;
    private int cdmaBaseLongitude;
    private int spareInt;
    private int spareCounter;
    private String savedText;
    private String extraText;
    DecimalFormat decimalFormat;
    DecimalFormat shortFormat;
    private Method reflectedMethod;
    Marker mapShape;
    CircleOptions shapeOptions;
    Circle otherCircle;
    double savedDouble;
    int spareIndex;
    long spareTime;
    public int sharedValue;

    /**
     * CELL ID creation: Try to make a key that should be unique for the cell based on registration data
     */
    private String buildCellId(int tech) {
        String key = null;
        switch (tech) {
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
                        // The PCI is part of the LTE key, so a change in that value alone
                        // gives the same cell a different key.
                        key = "LTE: " + cellMcc + ":" + cellMnc + "  " + lteTac + ":" + lteCellId + " " + ltePci;
                    } else {
                        if (networkMcc > 0 && networkMnc > 0) {
                            key = "LTE: " + networkMcc + ":" + networkMnc + "  " + lteTac + ":" + lteCellId + " " + ltePci;
                        } else {
                            key = "LTE: " + lteTac + ":" + lteCellId + " " + ltePci;
                        }
                    }
                }
                break;
            case 5: // WCDMA
                // Every WCDMA cell gets this same fixed key, so they cannot be told apart by it.
                // The same is true of TD-SCDMA below.
                key = "WCDMA: ?";
                break;
            case 6: // TD-SCDMA
                key = "TDSDCMDA: ?";
                break;
            case TelephonyManager.PHONE_TYPE_CDMA:
                if((cdmaSystemId == 0) && (cdmaNetworkId == 0) && (cdmaBaseId == 0)) {
                    if(debugLogging) Log.e("makeID", "CDMA: " + cdmaSystemId + ":" + cdmaNetworkId + ":" + cdmaBaseId);
                } else {
                    key = "CDMA: " + cdmaSystemId + ":" + cdmaNetworkId + ":" + cdmaBaseId;
                }
                break;
            case TelephonyManager.PHONE_TYPE_GSM:
                // Same rule as LTE: with both LAC and CID zero there is no GSM key. Phone types
                // with no case here also return null.
                if((gsmLac == 0) && (gsmCid == 0)) {
                    if (debugLogging) Log.e("makeID", "GSM: " + gsmLac + ":" + gsmCid);
                } else {
                    if (cellMcc > 0 && cellMnc > 0) {
                        key = "GSM: " + cellMcc + ":" + cellMnc + "  " + gsmLac + ":" + gsmCid;
                    } else {
                        if (networkMcc > 0 && networkMnc > 0) {
                            key = "GSM: " + networkMcc + ":" + networkMnc + "  " + gsmLac + ":" + gsmCid;
                        } else {
                            key = "GSM: " + gsmLac + ":" + gsmCid;
                        }
                    }
                }
                break;
        }
        return key;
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
                map.moveCamera(CameraUpdateFactory.zoomTo(zoom));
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
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED) {
            dataNetworkType = telephonyManager.getNetworkType();
            if (debugLogging) Log.d("getRegisteredInfo", "Network Data: " + decodeNetworkType(dataNetworkType));
            // Off LTE, the LTE fields are reset to their "unavailable" values (-1, or
            // Integer.MAX_VALUE for lteRssi and RSSNR) before the text is redrawn, so stale LTE
            // figures are not shown.
            if (dataNetworkType != TelephonyManager.NETWORK_TYPE_LTE) {
                lteRssi = Integer.MAX_VALUE;
                lteCqi = -1;
                lteRsrq = -1;
                lteRsrp = -1;
                lteRssnr = Integer.MAX_VALUE;
                lteTimingAdvance = -1;
                updateCellText();
                updateSignalText(true, false);
            } else {
                // lteSeen is never cleared once set.
                lteSeen = true;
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
            zoom = map.getCameraPosition().zoom;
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Log.v("getWifiInfo", "isScanThrottleEnabled " + wifiManager.isScanThrottleEnabled());
        }
        // Also accepts preview builds whose codename is S, which still report the previous
        // SDK_INT.
        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.R) || Build.VERSION.CODENAME.equals("S")) {
            Log.v("getWifiInfo", "is24GHzBandSupported " + wifiManager.is24GHzBandSupported());
        }
        Log.v("getWifiInfo", "is5GHzBandSupported " + wifiManager.is5GHzBandSupported());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Log.v("getWifiInfo", "is6GHzBandSupported " + wifiManager.is6GHzBandSupported());
        }
        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.R) || Build.VERSION.CODENAME.equals("S")) {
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
    public boolean setupCellFile(String fileType) {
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

        cellFileName = fileType + "_" + formatCurrentTimestamp() + ".csv";

        // The directory is made once and then reused, so later calls with a different fileType
        // still write into the first directory.
        if (cellDir == null) {
            cellDir = makeSubDir(fileType);
        }
        if (cellDir == null) {
            return false;
        }
        cellFile = new File(cellDir, cellFileName);
        try {
            logStream = new FileOutputStream(cellFile);
            if (debugLogging) Log.d("setupCellFile", "Opened: " + cellDir + File.separator + cellFileName);
        } catch (IOException e) {
            logStream = null;
            Log.e("setupCellFile", "Unable to open " + fileType, e);
            return false;
        }
        // The counters are reset only after the file has opened.
        cellLineCount = 0;
        lastDateTimestamp = 0;
        lastFormattedTime = 0;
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

    int cellColor(long seed, int alpha) {
        int rgb;
        // Reseeding makes the colour repeatable: the same seed and alpha always give the same
        // colour. It also resets the shared random sequence.
        random.setSeed(seed);
        rgb = random.nextInt(1 << 24);
        // The low 24 bits hold the random part (0..16777215), and alpha sits in the top 8 bits.
        // Example: alpha 1 gives 16777216 plus rgb. An alpha of 128 or more makes the result
        // negative.
        return (alpha << 24) | rgb;
    }

    public void initStorage() {
        try {
            Log.d(TAG, "getFilesDir() " + getFilesDir());
            Log.d(TAG, "getExternalFilesDir(null) " + getExternalFilesDir(null));
            Log.d(TAG, "getExternalFilesDirs(null) " + Arrays.toString(getExternalFilesDirs(null)));
            Log.d(TAG, "getExternalCacheDir() " + getExternalCacheDir());
            Log.d(TAG, "getExternalCacheDirs() " + Arrays.toString(getExternalCacheDirs()));
            Log.d(TAG, "getExternalMediaDirs() " + Arrays.toString(getExternalMediaDirs()));
            Log.d(TAG, "getExternalStorageDirectory() " + Environment.getExternalStorageDirectory());
        } catch (Exception ex) {
            Log.e(CellTracker.TAG, "get... " + ex);
        }
    }

    public File makeSubDir(String filePrefix) {
        final String WHO = "makeSubDir";
        String dirName;
        File d;
        // appDir is only tested for null here. The path itself is built from appDirPath.
        if (appDir == null) {
            return null;
        }
        dirName = appDirPath + File.separator + filePrefix;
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
            showMessage(state, 1, 0);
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
                    netClass = (Integer) resp;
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
        if (is5G(netType)) {
            netClass = 5;
        } else if (is4G(netType)) {
            netClass = 4;
        } else if (is3G(netType)) {
            netClass = 3;
        } else if (is2G(netType)) {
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

        // setNetworkLine runs later on the handler's thread, not on the caller's. Nothing is posted
        // until statusText exists.
        handler.post(() -> setNetworkLine(message));
    }

    // Map is ready: set up its UI settings and initial position
    @Override
    public void onMapReady(GoogleMap gmap) {
        Location location;
        double potentialLatitude, potentialLongitude;
        long time;
        String provider;

        this.map = gmap;

        // The location layer is turned on only with fine-location permission. Otherwise it stays
        // off until this callback runs again.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            this.map.setMyLocationEnabled(true);
        } else {
            Log.e("onMapReady", "ACCESS_FINE_LOCATION permission not granted (yet)");
        }

        UiSettings settings = this.map.getUiSettings();

        settings.b(false);
        settings.e(false);
        settings.f(false);
        settings.a(false);
        settings.c(true);
        settings.d(true);
        settings.g(true);
        settings.h(true);

        this.map.setMapType(mapType(satelliteView, terrainView));
        this.map.setOnMyLocationButtonClickListener(this::onMyLocationClick);
        this.map.moveCamera(CameraUpdateFactory.zoomTo(zoom));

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
        this.map.setOnCircleClickListener(circle -> onCircleClick(circle));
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
                writeCellRow(CellEvent.TOUCH);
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
        getGlobalIntSetting(Settings.Global.BOOT_COUNT);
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Supported Wifi standards
            Log.d(TAG, "WIFI_STANDARD_LEGACY " + wifiManager.isWifiStandardSupported(ScanResult.WIFI_STANDARD_LEGACY));
            Log.d(TAG, "WIFI_STANDARD_11N " + wifiManager.isWifiStandardSupported(ScanResult.WIFI_STANDARD_11N));
            Log.d(TAG, "WIFI_STANDARD_11AC " + wifiManager.isWifiStandardSupported(ScanResult.WIFI_STANDARD_11AC));
            Log.d(TAG, "WIFI_STANDARD_11AX " + wifiManager.isWifiStandardSupported(ScanResult.WIFI_STANDARD_11AX));
            Log.d(TAG, "WIFI_STANDARD_11AD " + wifiManager.isWifiStandardSupported(ScanResult.WIFI_STANDARD_11AD));
        }
    }

	private static boolean debugOverlay = false;

	private static int rangeLimit = -1;
	Circle secondCircle;
	Marker mapOverlay;
	private Method extraSignalMethod;
	int appLogCount;

	DecimalFormat primaryFormat;
	DecimalFormat secondaryFormat;
	DecimalFormat tertiaryFormat;

	void extractLteSignal(final CellSignalStrengthLte signalStrengthLte) {
		lteRsrp = signalStrengthLte.getRsrp();
		lteRsrq = signalStrengthLte.getRsrq();
		final int rssnr = signalStrengthLte.getRssnr();
		lteCqi = signalStrengthLte.getCqi();
		if (lteCqi != Integer.MAX_VALUE) {
			Log.e("extractSigStrLte",
					"CQI " + lteCqi + " ******************************************** ");
		}
		// valid bounds: RSRP -140 to -44, RSRQ -20 to -3, RSSNR -20 to 30, CQI 0 to 15
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			lteRssi = signalStrengthLte.getRssi();
		} else if (rssiMethod != null) {
			try {
				final Object obj = rssiMethod.invoke(signalStrengthLte);
				if (obj != null) {
					lteRssi = (int) obj;
				}
			} catch (final Exception e) {
				Log.e("extractSigStrLte", "getRssi failed");
			}
		}
		// Only readings with a reported RSSI are logged, and only in debug mode. Out-of-range
		// RSSI, RSRP or RSRQ log as errors marked bad data; otherwise CQI or RSSNR out of range
		// logs a warning; otherwise timing advance outside 0 to 1282 logs an error.
		if ((lteRssi != Integer.MAX_VALUE) && debugLogging) {
			boolean printAsE = false;

			if ((lteRssi < -140) || (lteRssi > 0)) {
				printAsE = true;
			}

			if ((lteRsrp < -140) || (lteRsrp > -44)) {
				printAsE = true;
			}
			if ((lteRsrq < -20) || (lteRsrq > -3)) {
				printAsE = true;
			}

			final String outStr = "SignalStrength " + lteRssi + " RSRP " + lteRsrp
					+ " RSRQ " + lteRsrq + " RSSNR " + rssnr + " CQI " + lteCqi
					+ " TA " + lteTimingAdvance;
			if (printAsE) {
				Log.e("extractSigStrLte", outStr + " (bad data)");
			} else if ((lteCqi < 0) || (lteCqi > 15) || (rssnr < -20)
					|| (rssnr > 30)) {
				Log.w("extractSigStrLte", outStr);
			} else if ((lteTimingAdvance < 0) || (lteTimingAdvance > 1282)) {
				Log.e("extractSigStrLte", outStr);
			} else {
				Log.i("extractSigStrLte", outStr);
			}
		}
		if (rssnr != Integer.MAX_VALUE) {
			lteRssnr = rssnr;
		}
		// Zero is treated the same as unavailable, so callers test only for Integer.MAX_VALUE.
		if (((lteRssi == Integer.MAX_VALUE) || (lteRssi == 0))) {
			lteRssi = Integer.MAX_VALUE; // SignalStrength is not within limits!
		}
		// RSRP, RSRQ and CQI use -1 for unavailable, unlike the RSSI in lteRssi.
		if (lteRsrp == Integer.MAX_VALUE) {
			lteRsrp = -1;
		}
		if (lteRsrq == Integer.MAX_VALUE) {
			lteRsrq = -1;
		}
		if (lteCqi == Integer.MAX_VALUE) {
			lteCqi = -1;
		}

	}
	@SuppressLint("NewApi")
	void extractWcdmaSignal(final CellSignalStrengthWcdma cellSigStrWcdma) {
		Log.e("extractSigStrWcdma", "SignalStrength " + cellSigStrWcdma);
		// If getEcNo throws, wcdmaDbm has already been updated with the new dBm.
		try {
			wcdmaDbm = cellSigStrWcdma.getDbm();
            // getEcNo exists from API 31; the codename test also admits S preview builds that
            // still report SDK 30.
            if (Build.VERSION.SDK_INT>30||Build.VERSION.CODENAME.equals("S")) {
			    wcdmaLevel = cellSigStrWcdma.getEcNo();
			}
		} catch (final Exception e) {
			Log.e("extractSigStrWcdma", "Fields WCDMA " + cellSigStrWcdma, e);
		}
	}

	/**
	 * Reads LTE values through reflected SignalStrength getters, each only if it was found. A null
	 * argument returns with every field unchanged. The result follows the same conventions as
	 * extractLteSignal: RSSI unavailable or 0 becomes Integer.MAX_VALUE, and other unavailable
	 * values become -1.
	 */
	void extractSignalStrength(final SignalStrength signalStrength) {
		if (signalStrength == null) {
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			Log.e("extractSigStrLteSS", "Don't extract LTE signal strength from SignalStrength");
		}

		// If the RSSNR getter is missing, or an earlier getter throws, this default of 30 ends up
		// in lteRssnr.
		int lteSignalNoiseRatio = 30;
		try {
			// extract the reflected values from the signalStrength:
			if (lteSignalStrengthMethod != null) {
				// The (int) cast unboxes the reflected result. A null result throws, which jumps
				// to the catch, skips the remaining reads and leaves lteTimingAdvance at its old
				// value.
				lteRssi = (int) lteSignalStrengthMethod.invoke(signalStrength);
			}

			if (lteRsrpMethod != null) {
				lteRsrp = (int) lteRsrpMethod.invoke(signalStrength);
			}

			if (lteRsrqMethod != null) {
				lteRsrq = (int) lteRsrqMethod.invoke(signalStrength);
			}
			if (lteRssnrMethod != null) {
				lteSignalNoiseRatio = (int) lteRssnrMethod.invoke(signalStrength);
			}

			if (lteCqiMethod != null) {
				lteCqi = (int) lteCqiMethod.invoke(signalStrength);
			}

			if (lteDbmMethod != null) {
				final int lteDbm = (int) lteDbmMethod.invoke(signalStrength);
			}

			if (tdScdmaDbmMethod != null) {
				final int tdScdmaDbm = (int) tdScdmaDbmMethod.invoke(signalStrength);
				if ((tdScdmaDbm != Integer.MAX_VALUE) && debugLogging) {
					Log.w("extractSigStrLteSS", "TD-SCDMA Dbm " + tdScdmaDbm + "!");
				}
			}
			if (gsmBerMethod != null) {
				gsmBer = (int) gsmBerMethod.invoke(signalStrength);
				if (debugLogging) {
					Log.e("extractSigStrLteSS", "GSM Bit Error Rate " + gsmBer);
				}
			}

			// Reached only when no getter threw. This path gives no timing advance, so it is reset
			// to -1 each time.
			lteTimingAdvance = -1;
		} catch (final Exception e) {
			Log.e("extractSigStrLteSS", "SignalStrength " + signalStrength);
			Log.e("extractSigStrLteSS", "Exception " + signalStrength, e);
		}
		// 300 keeps an earlier valid RSSNR
		if (lteSignalNoiseRatio == 300) {
			if (lteRssnr == Integer.MAX_VALUE) {
				lteRssnr = lteSignalNoiseRatio;
			}
		} else {
			lteRssnr = lteSignalNoiseRatio;
		}
		boolean printAsE = false;
		// The bounds flags are only worked out when an RSSI is present.
		if (lteRssi != Integer.MAX_VALUE) {
			// valid bounds: RSRP -140 to -44, RSRQ -20 to -3, RSSNR -20 to 30, CQI 0 to 15
			if ((lteRssi < -140) || (lteRssi > 0)) {
				printAsE = true;
			}

			if ((lteRsrp < -140) || (lteRsrp > -44)) {
				printAsE = true;
			}
			if ((lteRsrq < -20) || (lteRsrq > -3)) {
				printAsE = true;
			}
		}
		if (debugLogging && ((lteSignalStrengthMethod == null) || (lteRsrpMethod == null)
				|| (lteRsrqMethod == null) || (lteRssnrMethod == null) || (lteCqiMethod == null))) {
			Log.w("extractSigStrLteSS", "missing getLte methods in SignalStrength");
		}
		// Logs only when RSSI, RSRP and RSRQ are all present.
		if ((lteRssi != Integer.MAX_VALUE) && (lteRsrp != Integer.MAX_VALUE)
				&& (lteRsrq != Integer.MAX_VALUE)) {
			if (debugLogging) {
				final String outStr = "SignalStrength " + lteRssi + " RSRP " + lteRsrp
						+ " RSRQ " + lteRsrq + " RSSNR " + lteRssnr + " CQI " + lteCqi
						+ " (TA " + lteTimingAdvance + ")";
				if (printAsE) {
					Log.e("extractSigStrLteSS", outStr);
				} else if ((lteCqi < 0) || (lteCqi > 15) || (lteRssnr < -20)
						|| (lteRssnr > 30)) {
					Log.w("extractSigStrLteSS", outStr);
				} else {
					Log.i("extractSigStrLteSS", outStr);
				}
			}
		}
		if (((lteRssi == Integer.MAX_VALUE) || (lteRssi == 0))) {
			lteRssi = Integer.MAX_VALUE; // SignalStrength is not within limits!
		}
		if (lteRsrp == Integer.MAX_VALUE) {
			lteRsrp = -1;
		}
		if (lteRsrq == Integer.MAX_VALUE) {
			lteRsrq = -1;
		}
		if (lteCqi == Integer.MAX_VALUE) {
			lteCqi = -1;
		}
	}

	/**
	 * Works only on API 29 and up: the fresh cell info arrives at cellInfoCallback on the main
	 * thread. Without fine location the request is skipped. On older versions this does nothing.
	 */
	public void updateCellInfo() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
		if (checkSelfPermission(
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			telephonyManager.requestCellInfoUpdate(getMainExecutor(),
					cellInfoCallback);
		} else {
			Log.e("updateCellInfo", "Need ACCESS_FINE_LOCATION permission");
		}
		}
	}

	/**
	 * Type 4 (LTE) uses lteStatus and lteSectorDigit; every other type uses
	 * cdmaGsmStatus and sectorDigit. An MMAP row is written only when the chosen status is 0, cell writing is on
	 * and the cell file is open.
	 */
	void showMmapResult(final int type, final String id, final long cid) {
		if (type == 4) {
			updateLine7Or8(lteStatus, type);
			showLteOnMap(lteStatus == 0, lteSectorDigit, id, cid);
			if (lteStatus == 0) {
				if (cellWriteEnabled && (logStream != null)) {
					writeCellRow(CellEvent.MMAP);
				}
			}
		} else {
			updateLine7Or8(cdmaGsmStatus, type);
			showCdmaGsmOnMap(cdmaGsmStatus == 0, sectorDigit, id, cid);
			if (cdmaGsmStatus == 0) {
				if (cellWriteEnabled && (logStream != null)) {
					writeCellRow(CellEvent.MMAP);
				}
			}
		}

	}

	@Override
	public void onBackPressed() {
		if (debugLogging) {
			Log.w("onBackPressed", "in [onBackPressed()]...");
		}
		super.onBackPressed();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		if (debugLogging) {
			Log.i("onCreate", "in [onCreate()]... " + savedInstanceState
					+ " ******************************************** ");
		}

		// These statics outlive the activity. Outside debug mode they are forced off on every
		// create, whatever an earlier instance left in them.
		if (!debugLogging) {
			debugOverlay = false;
			phoneStateRequired = false;
			keepScreenOn = false;
			bootstrapped = false;
			rttEnabled = false;
		}

		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			restoreInstanceState(savedInstanceState);
		}
		setContentView(R.layout.main);

		final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);

		if (mapFragment != null) {
			mapFragment.getMapAsync(this);
		} else {
			Log.e("onCreate", "mapFragment is null");
		}
		prefs = getPreferences(MODE_PRIVATE);
		handler = new Handler();
		displayPaused = false;

		requestMissingPermissions();

		initializeTextViews();

		initSystemServices();

		if (debugLogging) {
			logVersionInfo();
		}
		logDeviceInfo();
		logWifiInfo();
		logWifiStandards();

		actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
		}

		findViewById(R.id.txt_message_1).setOnLongClickListener(cellLongClick);
        findViewById(R.id.txt_message_2).setOnLongClickListener(cellLongClick);
        findViewById(R.id.txt_message_3).setOnLongClickListener(cellLongClick);
        findViewById(R.id.txt_message_10).setOnLongClickListener(copyLongClickListener);
		findViewById(R.id.txt_message_11).setOnLongClickListener(copyLongClickListener);
		findViewById(R.id.txt_message_12).setOnLongClickListener(copyLongClickListener);
        findViewById(R.id.txt_message_13).setOnLongClickListener(copyLongClickListener);

		// Added unconditionally; keepScreenOn is not read here.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setScreenBrightness(1);
		View decorView = getWindow().getDecorView();
		// Replaces the handler for every thread in the process, not just this activity.
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);

		initReflectionMethods(false);

		// A Maps key that doesn't match the current debug mode is reported to the user. With no
		// metadata bundle, getString throws and only a log line results. With no key there is no
		// message at all.
		try {
			final ApplicationInfo info = getPackageManager()
					.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			final Bundle aBundle = info.metaData;
			final String apiKey = aBundle.getString("com.google.android.geo.API_KEY");

			final String debugApiKey = getString(R.string.apiKeyDebug);
			String message = null;
			if (apiKey != null) {

				if (apiKey.equals(debugApiKey) && (!debugLogging)) {
					message = "Wrong API Key!";
					message += " (DBG key when DBG " + debugLogging + ")";
					Log.e("onCreate", message);
					showMessage(message, 1, -1);
				} else if (!apiKey.equals(debugApiKey) && debugLogging) {
					message = "Wrong API Key!";
					message += "  (not DBG key when  DBG " + debugLogging + ")";
					Log.e("onCreate", message);
					showMessage(message, 1, -1);
				}
			}
		} catch (final Exception e) {
			Log.e("onCreate", "Could not find metadata");
		}
		if (!checkGooglePlayServices()) {
			Log.e("onCreate", "Google Play Services missing?");
			showMessage("Please Install Google Play Services (needed to show maps)", 1, -1);
		}
		// create the circles array if not restored:
		if (circles == null) {
			circles = new Circle[MAX_MARKERS];
			for (int i = 0; i < MAX_MARKERS; i++) {
				circles[i] = null;
			}

			markerCount = 0;
		}

		// On versions before API 28, rttRunning keeps whatever value the static already held.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			rttRunning = getPackageManager()
					.hasSystemFeature(PackageManager.FEATURE_WIFI_RTT);
			if (rttRunning) {

				if (debugLogging) {
					Log.i("onCreate", "Device DOES support WIFI RTT");
				}
				if (rttEnabled) {
					setStatusText("Device DOES support WIFI RTT", true);
				}
			} else {
				if (debugLogging) {
					Log.w("onCreate", "Device does NOT support WIFI RTT");
				}

				if (rttEnabled) {
					setStatusText("Device does NOT support WIFI RTT", true);
				}
			}
		}

		line4View.setText(R.string.Godot);

		keepRunning = isIsolatedStorage();
		// Static, so it is set only once per process.
		if (appDir == null) {
			appDir = getAppDir();
		}
		if (debugLogging) {
			Log.w("onCreate", "exiting onCreate(...)");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		if (debugLogging) {
			Log.i("onCreateOptionsMenu", "in [onCreateOptionsMenu()]...");
		}
		this.optionsMenu = menu;
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mainmenu, menu);

		return true;
	}

	@Override
	public void onDestroy() {
		if (debugLogging) {
			Log.d("onDestroy", "in [onDestroy()]...");
		}
		// The DESTROY row must be written before the cell file is closed, because writeCellRow
		// needs logStream. State is saved only after files and listeners are shut down.
		if (cellWriteEnabled && (logStream != null)) {
			writeCellRow(CellEvent.DESTROY);
		}
		if (logStream != null) {
			closeCellFile();
		}

		if (gpsFileStream != null) {
			closeGpsFile();
		}

		stopListeners();

		if (toneGenerator != null) {
			toneGenerator.release();
			toneGenerator = null;
		}

		saveState();

		if (debugLogging) {
			Log.i("onDestroy",
					"onDestroy  ******************************************** ");
		}
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		Log.e("onLowMemory", "in [onLowMemory()]...");

		super.onLowMemory();
	}

	/******************************************  MENU COMMAND METHODS ******************************************/

	@Keep // opens the system's airplane mode settings
	public void onMenuAirplane(final MenuItem theItem) {
		startActivity(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS));
	}

	@Keep
	public void onMenuAllowBackground(final MenuItem theItem) {
		// Android does not toggle a checkable item on click, so each handler flips the value from
		// the item's current check state.
		background = !theItem.isChecked();
		theItem.setChecked(background);

		// Listeners are restarted so the new background setting takes effect at once.
		stopListeners();
		registerListeners();
	}

	@Keep
	public void onMenuCell(final MenuItem theItem) {
		cellWriteEnabled = !theItem.isChecked();
		theItem.setChecked(cellWriteEnabled);
		// Opens a new cell file only if none is open. Switching off closes the current one.
		if (cellWriteEnabled) {
			if (logStream == null) {
				setupCellFile("cell");
			}
		} else if (logStream != null) {
			closeCellFile();
		}
	}

	@Keep
	public void onMenuCenter(final MenuItem theItem) {
		centerOnLocation = !theItem.isChecked();
		theItem.setChecked(centerOnLocation);
		if (centerOnLocation) {
			// Recenters at once only when centering is switched on.
			recenterIfValid("onMenuCenter", latitude, longitude);
		}
		theItem.setChecked(centerOnLocation);
	}

	@Keep
	public void onMenuDebug(final MenuItem theItem) {
		debugOverlay = !theItem.isChecked();
		theItem.setChecked(debugOverlay);

		if (debugOverlay && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) && rttEnabled) {
			startWifiRttScan();
		}
	}

	@Keep
   	public void onMenuExit(final MenuItem theItem) {
   		if (debugLogging) {
   			Log.w("onMenuExit", "" + theItem);
   		}
   		exitActivity();
   	}
   	
   	@Keep // hides the action bar
   	public void onMenuFlush(final MenuItem theItem) {
   		if (debugLogging) {Log.w("onMenuFlush", "" + theItem);}
   		actionBar.hide();
	}

	@Keep
	public void onMenuGps(final MenuItem theItem) {
		gpsWriteEnabled = !theItem.isChecked();
		theItem.setChecked(gpsWriteEnabled);

		// Opens a new GPS file only if none is open. Switching off closes the current one.
		if (gpsWriteEnabled) {
			if (gpsFileStream == null) {
				setupGpsFile("gps");
			}
		} else if (gpsFileStream != null) {
			closeGpsFile();
		}
	}

	@Keep
	public void onMenuMmap(final MenuItem theItem) {
		mmapEnabled = !theItem.isChecked();
		theItem.setChecked(mmapEnabled);
	}

	@Keep
	public void onMenuSatellite(final MenuItem theItem) {
		satelliteView = !theItem.isChecked();
		theItem.setChecked(satelliteView);
		// The map type always depends on both flags together.
		map.setMapType(mapType(satelliteView, terrainView));
	}

	@Keep
	public void onMenuSave(final MenuItem theItem) {
		if (debugLogging) {
			Log.w("onMenuSave", "" + theItem);
		}
		saveFiles();
	}

	@Keep
	public void onMenuTerrain(final MenuItem theItem) {
		terrainView = !theItem.isChecked();
		theItem.setChecked(terrainView);
		map.setMapType(mapType(satelliteView, terrainView));
	}

	@Keep
	public void onMenuTimingAdvance(final MenuItem theItem) {
		circlesEnabled = !theItem.isChecked();
		theItem.setChecked(circlesEnabled);
		// Markers are cleared on either toggle; servers are pinged only when turning on.
		clearCellMarkers();
		if (circlesEnabled) {
			pingServers();
		}
	}

	@Keep
	public void onMenuVersion(final MenuItem theItem) {
		if (debugLogging) {
			Log.w("onMenuVersion", "" + theItem);
		}
		// selecting "version" more than 3 times toggles debug mode
		if (versionPressCount++ >= 3) {
			debugLogging = !debugLogging;
			Log.e(TAG, "DBG " + debugLogging);

			versionPressCount = 0;
			invalidateOptionsMenu();
			optionsMenu.findItem(R.id.menuDebug)
					.setVisible(debugLogging);
		}

		final String urlStr1 = getString(R.string.whatsMyIp1);
		final String urlStr2 = getString(R.string.whatsMyIp2);
		fetchIpAddressAsync(urlStr1, urlStr2);
		showMessage(getVersionString(), 1, -1);

		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)) {
			if (rttEnabled) {
				// Put back to 20 before each scan.
				scanIntervalSeconds = 20;
				startWifiRttScan();
			}
		}

		updateCellInfo();
	}

	// --------------------------- More Overrides: ------------------------
	@Override
	public void onPause() {
		if (debugLogging) {
			Log.d("onPause", "in [onPause()]...");
		}
		// The PAUSE row is written before listeners may be stopped.
		if (cellWriteEnabled && (logStream != null)) {

			writeCellRow(CellEvent.PAUSE);
		}
		// In background mode listeners keep running while paused.
		if (!background) {
			stopInteractions();
		} else {
			if (debugLogging) {
				Log.i("onPause",
						"Not stopping listeners or unregistering broadcastReceiver");
			}
			showMessage("CellTracker will continue to run in the background", 1, -1);
		}
		// Drops a pending clear so it can't run while paused.
		handler.removeCallbacks(clearRunnable);

		// Done only on API 30 and up, and also in background mode.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			if (connectivityManager != null) {
				connectivityManager.unregisterNetworkCallback(networkCallback);
			}
		}

		saveState();
		displayPaused = true;
		super.onPause();
	}

	// called before the options menu is shown
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {

		if (debugLogging) {
			Log.i("onPrepareOptionsMenu", "in [onPrepareOptionsMenu()]...");
		}
		// Check states are rebuilt from the fields each time the menu opens, so changes made
		// elsewhere appear. The debug item is shown only in debug mode.
		menu.findItem(R.id.menuSatellite).setChecked(satelliteView);
		menu.findItem(R.id.menuTerrain).setChecked(terrainView);
		menu.findItem(R.id.menuCenter).setChecked(centerOnLocation);
		menu.findItem(R.id.menuCell).setChecked(cellWriteEnabled);
		menu.findItem(R.id.menuGps).setChecked(gpsWriteEnabled);
		menu.findItem(R.id.menuMmap).setChecked(mmapEnabled);
		menu.findItem(R.id.menuTimingAdvance).setChecked(circlesEnabled);
		menu.findItem(R.id.menuAllowBackground).setChecked(background);
		final boolean isEnabled = isAirplaneModeOn(this);
		menu.findItem(R.id.menuAirplane).setChecked(isEnabled);
		menu.findItem(R.id.menuDebug).setChecked(debugOverlay);
		menu.findItem(R.id.menuDebug).setVisible(debugLogging);

		super.onPrepareOptionsMenu(menu);
		return true;
	}

        private float mapBearing;
        private int displayMode;
        private int cellInfoRetries;
        private boolean gpsFixValid;
        private boolean networkFixValid;
        MarkerOptions trackLine;
        MarkerOptions cellLine;
        CircleOptions locationMarker;
        int networkState;
        boolean networkAvailable;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantResults) {
        switch (requestCode) {
            case 0: {

                int count = grantResults.length;
                if (debugLogging) {
                    Log.w("onRequestPermitResult", "requestCode="+requestCode+" for "+count+ " permissions");
                }
                // Walks grantResults and indexes perms by the same position, so both arrays are
                // expected to have the same length.
                for (int i = 0; i < count; i++) {
                    String currentPerm = perms[i];
                    switch (currentPerm) {
                        case Manifest.permission.ACCESS_FINE_LOCATION:
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                if (debugLogging) {Log.w("onRequestPermitResult", "ACCESS_FINE_LOCATION Permission granted ("+i+")");}
                                fineLocationGranted = true;
                                initSystemServices();
                                // The permission is checked again right before the map call, which
                                // needs fine location granted at the moment it is made.
                                if (map != null && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED) {
                                        map.setMyLocationEnabled(true);
                                }
                            } else {
                            // permission denied, boo! Disable the
                            // functionality that depends on this permission.
                                locationRequired = false;
                                Log.e("onRequestPermitResult", "You must grant ACCESS_FINE_LOCATION permission to get fine location " + grantResults[i]);
                                showMessage("You must grant ACCESS_FINE_LOCATION permission to get fine location ", Toast.LENGTH_LONG, -1);
                            }
                            break;

                        case Manifest.permission.ACCESS_COARSE_LOCATION:
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                if (debugLogging) {Log.w("onRequestPermitResult", "ACCESS_COARSE_LOCATION Permission granted ("+i+")");}
                            } else {
                                locationRequired = false;
                                Log.e("onRequestPermitResult", "You must grant ACCESS_COARSE_LOCATION permission to get coarse location " + grantResults[i]);
                                showMessage("You must grant ACCESS_COARSE_LOCATION permission to get coarse location ", Toast.LENGTH_LONG, -1);
                            }
                            break;

                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                if (debugLogging) {Log.w("onRequestPermitResult", "WRITE_EXTERNAL_STORAGE permission granted ("+i+")");}
                                writeStorageGranted = true;
                                resumeLogging();
                            } else {
                                // You should Disable the functionality that needs to record data to a file.
                                writeStorageRequired = false;
                                Log.e("onRequestPermitResult", "You should grant WRITE_EXTERNAL_STORAGE permission to write log files " + grantResults[i]);
                                showMessage("You should grant WRITE_EXTERNAL_STORAGE permission to write log files ", Toast.LENGTH_LONG, -1);
                            }
                            break;
                        case Manifest.permission.READ_PHONE_STATE:
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                if (debugLogging) {Log.w("onRequestPermitResult", "READ_PHONE_STATE permission granted ("+i+")");}
                            } else {
                                phoneStateRequired = false;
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
                                    String bigFileName = getString(R.string.BaseFileName);
                                    new BaseLoader().execute(bigFileName);
                                }
                            } else {
                                readStorageRequired = false;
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

        if (writeStorageGranted) {
            resumeLogging();
        }

        setScreenBrightness(1);

        startListeners();

        // Load the cell base data table if it has not been loaded yet
        if (baseStationCount == -1) {
            String bigFileName = getString(R.string.BaseFileName);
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

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (rttEnabled) {
                startWifiRttScan();
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {  // API30
            if (connectivityManager != null) {
                connectivityManager.registerDefaultNetworkCallback(networkCallback);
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
            zoom = map.getCameraPosition().zoom;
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
            // Every slot is visited, and each is set to null so a later pass sees it empty.
            for (int i = 0; i < MAX_MARKERS; i++) {
                if (circles[i] != null) {
                    circles[i].setTag(null);
                    circles[i].remove();
                    circles[i] = null;
                }
            }
        } else if (circle != null) {
            circle.remove();
        }
        markerCount = 0;
        circle = null;
        lastCircleLongitude = 0;
        lastCircleLatitude = 0;
        // -1 marks no call time and no refresh count yet, as opposed to 0.
        lastCircleCellId = -1;
        lastCircleTa = -1;
    }

    /**
     * Finds the app's data directory, creating it if needed.
     * @return the directory, or null if it can't be found or made
     */
    public File getAppDir() {
        // The directory is looked up only while storageDir is null; after that the cached value
        // is reused.
        initStorage();
        if (storageDir == null) {
            if (keepRunning) {
                storageDir = getExternalFilesDir(null);
            } else {
                storageDir = Environment.getExternalStorageDirectory();
            }
        }
        if (storageDir == null) {
            Log.e("makeAppDir", "Failed to get external storage directory");
            return null;
        }
        if (debugLogging) {Log.v("makeAppDir", "ExternalStorage "+ storageDir);}
        String mainLogPath = storageDir.getAbsolutePath();
        if (debugLogging) {Log.v("makeAppDir", "dirPath " + mainLogPath);}
        // With keepRunning set, the app-specific external directory is used as is; otherwise a
        // CellTracker folder under the shared storage root is used. appDirPath is overwritten
        // with the chosen path either way.
        if (keepRunning) {
            appDirPath = mainLogPath;
        } else {
            String pathSeparator = File.separator;
            appDirPath = mainLogPath + pathSeparator + "CellTracker";
        }
        if (debugLogging) {Log.v("makeAppDir", "dirName " + appDirPath);}
        File newDir = new File(appDirPath);
        if (!newDir.exists()) {
            if (newDir.mkdirs()) {
                if (debugLogging) {
                    Log.i("makeAppDir", "Made new directory " + appDirPath);
                }
            } else {
                Log.e("makeAppDir", "Failed to make directory " + appDirPath);
            }
        } else {
            if (debugLogging) {Log.v("makeAppDir", "OK, directory " + appDirPath + " exists");}
        }
        // This also returns null when mkdirs failed or the path exists as a plain file.
        if (!newDir.isDirectory()) {
            Log.e("makeAppDir", appDirPath + " is not a directory?");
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
     * The map type of the two view flags: neither gives 1 (normal), both give 2 (satellite), only
     * terrain gives 3 (terrain), and only satellite gives 4 (hybrid).
     */
    private int mapType(boolean satellite, boolean terrain) {
        int type = 1;
        if (satellite) {
            if (terrain) {
                type = 2;
            } else {
                type = 4;
            }
        } else {
            if (terrain) {
                type = 3;
            }
        }
        return type;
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
     * @param quarterSeconds value in units of 0.25 seconds
     * @return value in degrees
     */
    private double toDegrees(int quarterSeconds) {
        // One degree is 3600 seconds of 4 quarter-seconds each, so 14400 units make a degree. For
        // example, 720000 becomes 50.0 and -14400 becomes -1.0.
        return (quarterSeconds  / 14400.0);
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
        protected Void doInBackground(String... baseFileNames) {
            for (String sourceName : baseFileNames) {

                // Actually load it...
                if (debugLogging) {Log.v("doMapLoadBackground", "Starting: baseFileName " + sourceName +" ("+baseStationCount+")");}
                baseTable = new CellId.BaseStationFile(sourceName);
                baseTable.load(sourceName);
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
            case 12:        reason = "Cell"; break;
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
    public class PhoneListener extends PhoneStateListener {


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
    


		@Override
		public void onCellLocationChanged(CellLocation cellLocation) {
			if (verbose) {
				Log.e("onCellLocationChanged", cellLocation.toString());
			}
			super.onCellLocationChanged(cellLocation);

			// Returns before any state changes, so the repeat counter and the stored location are
			// untouched.
			if (cellLocation == null) {
				if (debugLogging) {
					Log.w("onCellLocationChanged", "Null cellLocation?");
				}
				if (keepScreenOn) {
					writeCellString("// onCellLocationChanged Null cellLocation\n");
				}
				return;
			}

			// Ignore a repeated cell location, but only up to 8 times in a row
			if (cellLocation.equals(CellTracker.this.cellLocation)
					&& cellLocationRepeatCount++ < 8) {
				// Only GSM and CDMA repeats are dropped; a repeated location of another class
				// falls through.
				if (cellLocation instanceof GsmCellLocation) {
					if (debugLogging) {
						Log.d("onCellLocationChanged", "Ignoring repeated GSM cell location "
								+ cellLocation);
					}
					return;
				} else if (cellLocation instanceof CdmaCellLocation) {
					if (debugLogging) {
						Log.d("onCellLocationChanged", "Ignoring repeated CDMA cell location "
								+ cellLocation);
					}
					return;
				}
			} else {
				// Reached on a new location and also on the ninth repeat in a row, since the
				// counter test fails once it reaches 8. Resetting here means a steady repeat is
				// processed once every nine events.
				cellLocationRepeatCount = 0;
			}

			if (debugLogging) {
				Log.v("onCellLocationChanged", "CellLocation:     " + cellLocation);
			}
			CellTracker.this.cellLocation = cellLocation;
			CellTracker.this.cellLocationTime = CellTracker.this.cellInfoTime =
					System.currentTimeMillis();
			// Cleared on every accepted event so a GSM location never carries over CDMA base
			// station coordinates.
			CellTracker.this.cdmaLatitude = CellTracker.this.cdmaLongitude = Integer.MAX_VALUE;
			CellTracker.this.cdmaLocationSet = false;

			CellTracker.this.networkOperator = telephonyManager.getNetworkOperator();
			if (CellTracker.this.networkOperator != null) {
				CellTracker.this.parseOperator(CellTracker.this.networkOperator, false);
			}

			int pType = 0;
			if (cellLocation instanceof GsmCellLocation) {
				GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
				if (debugLogging) {
					Log.v("onCellLocationChanged", "GsmCellLocation:  " + gsmCellLocation);
				}
				if (keepScreenOn) {
					writeCellString("// onCellLocationChanged GSM " + gsmCellLocation + "\n");
				}

				int cellId = gsmCellLocation.getCid();
				if (cellId == Integer.MAX_VALUE) {
					// show as "-1"
					cellId = -1;
				}
				int locAreaId = gsmCellLocation.getLac();
				if (locAreaId == Integer.MAX_VALUE) {
					// show as "-1"
					locAreaId = -1;
				}
				int psc = gsmCellLocation.getPsc();
				// Unlike the CDMA branch, this only logs; the -1 values go on and are filtered by
				// the positive checks below.
				if (locAreaId == -1 && cellId == -1) {
					Log.e("onCellLocationChanged", "Ignoring worthless GSM cell location "
							+ gsmCellLocation);
				}
				// A scrambling code, or the same LAC and CID as the last LTE cell, marks an LTE location
				if ((psc == -1 || psc == Integer.MAX_VALUE)
						&& (locAreaId != lteTac || cellId != lteCellId)) {
					sectorDigit = guessGsmSectorDigit(cellId);
					if (debugLogging) {
						Log.w("onCellLocationChanged", "PhoneType "
								+ radioTypeName(TelephonyManager.PHONE_TYPE_GSM)
								+ " sectorDigit " + sectorDigit
								+ " (CID " + cellId + ")");
					}
					gsmLocationKnown = lookupGsmLatLng(networkMcc, networkMnc, locAreaId, cellId);
					pType = TelephonyManager.PHONE_TYPE_GSM;
					// A GSM cell clears the stored CDMA identity; the CDMA branch likewise clears
					// the GSM one.
					cdmaSystemId = cdmaNetworkId = cdmaBaseId = 0;
					// Normalised only on the GSM path; on the LTE path a real PSC is kept and
					// passed to the sector guess.
					if (psc == Integer.MAX_VALUE) {
						psc = -1;
					}
					// The sector step is worked out only within one LAC and for a known sector
					// digit. An unchanged CID leaves sectorStep as it was.
					if (locAreaId == prevLac && sectorDigit > 0) {
						if (cellId != prevCid) {
							// Same cell apart from the sector bits: step between sectors, wrapped into -1..1
							if (((cellId ^ prevCid) & ~sectorMask) == 0) {
								// Sectors are treated as a ring of three. Moving from sector 1 to
								// 3 gives 2, which wraps to -1; moving from 3 to 1 gives -2, which
								// wraps to 1.
								sectorStep = sectorDigit - prevSector;
								if (sectorStep < -1) {
									sectorStep += 3;
								} else if (sectorStep > 1) {
									sectorStep -= 3;
								}
							} else {
								sectorStep = 0;
							}
						}
					} else {
						sectorStep = 0;
					}
				} else {
					Log.e("onCellLocationChanged",
							"LAC " + locAreaId + " CID " + cellId
									+ " PSC " + psc
									+ " (TAC " + lteTac + " CI " + lteCellId + ") LTE?");
					// 4 is the LTE type here
					pType = 4;
					// The LTE path stores its sector digit in lteSectorDigit, not sectorDigit.
					// The prevSector update below therefore copies the value left by an earlier
					// GSM or CDMA event.
					lteSectorDigit = guessLteSectorDigit(0, 0, cellId, psc);
					if (debugLogging) {
						Log.w("onCellLocationChanged", "PhoneType "
								+ radioTypeName(4)
								+ " sectorDigit " + lteSectorDigit
								+ " (CID " + cellId + ")");
					}
					lteLookupValid = lookupLteLatLng(networkMcc, networkMnc, locAreaId, cellId);
				}

				if (mmapEnabled) {
					// A GSM location event without a cell location is not helpful
					if (locAreaId > 0 && cellId > 0) {
						if (pType == 4) {
							// LTE and GSM requests use separate result fields: lteLongitude and
							// lteLatitude here, cellLongitude and cellLatitude otherwise.
							lteLongitude = lteLatitude = 0;
							lteAccuracy = -1;
							lteRequestRegistered = true;
							lteRequestFromLocation = true;
							requestMmapLocation(networkMcc, networkMnc, locAreaId, cellId, pType);
						} else {
							cellLongitude = cellLatitude = 0;
							cdmaGsmAccuracy = -1;
							cdmaGsmRequestRegistered = true;
							cdmaGsmRequestFromLocation = true;
							requestMmapLocation(networkMcc, networkMnc, locAreaId, cellId, pType);
						}
					}
				}

				// The previous MNC and LAC are updated after the call, and only when one of them
				// changed.
				if (networkMnc != prevMnc || locAreaId != prevLac) {
					updateRegisteredInfo();
					prevMnc = networkMnc;
					prevLac = locAreaId;
				}
				prevCid = cellId;
				prevSector = sectorDigit;

				// Only a positive LAC and CID overwrite the stored identity, so an invalid event
				// keeps the last good one. lteTac and lteCellId also feed the LTE test above on
				// the next event.
				if (locAreaId > 0 && cellId > 0) {
					if (pType == TelephonyManager.PHONE_TYPE_GSM) {
						gsmLac = locAreaId;
						gsmCid = cellId;
						gsmPsc = psc;
					} else if (pType == 4) {
						lteTac = locAreaId;
						lteCellId = cellId;
						ltePci = psc;
					}
				}
			}
			else if (cellLocation instanceof CdmaCellLocation) {
				CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;
				if (debugLogging) {
					Log.v("onCellLocationChanged", "CdmaCellLocation: " + cdmaCellLocation);
				}
				if (keepScreenOn) {
					writeCellString("// onCellLocationChanged CDMA " + cdmaCellLocation + "\n");
				}

				int baseStationId = cdmaCellLocation.getBaseStationId();
				int networkId = cdmaCellLocation.getNetworkId();
				int systemId = cdmaCellLocation.getSystemId();
				// CDMA coordinates are in quarter arc-seconds, with Integer.MAX_VALUE meaning
				// unknown: 1296000 = 90 × 3600 × 4 and 2592000 = 180 × 3600 × 4.
				cdmaLatitude = cdmaCellLocation.getBaseStationLatitude();
				cdmaLongitude = cdmaCellLocation.getBaseStationLongitude();
				// Only an identity of all -1 is rejected; this returns before any sector, map or
				// log state changes.
				if (systemId == -1 && networkId == -1 && baseStationId == -1) {
					Log.e("onCellLocationChanged", "Ignoring worthless CDMA cell ID " + cdmaCellLocation);
					basePositionKnown = false;
					return;
				}
				// Some devices report latitude and longitude in each other's fields
				if (cdmaLatitude != Integer.MAX_VALUE && cdmaLongitude != Integer.MAX_VALUE
						&& ((cdmaLatitude < -1296000 || cdmaLatitude > 1296000)
						&& (cdmaLongitude >= -1296000 && cdmaLongitude <= 1296000)
						|| Build.VERSION.SDK_INT == Build.VERSION_CODES.O && cdmaLatitude < 0 && cdmaLongitude > 0)) {
					if (debugLogging) {
						Log.e("onCellLocationChanged", "Swapped latitude "
								+ cdmaLatitude + " and longitude " + cdmaLongitude);
					}
					int tmp = cdmaLongitude;
					cdmaLongitude = cdmaLatitude;
					cdmaLatitude = tmp;
				}

				if (cdmaLatitude == 0 && cdmaLongitude == 0) {
					basePositionKnown = false;
				} else {
					basePositionKnown = (cdmaLatitude >= -1296000 && cdmaLatitude <= 1296000)
							&& (cdmaLongitude >= -2592000 && cdmaLongitude <= 2592000);
				}
				basePositionKnown = updateLocation(cdmaLatitude, cdmaLongitude);

				// A successful lookup marks the location usable whatever updateLocation returned.
				if (lookupCdmaLatLng(systemId, networkId, baseStationId)) {
					basePositionKnown = true;
				}
				gsmLac = gsmCid = 0;
				gsmPsc = -1;

				sectorDigit = guessCdmaSectorDigit(systemId, baseStationId);
				// prevSystemId and prevNetworkId hold the previous system and network IDs, and
				// prevBaseStationId the previous base station ID, as stored further down. A change of
				// system or network resets the sector step.
				if (systemId == prevSystemId && networkId == prevNetworkId && sectorDigit > 0) {
					if (baseStationId != prevBaseStationId) {
						// Same base station apart from the sector bits: step between sectors, wrapped into -1..1
						if (((prevBaseStationId ^ baseStationId) & ~sectorMask) == 0) {
							sectorStep = sectorDigit - prevSector;
							if (sectorStep < -1) {
								sectorStep += 3;
							} else if (sectorStep > 1) {
								sectorStep -= 3;
							}
						} else {
							sectorStep = 0;
						}
					}
				} else {
					sectorStep = 0;
				}

				if (mmapEnabled) {
					if (systemId > 0 && networkId > 0 && baseStationId > 0) {
						cellLongitude = cellLatitude = 0;
						cdmaGsmAccuracy = -1;
						cdmaGsmRequestRegistered = true;
						cdmaGsmRequestFromLocation = true;
						requestMmapLocation(networkMcc, systemId, networkId, baseStationId,
								TelephonyManager.PHONE_TYPE_CDMA);
					}
				}
				if (systemId != prevSystemId || networkId != prevNetworkId) {
					updateRegisteredInfo();
					prevSystemId = systemId;
					prevNetworkId = networkId;
				}
				prevBaseStationId = baseStationId;
				prevSector = sectorDigit;
				// Only the CDMA branch sets cellType; after a GSM event, the check below uses the
				// value left from earlier.
				cellType = TelephonyManager.PHONE_TYPE_CDMA;

				if (systemId > 0 && networkId > 0 && baseStationId > 0) {
					cdmaSystemId = systemId;
					cdmaNetworkId = networkId;
					cdmaBaseId = baseStationId;
				}
				pType = TelephonyManager.PHONE_TYPE_CDMA;
			} else {
				Log.wtf("onCellLocationChanged", "Not GSM or CDMA class "
						+ cellLocation.getClass());
				Log.wtf("onCellLocationChanged",
						"Not an instance of CdmaCellLocation or GsmCellLocation " + cellLocation);
				if (keepScreenOn) {
					writeCellString("// onCellLocationChanged " + cellLocation + "\n");
				}
				if (debugLogging) {
					Log.e("onCellLocationChanged", "GSM reset: "
							+ gsmLac + ":" + gsmCid + " " + gsmPsc);
				}
				gsmLac = gsmCid = 0;
				gsmPsc = -1;
				if (debugLogging) {
					Log.e("onCellLocationChanged", "CDMA reset: "
							+ cdmaSystemId + ":" + cdmaNetworkId + ":" + cdmaBaseId);
				}
				cdmaSystemId = cdmaNetworkId = cdmaBaseId = 0;
				cellType = 0;
				if (debugLogging) {
					writeCellString("// onCellLocationChanged ERROR: " + cellLocation + "\n");
				}
				return;
			}

			if (cellType == TelephonyManager.PHONE_TYPE_CDMA
					|| cellType == TelephonyManager.PHONE_TYPE_GSM) {
				updateVoiceText(true);
				updateLine6(TelephonyManager.PHONE_TYPE_CDMA);
			}

			String message = null;
			// Only CDMA events are drawn on the map here; message stays null when the location is
			// not usable.
			if (pType == TelephonyManager.PHONE_TYPE_CDMA) {
				if (basePositionKnown) {
					message = buildCellId(TelephonyManager.PHONE_TYPE_CDMA);
				}
				showCdmaBaseOnMap(basePositionKnown, sectorDigit, message);
			}

			if (cellWriteEnabled && logStream != null) {
				writeCellRow(CellEvent.BASE);
			}

			if (!handlerScheduled) {
				scheduleCellUpdate("onCellLocationChanged", 5);
			}
		}

		@Override
		public void onDataActivity(int direction) {
			if (verbose) {
				Log.e("onDataActivity", "direction " + direction);
			}
			// Only logs; dataState is the value last stored by onDataConnectionStateChanged.
			String s = " " + dataStateName(dataState);
			switch (direction) {
				case TelephonyManager.DATA_ACTIVITY_NONE:
					String s1 = "DATA_ACTIVITY_NONE" + s;
					if (dataState == TelephonyManager.DATA_CONNECTED) {
						if (debugLogging) {
							Log.i("onDataActivity", s1);
						}
					} else {
						if (debugLogging) {
							Log.i("onDataActivity", s1);
						}
					}
					break;
				case TelephonyManager.DATA_ACTIVITY_IN:
					String s2 = "DATA_ACTIVITY_IN" + s;
					if (dataState == TelephonyManager.DATA_CONNECTED) {
						if (debugLogging) {
							Log.i("onDataActivity", s2);
						}
					} else {
						if (debugLogging) {
							Log.i("onDataActivity", s2);
						}
					}
					break;
				case TelephonyManager.DATA_ACTIVITY_INOUT:
					String s3 = "DATA_ACTIVITY_INOUT" + s;
					if (dataState == TelephonyManager.DATA_CONNECTED) {
						if (debugLogging) {
							Log.i("onDataActivity", s3);
						}
					} else {
						if (debugLogging) {
							Log.i("onDataActivity", s3);
						}
					}
					break;
				case TelephonyManager.DATA_ACTIVITY_OUT:
					String s4 = "DATA_ACTIVITY_OUT" + s;
					if (dataState == TelephonyManager.DATA_CONNECTED) {
						if (debugLogging) {
							Log.i("onDataActivity", s4);
						}
					} else {
						if (debugLogging) {
							Log.i("onDataActivity", s4);
						}
					}
					break;
				case TelephonyManager.DATA_ACTIVITY_DORMANT:
					String s5 = "DATA_ACTIVITY_DORMANT" + s;
					if (dataState == TelephonyManager.DATA_CONNECTED) {
						if (debugLogging) {
							Log.i("onDataActivity", s5);
						}
					} else {
						if (debugLogging) {
							Log.i("onDataActivity", s5);
						}
					}
					break;
				default:
					Log.e("onDataActivity", "DATA_ACTIVITY_UNKNOWN " + dataStateName(dataState));
			}
		}

		@Override
		public void onDataConnectionStateChanged(int state, int networkType) {
			if (verbose) {
				Log.e("onDataConnectionState", "state " + state + " type " + networkType);
			}
			super.onDataConnectionStateChanged(state, networkType);
			lastCellMs = cellInfoTime = System.currentTimeMillis();
			dataNetworkType = networkType;
			dataState = state;

			String msgText = "DATA " + dataStateName(state)
					+ " " + decodeNetworkType(networkType);
			// Stays -1 when sound is off.
			int tone = -1;
			if (soundEnabled) {
				tone = toneFor(state, networkType);
			}
			showMessage(msgText, 1, tone);
			if (debugLogging) {
				Log.i("onDataConnectionState", msgText);
			}

			// Any data network type other than LTE resets the LTE signal values to their sentinels
			// (-1, or Integer.MAX_VALUE for RSSNR) before the row below is written.
			if (dataNetworkType != TelephonyManager.NETWORK_TYPE_LTE) {
				lteRssi = Integer.MAX_VALUE;
				lteRsrp = lteRsrq = lteCqi = -1;
				lteRssnr = Integer.MAX_VALUE;
				lteTimingAdvance = -1;
			} else {
				lteSeen = true;
			}

			if (cellWriteEnabled && logStream != null) {
				writeCellRow(CellEvent.DATA);
			}

			updateRadioLine(true);
			updateCellText();
			updateSignalText(true, false);
		}

		@Override
		public void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
			if (verbose) {
				Log.e("onDisplayInfoChanged", telephonyDisplayInfo.toString());
			}
			// The TelephonyDisplayInfo getters need API 30; below that this callback does nothing.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				int networkType = telephonyDisplayInfo.getNetworkType();
				int overrideNetworkType = telephonyDisplayInfo.getOverrideNetworkType();

				String str = "NetworkType " + decodeNetworkType(networkType);
				// nrNetworkFlag becomes true for any override and false only for plain LTE; other types
				// without an override leave it unchanged.
				if (overrideNetworkType == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE) {
					if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
						str += " (not 5G)";
						nrNetworkFlag = false;
					}
				} else {
					str += " overrideNetworkType " + nrModeName(overrideNetworkType);
					nrNetworkFlag = true;
				}
				if (debugLogging) {
					Log.w("onDisplayInfoChanged", str);
				}
				if (keepScreenOn) {
					writeCellString("// onDisplayInfoChanged " + str + "\n");
				}
				setStatusText(str, true);
				showMessage(str, 1, -1);
			}
		}
	

        int mCellEvents = 0;

        @Override
        public void onUserMobileDataStateChanged(boolean state) {
            if(verbose) {Log.e("onMobileDataStateChange", "Mobile state " + state);}

            String msg = "Mobile data state: " + (state ? "enabled" : "disabled");
            showMessage(msg, 0, -1);
            if(state) {
                Log.w("onMobileDataStateChange", msg);
            } else {
                Log.e("onMobileDataStateChange", msg);
            }
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            if(verbose) {Log.e("onSigStrChanged", signalStrength.toString());}
            // The superclass is called before the null check, so it also sees null readings.
            super.onSignalStrengthsChanged(signalStrength);
            List<CellSignalStrength> cellSignalStrengths = null;
            if(signalStrength == null) {
                if(debugLogging) {Log.w("onSigStrChanged", "signalStrenghts null");}
                return;
            }
            // Identical readings are skipped, but only eight times in a row. The counter only
            // advances when the reading repeats, because of short-circuit evaluation. The ninth
            // consecutive repeat fails the test and is processed, so a steady signal still
            // produces a row about every ninth callback.
            if(signalStrength.equals(CellTracker.this.signalStrength) && signalRepeatCount++ < 8) {
                if(debugLogging) {Log.w("onSigStrChanged", "Ignoring repeated Signal Strengths" + signalStrength);}
                return;
            }
            signalRepeatCount = 0;

            CellTracker.this.signalStrength = signalStrength;

            if (dataNetworkType == TelephonyManager.NETWORK_TYPE_LTE) {
                if(!mIsLte) {
                    if (debugLogging) {
                        Log.e("onSigStrChanged", "bIsLte " + mIsLte + " (NetworkType)");
                    }
                    mIsLte = true;
                }
            } else {
                if(mIsLte) {
                    if (debugLogging) {
                        Log.e("onSigStrChanged", "bIsLte " + mIsLte + " (NetworkType)");
                    }
                    mIsLte = false;
                }
            }
            // Before Q the list is fetched by reflection. If the method is absent or the call
            // fails, the list stays null and the legacy per-technology getters below are used
            // instead.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                cellSignalStrengths = signalStrength.getCellSignalStrengths();
            } else {
                try {
                    if (cellSignalStrengthsMethod != null) {
                        cellSignalStrengths = (List<CellSignalStrength>) cellSignalStrengthsMethod.invoke(signalStrength);
                    }
                } catch (Exception ex) {
                    Log.e("onSigStrChanged", "getCellSignalStrengths failed");
                }
            }
            if (cellSignalStrengths == null) {
                Log.e("onSigStrChanged", "cellSignalStrengths == null in onSignalStrengthsChanged");
                if (keepScreenOn) {
                    writeCellString("// onSigStrChanged " + signalStrength + "\n");
                }
                // Without a per-cell list, the reading is timestamped here and both times are set
                // to the same moment.
                signalStrengthTime = cellInfoTime = System.currentTimeMillis();
                gsmSignalStrength = signalStrength.getGsmSignalStrength();
                // Unavailable (Integer.MAX_VALUE) and negative values are both stored as 99. A
                // valid reading keeps its own value.
                if (gsmSignalStrength == Integer.MAX_VALUE) {
                    gsmSignalStrength = 99;
                } else if (gsmSignalStrength < 0) {
                    gsmSignalStrength = 99;
                }
                gsmBer = signalStrength.getGsmBitErrorRate();
                if (gsmBer == Integer.MAX_VALUE) {
                    gsmBer = 99;
                } else if (gsmBer < 0) {
                    gsmBer = 99;
                }
                cdmaDbm = signalStrength.getCdmaDbm();
                cdmaEcio = signalStrength.getCdmaEcio();
                evdoDbm = signalStrength.getEvdoDbm();
                evdoSnr = signalStrength.getEvdoSnr();
                // An unavailable EVDO SNR is stored as -1, unlike the 99 used for the GSM fields.
                if (evdoSnr == Integer.MAX_VALUE) {
                    evdoSnr = -1;
                }
                evdoEcio = signalStrength.getEvdoEcio();
                extractSignalStrength(signalStrength);
            } else {
                if(keepScreenOn) {writeCellString("// onSigStrChanged cellSignalStrengths for " + cellSignalStrengths.size() + " cells\n");}
                // This is the position of each entry in the list, passed along with its signal.
                int cellIndex = 0;
                for(CellSignalStrength cellSignalStrength : cellSignalStrengths) {
                    if(cellSignalStrength instanceof CellSignalStrengthGsm) {
                        processGsmSignal((CellSignalStrengthGsm)cellSignalStrength, false, 0, cellIndex);
                    } else if(cellSignalStrength instanceof CellSignalStrengthCdma) {
                        processCdmaSignal((CellSignalStrengthCdma)cellSignalStrength, false, 0, cellIndex);
                    } else if(cellSignalStrength instanceof CellSignalStrengthLte) {
                        processCellSignalStrengthLte((CellSignalStrengthLte)cellSignalStrength, false, 0, cellIndex);
                    } else if (cellSignalStrength instanceof CellSignalStrengthWcdma) {
                        processCellSignalStrengthWcdma((CellSignalStrengthWcdma) cellSignalStrength, false, 0, cellIndex);
                    } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellSignalStrength instanceof CellSignalStrengthNr) {
                        processCellSignalStrengthNr((CellSignalStrengthNr)cellSignalStrength, false, 0, cellIndex);
                    } else {
                        Log.e("onSigStrChanged", "Unkown SignalStrength " + cellSignalStrength);
                    }
                    cellIndex++;
                }
            }
            updateVoiceText(false);
            updateVoiceLine(false);
            updateRadioLine(true);
            if(mIsLte) {
                updateCellText();
                updateSignalText(false, false);
            } else if(wasLte){
                updateCellText();
                updateSignalText(false, false);
            }

            // Rows are written only while an output stream is open.
            if (cellWriteEnabled && logStream != null) {
                // Rows triggered by signal strength are throttled to one per 8000 ms, but only
                // while the previous row also came from SSI. A row from any other trigger, or no
                // row yet (lastChangeTime 0), lets the next one through at once.
                if (lastCellTrigger != CellEvent.SSI || lastChangeTime == 0 || lastChangeTime + 8000L < cellInfoTime) {
                    writeCellRow(CellEvent.SSI);
                    lastChangeTime = cellInfoTime;
                }
            }

            wasLte = mIsLte;
            // The counter only advances while no handler run is scheduled. Counts 0 to 15 pass,
            // and the 17th event triggers scheduleCellUpdate. LTE asks for no delay, other networks for 60.
            if(!handlerScheduled && mCellEvents++ >= 16) {
                if(mIsLte) {  // 4G
                    scheduleCellUpdate("initDelay", 0);
                } else {  // 3G
                    scheduleCellUpdate("initDelay", 60);
                }
                mCellEvents = 0;
            }
        }

    }  // PhoneListener class ends

	private int statusCode;
	private String networkTypeName;
	DecimalFormat shortDecimalFormat;
	CircleOptions cellShape;
	Marker mapElement;
	CircleOptions gpsShape;

    /**
     * Constellation names, padded to seven characters so logged columns line up. Index 0 is
     * UNKNOWN.
     */
    private static final String[] mSatConsNames = {
            "UNKNOWN", "GPS    ", "SBAS   ", "GLONASS", "QZSS   ", "BEIDOU ", "GALILEO" };

    // Filled by BaseLoader
    private static int baseAntennaCount = -1;
    private ActionBar mActionBar;
    private int mSelection;
    private String mStatusText;
    private boolean mPaused;
    private boolean mIsLte;
    private int mCellIndex;
    private int mScanCount;
    private int mRowCount;
    private int mUpdateCount;
    private int mErrorCount;
    private int mWifiCount;
    private int mMobileCount;
    MarkerOptions mPrimaryFeature;
    MarkerOptions mSecondaryFeature;
    Marker mMapObject;
    Circle mMapItem;

    @TargetApi(Build.VERSION_CODES.P)
    public class RangingCallback extends RangingResultCallback {
        @Override
        public void onRangingFailure(int iCode) {
            String s = "";
            if(scanIntervalSeconds < 100) {
                // This backs off after a failure, using integer arithmetic: 20, 27, 35, 45, 58,
                // 74, 94, 119. Growth stops once the value reaches 100, so it never exceeds 125
                // (99 * 5 / 4 + 2). The field is static, so the backoff outlives this activity.
                scanIntervalSeconds = scanIntervalSeconds * 5 / 4 + 2;
            }
            switch(iCode) {
                case RangingResultCallback.STATUS_CODE_FAIL:
                    s = "failure";
                    break;
                case RangingResultCallback.STATUS_CODE_FAIL_RTT_NOT_AVAILABLE:
                    s = "not available";
                    break;
                default:
                    s = "unkown failure: " + iCode;
                    break;
            }
            Log.e("RangingFailure", s);
            String statusLine = keptStatusText + " RTT " + s;

            Log.e("RangingFailure", "txtMessage13 " + statusLine);
            statusText.setText(statusLine);
            if(bootstrapped) {
                // Log lines are written only after bootstrapping, while the on-screen text is
                // updated regardless.
                writeCellString("// RangingFailure RTT " + s + " " + scanIntervalSeconds + " sec \n");
            }
        }

        @Override
        public void onRangingResults(List<RangingResult> list) {
            // An empty result list posts no status and starts no vendor lookup.
            if(list.size() == 0) {
                return;
            }
            StringBuilder sRttLine = new StringBuilder(256);
            List<MacAddress> macAddrs = new ArrayList<>();
            int nRanged = 0;
            int nValid = 0;
            int resultClosest = Integer.MAX_VALUE;
            RangingResult rangingClosest = null;
            for(RangingResult rangingResult : list) {
                sRttLine.setLength(0);
                int rstatus = rangingResult.getStatus();
                MacAddress macAddress = rangingResult.getMacAddress();
                PeerHandle peerHandle = rangingResult.getPeerHandle();
                // Only results with a MAC address count as valid and are sent for vendor lookup.
                // PeerHandle results are shown but not looked up.
                if(macAddress != null) {  // API level 28 and above
                    macAddrs.add(macAddress);
                    nValid++;
                }
                if(macAddress != null) {
                    sRttLine.append(macAddress);
                } else if(peerHandle != null)  {
                    sRttLine.append(peerHandle);
                }
                // Status 0 is success. The distance, RSSI and measurement getters throw unless the
                // result succeeded, so they are read only inside this branch.
                if (rstatus == 0) {
                    nRanged++;
                    int rssi = rangingResult.getRssi();
                    int trials = rangingResult.getNumAttemptedMeasurements();
                    int success = rangingResult.getNumSuccessfulMeasurements();
                    int rresult = rangingResult.getDistanceMm();
                    int stdev = rangingResult.getDistanceStdDevMm();
                    long lrtime = rangingResult.getRangingTimestampMillis();
                    long lsystem = System.currentTimeMillis();
                    long lselapsed = SystemClock.elapsedRealtime();
                    // The ranging timestamp is on the elapsedRealtime clock. Adding the wall-clock
                    // offset turns it into epoch milliseconds: with elapsed 5000, now 1000000 and
                    // a ranging time of 4800, the logged time is 999800.
                    lrtime += (lsystem - lselapsed);
                    // The closest responder is chosen from successful results only. On equal
                    // distances the earlier result is kept.
                    if(rresult < resultClosest) {
                        resultClosest = rresult;
                        rangingClosest = rangingResult;
                    }
                    sRttLine.append(" rssi ").append(rssi).
                            append(" dis ").append(rresult).
                            append(" stdev ").append(stdev).
                            append(" trials ").append(success).append("/").append(trials).
                            append(" time ").append(formatTimestamp(lrtime));
                    Log.e("RangingResult", sRttLine.toString());
                    if (bootstrapped) {
                        writeCellString("// RangingResult " + sRttLine.toString() + "\n");
                    }
                    // Reflection failures here are only logged and do not stop the result from
                    // being recorded.
                    try {
                        if (getResponderLocationMethod != null) {
                            Object oRagingLocation = getResponderLocationMethod.invoke(rangingResult);
                            if (oRagingLocation != null) {
                                Log.e("RangingResult", "ResponderLocation " + oRagingLocation);
                            }
                        }
                    } catch (Exception ex) {
                        Log.e("RangingResult", "Exception ResponderLocation " + ex);
                    }
                }
            }
            if(nValid > 0) {
                // The counter advances once per batch that contains at least one MAC address.
                startMacVendorLookup(macAddrs, vendorLookupCount++);
            }
            // Here the builder is reused to post only the closest responder's MAC or handle, RSSI
            // and distance.
            if(nRanged > 0 && rangingClosest != null) {
                sRttLine.setLength(0);
                MacAddress macAddress = rangingClosest.getMacAddress();
                PeerHandle peerHandle = rangingClosest.getPeerHandle();
                if (macAddress != null) {  // API level 28 and above
                    sRttLine.append(macAddress);
                } else if (peerHandle != null) {
                    sRttLine.append(peerHandle);
                }
                int rssi = rangingClosest.getRssi();
                sRttLine.append(" rssi ").append(rssi);
                int rresult = rangingClosest.getDistanceMm();
                int stdev = rangingClosest.getDistanceStdDevMm();
                sRttLine.append(" dis ").append(rresult).append(" stdev ").append(stdev);
                postStatus(sRttLine.toString());
            } else {
                Log.e("RangingResult", "No 802.11mc responders");
            }
        }

    }

    // Handles battery, airplane mode, location and Wi-Fi broadcasts
    public class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Intents without an action are ignored.
            if(action == null) {
                return;
            }
            String actionText = actionString(action);
            switch(action) {
                case "android.intent.action.BATTERY_OKAY":
                    showMessage("Battery OKAY", 1, 0);
                    handleBatteryOkay();
                    break;
                case "android.intent.action.ACTION_POWER_DISCONNECTED":
                case "android.intent.action.ACTION_POWER_CONNECTED":
                    break;
                case "android.intent.action.BATTERY_CHANGED": {
                    int health = intent.getIntExtra("health", 0);
                    mBatteryPlugged = intent.getIntExtra("plugged", 0);
                    int level = intent.getIntExtra("level", 0);
                    int scale = intent.getIntExtra("scale", 0);
                    // The level is scaled to a percentage: 150 of 200 gives 75. Without a usable
                    // scale, a level already in 0..100 is taken as a percent. Otherwise 50 is
                    // used, which stays above the low-battery threshold of 9.
                    if(scale > 0) {
                        mBatteryLevel = level * 100 / scale;
                    } else if(level >= 0 && level <= 100) {
                        mBatteryLevel = level;
                    } else {
                        mBatteryLevel = 50;
                    }
                    // Voltage arrives in millivolts and temperature in tenths of a degree. For
                    // example, 3850 gives 3.85 V and 312 gives 31.2 C.
                    mBatteryVoltage = intent.getIntExtra("voltage", 0) / 1000.0F;
                    mBatteryTemperature = intent.getIntExtra("temperature", 0) / 10.0F;
                    updateBatteryText();
                    // Nothing latches these alerts, so every BATTERY_CHANGED broadcast raises them
                    // again while the condition holds. A single broadcast can raise low, overheat
                    // and too-hot alarms together.
                    if(mBatteryLevel <= 9) {
                        handleBatteryAlert();
                        String msg = "Battery low (" + mBatteryLevel + "% " + mBatteryVoltage + " V)";
                        showMessage(msg, 1, 0);
                        exitApp(msg, CellEvent.BLOW);
                    }
                    if(health == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
                        handleBatteryAlert();
                        String msg = "Battery overheat (" + mBatteryTemperature + " C)";
                        showMessage(msg, 1, 0);
                        exitApp(msg, CellEvent.THIGH);
                    }
                    // This temperature threshold applies whatever health the intent reports.
                    if(mBatteryTemperature >= 55.0F) {
                        handleBatteryAlert();
                        String msg = "Battery too hot (" + mBatteryTemperature + " C)";
                        showMessage(msg, 1, 0);
                        exitApp(msg, CellEvent.THIGH);
                    }
                    break;
                }
                case "android.location.PROVIDERS_CHANGED":
                    if(debugLogging) {Log.e("onReceive", "PROVIDERS_CHANGED_ACTION " + action);}
                    break;
                case "android.intent.action.AIRPLANE_MODE": {
                    boolean state = intent.getBooleanExtra("state", false);
                    Log.e("onReceive", "ACTION_AIRPLANE_MODE_CHANGED " + state);
                    String msg = actionText + " " + (state ? "ON" : "OFF");
                    showMessage(msg, 1, 1);
                    if(debugLogging) {Log.i("onReceive", msg);}
                    logPhoneType();
                    logWifiInfo();
                    updateRegisteredInfo();
                    restartListening(true);
                    if(hasSimChanged()) {
                        updateBatteryText();
                    }
                    break;
                }
                case "android.location.MODE_CHANGED":
                    if(debugLogging) {Log.e("onReceive", "MODE_CHANGED_ACTION " + action);}
                    break;
                case "android.intent.action.BATTERY_LOW":
                    handleBatteryAlert();
                    showMessage("Battery low", 1, 0);
                    exitApp("Battery low", CellEvent.VLOW);
                    break;
                case "android.net.wifi.rtt.action.WIFI_RTT_STATE_CHANGED":
                    // With RTT disabled the broadcast is dropped without updating the Wi-Fi text.
                    if(!rttEnabled) {
                        return;
                    }
                    // Before P there is no RTT manager to query, so only the generic message is
                    // shown.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        if(wifiRttManager != null) {
                            if(wifiRttManager.isAvailable()) {
                                if(debugLogging) {Log.e("onReceive", "WIFI_RTT_STATE_CHANGED available");}
                                setStatusText("WIFI_RTT_STATE_CHANGEDavailable", true);
                                break;
                            }
                            if(debugLogging) {Log.e("onReceive", "WIFI_RTT_STATE_CHANGED not available");}
                            setStatusText("WIFI_RTT_STATE_CHANGED not available", true);
                        }
                        break;
                    }
                    if(debugLogging) {Log.e("onReceive", "WIFI_RTT_STATE_CHANGED");}
                    setStatusText("WIFI_RTT_STATE_CHANGED", true);
                    break;
                case "android.net.wifi.SCAN_RESULTS": {
                    if(!rttEnabled) {
                        return;
                    }
                    Bundle extras = intent.getExtras();
                    Object resultsUpdated;
                    boolean updated;
                    if(extras != null && (resultsUpdated = extras.get("resultsUpdated")) != null) {
                        // If the "resultsUpdated" extra is missing, the scan is treated as
                        // updated.
                        updated = (Boolean) resultsUpdated;
                    } else {
                        updated = true;
                    }
                    if(debugLogging) {
                        if(updated) {
                            Log.w("onReceive", "SCAN_RESULTS_AVAILABLE_ACTION updated");
                        } else {
                            Log.e("onReceive", "SCAN_RESULTS_AVAILABLE_ACTION not updated");
                        }
                    }
                    if(updated) {
                        setStatusText("", false);
                        analyzeWifiScanResults(true);
                        if(scanIntervalSeconds > 10) {
                            // A successful scan shortens the interval by one second per scan, down
                            // to a floor of 10.
                            scanIntervalSeconds = scanIntervalSeconds - 1;
                        }
                    } else {
                        if(rttEnabled && scanIntervalSeconds < 100) {
                            scanIntervalSeconds = scanIntervalSeconds * 5 / 4 + 2;
                            Log.e("onReceive", "mWifiWaitSec " + scanIntervalSeconds + " (not updated)");
                        }
                        String statusLine = keptStatusText + " (not updated) " + scanIntervalSeconds + " sec";
                        Log.e("onReceive", "txtMessage13 " + statusLine);
                        statusText.setText(statusLine);
                    }
                    if(rttEnabled) {
                        handler.removeCallbacks(scanRunnable);
                        // Removing pending callbacks first keeps at most one scan queued. The
                        // delay is in milliseconds: wait 20 plus extra 5 gives 25000.
                        handler.postDelayed(scanRunnable, (scanIntervalSeconds + apCount) * 1000);
                    }
                    break;
                }
                default:
                    Log.e("onReceive", "Unknown broadcast action (" + action + ")");
                    break;
            }
        }
    }

    public static class BackgroundTask extends AsyncTask<String, Void, Void> {
        /**
         * Sends a HEAD request to each given URL in the background.
         */
        @Override
        protected Void doInBackground(String... params) {
            // Tags sockets opened on this thread so their traffic is counted under tag 1;
            // StrictMode's untagged-socket check would otherwise flag them.
            TrafficStats.setThreadStatsTag(1);
            // Each URL has its own try block, so a failure is logged and the remaining URLs are
            // still sent.
            for (String url : params) {
                HttpURLConnection urlConnection = null;
                try {
                    urlConnection = (HttpURLConnection) new URL(url).openConnection();
                    // HEAD returns only the status line and headers, with no body to read.
                    urlConnection.setRequestMethod("HEAD");
                    // The request is sent here.
                    int responseCode = urlConnection.getResponseCode();
                    String responseMessage = urlConnection.getResponseMessage();
                    String location = urlConnection.getHeaderField("Location");
                    if (debugLogging) Log.w("doPingBackground", url + " " + responseCode + " " + responseMessage + " " + location);
                } catch (MalformedURLException e) {
                    Log.e("doPingBackground", "MalformedURLException " + e);
                } catch (ProtocolException e) {
                    Log.e("doPingBackground", "ProtocolException " + e);
                } catch (IOException e) {
                    // This catch must come after the two above, because both are subclasses of
                    // IOException.
                    Log.e("doPingBackground", "IOException " + e);
                } finally {
                    // Null when the URL was malformed or the connection could not be opened.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (debugLogging) Log.e("doPingBackground", "UrlPinger finished task");
        }
    }}
