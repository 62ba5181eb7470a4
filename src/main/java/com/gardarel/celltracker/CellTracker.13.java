package com.gardarel.celltracker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.example.myandroid.R;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.d;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.text.DecimalFormat;

public class CellTracker extends a.d.a.e implements com.google.android.gms.maps.e {
	private static final String TAG = CellTracker.class.getSimpleName();

	private static int historyLimit = 20;

	static boolean debugLogging = false;

	// persist across onPause / onResume when true:
	private static boolean background = false;

	private static boolean displayPaused = false;

	private static int lastNeighbourCount = 0;

	private static boolean phoneStateOk = true;

	private static boolean mmapEnabled = true;

	private static boolean cellWriteEnabled = true;

	private static boolean gpsWriteEnabled = true;

	private static boolean circlesEnabled = true;

	private static boolean debugOverlay = false;

	private static boolean rttEnabled = false;

	private static boolean keepScreenOn = true;

	private static int rangeLimit = -1;

	private static double latitude = 0;

	private static double longitude = 0;

	public static File cellLogFile = null;

	public static boolean keepRunning = true;

	// set when the device supports WIFI RTT
	private static boolean rttRunning = false;

	private boolean satelliteView;
	private boolean terrainView;
	private ActionBar actionBar;
	private TextView line3View;
	private boolean centerOnLocation;
	private FileOutputStream gpsFileStream;
	private FileOutputStream logStream;
	private boolean running;
	private SharedPreferences prefs;
	private boolean bootstrapped;

	private int cellId;

	private int cellId2;

	private int baseStationId;

	private int cdmaBaseLevel;
	private int baseStationIndex;
	private int cdmaGsmIndex;
	private int cdmaGsmStatus;

	private int cdmaNetworkId;

	private String operatorName;

	private int lteRsrp;

	private int lteRsrq;

	private int lteRssnr;

	private int lteCqi;

	private int lteTimingAdvance;

	private int tacCode;
	private int cdmaRowCount;
	private int cellTypeCode;

	private int cdmaSignal;
	private int gsmBer;

	private int cellLogIndex;

	private int cellLogCount;

	private com.google.android.gms.maps.c map;
	com.google.android.gms.maps.model.c[] circles;
	com.google.android.gms.maps.model.c circle;
	d circleOptions;
	com.google.android.gms.maps.model.c secondCircle;
	com.google.android.gms.maps.model.e mapOverlay;
	int markerCount;
	Menu optionsMenu;
	// Methods looked up by reflection: used only if this device provides them.
	private Method cellInfoMethod;
	private Method callbackMethod;
	private Method lteSignalStrengthMethod;
	private Method lteRsrpMethod;
	private Method lteRsrqMethod;
	private Method lteRssnrMethod;
	private Method lteDbmMethod;
	private Method rssiMethod;
	private Method tdScdmaDbmMethod;
	private Method extraSignalMethod;
	private Method gsmBerMethod;

	@TargetApi(29)
	TelephonyManager.CellInfoCallback cellInfoCallback;
	int appLogCount;
	int cellRefreshCount;
	private float batteryTemp;

	long lastUpdateTime;

	private Handler handler;

	private final Runnable clearRunnable;
	double lastLongitude;
	private ConnectivityManager connectivityManager;
	private TelephonyManager telephonyManager;

	DecimalFormat primaryFormat;
	DecimalFormat secondaryFormat;
	DecimalFormat tertiaryFormat;

	private final Thread.UncaughtExceptionHandler crashHandler;
	private final View.OnLongClickListener cellLongClick;
	private final View.OnLongClickListener copyLongClickListener;
	ConnectivityManager.NetworkCallback networkCallback;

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
			cellId2 = signalStrengthLte.getRssi();
		} else if (rssiMethod != null) {
			try {
				final Object obj = rssiMethod.invoke(signalStrengthLte);
				if (obj != null) {
					cellId2 = (int) obj;
				}
			} catch (final Exception e) {
				Log.e("extractSigStrLte", "getRssi failed");
			}
		}
		// Only readings with a reported RSSI are logged, and only in debug mode. Out-of-range
		// RSSI, RSRP or RSRQ log as errors marked bad data; otherwise CQI or RSSNR out of range
		// logs a warning; otherwise timing advance outside 0 to 1282 logs an error.
		if ((cellId2 != Integer.MAX_VALUE) && debugLogging) {
			boolean printAsE = false;

			if ((cellId2 < -140) || (cellId2 > 0)) {
				printAsE = true;
			}

			if ((lteRsrp < -140) || (lteRsrp > -44)) {
				printAsE = true;
			}
			if ((lteRsrq < -20) || (lteRsrq > -3)) {
				printAsE = true;
			}

			final String outStr = "SignalStrength " + cellId2 + " RSRP " + lteRsrp
					+ " RSRQ " + lteRsrq + " RSSNR " + rssnr + " CQI " + lteCqi
					+ " TA " + lteTimingAdvance;
			if (printAsE) {
				Log.e("extractSigStrLte", outStr + " (bad data)");
			} else if ((lteCqi < 0) || (lteCqi > 15) || (lteRssnr < -20)
					|| (lteRssnr > 30)) {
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
		if (((cellId2 == Integer.MAX_VALUE) || (cellId2 == 0))) {
			cellId2 = Integer.MAX_VALUE; // SignalStrength is not within limits!
		}
		// RSRP, RSRQ and CQI use -1 for unavailable, unlike the RSSI in cellId2.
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
		// If getEcNo throws, cellTypeCode has already been updated with the new dBm.
		try {
			cellTypeCode = cellSigStrWcdma.getDbm();
            // getEcNo exists from API 31; the codename test also admits S preview builds that
            // still report SDK 30.
            if (Build.VERSION.SDK_INT>30||Build.VERSION.CODENAME.equals("S")) {
			    tacCode = cellSigStrWcdma.getEcNo();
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
				cellId2 = (int) lteSignalStrengthMethod.invoke(signalStrength);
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

			if (callbackMethod != null) {
				lteCqi = (int) callbackMethod.invoke(signalStrength);
			}

			if (lteDbmMethod != null) {
				final int lteDbm = (int) lteDbmMethod.invoke(signalStrength);
			}

			if (tdScdmaDbmMethod != null) {
				final int td_scdma = (int) tdScdmaDbmMethod.invoke(signalStrength);
				if ((td_scdma != Integer.MAX_VALUE) && debugLogging) {
					Log.w("extractSigStrLteSS", "TD-SCDMA Dbm " + td_scdma + "!");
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
		if (cellId2 != Integer.MAX_VALUE) {
			// valid bounds: RSRP -140 to -44, RSRQ -20 to -3, RSSNR -20 to 30, CQI 0 to 15
			if ((cellId2 < -140) || (cellId2 > 0)) {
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
				|| (lteRsrqMethod == null) || (lteRssnrMethod == null) || (callbackMethod == null))) {
			Log.w("extractSigStrLteSS", "missing getLte methods in SignalStrength");
		}
		// Logs only when RSSI, RSRP and RSRQ are all present.
		if ((cellId2 != Integer.MAX_VALUE) && (lteRsrp != Integer.MAX_VALUE)
				&& (lteRsrq != Integer.MAX_VALUE)) {
			if (debugLogging) {
				final String outStr = "SignalStrength " + cellId2 + " RSRP " + lteRsrp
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
		if (((cellId2 == Integer.MAX_VALUE) || (cellId2 == 0))) {
			cellId2 = Integer.MAX_VALUE; // SignalStrength is not within limits!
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
	 * Network type 4 uses cellId and baseStationIndex; every other type uses cdmaGsmStatus and
	 * cdmaGsmIndex. An MMAP row is written only when the chosen status is 0, cell writing is on
	 * and the cell file is open.
	 */
	void writeLogEntry(final int networkType, final String imsi, final long elapsedTime) {
		if (networkType == 4) {
			updateLine7Or8(cellId, networkType);
			showMmapDirection(cellId == 0, baseStationIndex, imsi, elapsedTime);
			if (cellId == 0) {
				if (cellWriteEnabled && (logStream != null)) {
					writeCellRow(CellEvent.MMAP);
				}
			}
		} else {
			updateLine7Or8(cdmaGsmStatus, networkType);
			showCdmaGsmOnMap(cdmaGsmStatus == 0, cdmaGsmIndex, imsi, elapsedTime);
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
			phoneStateOk = false;
			keepScreenOn = false;
			bootstrapped = false;
			rttEnabled = false;
		}

		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			restoreInstanceState(savedInstanceState);
		}
		setContentView(R.layout.main);

		final SupportMapFragment mapFragment = (SupportMapFragment) g()
				.c(R.id.map);

		if (mapFragment != null) {
			mapFragment.c1(this);
		} else {
			Log.e("onCreate", "mapFragment is null");
		}
		prefs = getPreferences(0);// MODE_PRIVATE
		handler = new Handler();
		displayPaused = false;

		requestMissingPermissions();

		initTextViews();

		initSystemServices();

		if (debugLogging) {
			logVersionInfo();
		}
		logDeviceInfo();
		logWifiInfo();
		logWifiStandards();

		actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayOptions(8); // 8 - DISPLAY_SHOW_TITLE
		}

		findViewById(R.id. txt_message_1).setOnLongClickListener(cellLongClick);
        findViewById(R.id. txt_message_2).setOnLongClickListener(cellLongClick);
        findViewById(R.id. txt_message_3).setOnLongClickListener(cellLongClick);
        findViewById(R.id. txt_message_10).setOnLongClickListener(copyLongClickListener);
		findViewById(R.id. txt_message_11).setOnLongClickListener(copyLongClickListener);
		findViewById(R.id. txt_message_12).setOnLongClickListener(copyLongClickListener);
        findViewById(R.id. txt_message_13).setOnLongClickListener(copyLongClickListener);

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
			circles = new com.google.android.gms.maps.model.c[256];
			for (int i = 0; i < 256; i++) {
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

		line3View.setText(R.string.Godot);

		keepRunning = isIsolatedStorage();
		// Static, so it is set only once per process.
		if (cellLogFile == null) {
			cellLogFile = getAppDir();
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
		startListeners2();
	}

	@Keep
	public void onMenuCell(final MenuItem theItem) {
		cellWriteEnabled = !theItem.isChecked();
		theItem.setChecked(cellWriteEnabled);
		// Opens a new cell file only if none is open. Switching off closes the current one.
		if (cellWriteEnabled) {
			if (logStream == null) {
				setupCellFile2("cell");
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
				setupGpsFile2("gps");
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
		map.f(networkRank(satelliteView, terrainView));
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
		map.f(networkRank(satelliteView, terrainView));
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
		if (lastNeighbourCount++ >= 3) {
			debugLogging = !debugLogging;
			Log.e(TAG, "DBG " + debugLogging);

			lastNeighbourCount = 0;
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
				historyLimit = 20;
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

}
