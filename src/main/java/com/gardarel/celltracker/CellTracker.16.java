package com.gardarel.celltracker;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.MacAddress;
import android.net.wifi.aware.PeerHandle;
import android.net.wifi.rtt.RangingResult;
import android.net.wifi.rtt.RangingResultCallback;
import android.net.wifi.rtt.WifiRttManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import stations.BaseStationTable;

/**
 * Collects cell signal strengths, Wi-Fi RTT ranging results and system broadcasts, shows them in
 * text views and writes them to a cell log.
 */
public class CellTracker extends a.d.a.e implements com.google.android.gms.maps.e {

    // Wifi scan update interval in seconds
    private static int mWifiWaitSec = 20;

    /**
     * Constellation names, padded to seven characters so logged columns line up. Index 0 is
     * UNKNOWN.
     */
    private static final String[] mSatConsNames = {
            "UNKNOWN", "GPS    ", "SBAS   ", "GLONASS", "QZSS   ", "BEIDOU ", "GALILEO" };

    static boolean debugLogging = false;

    private static boolean cellWriteEnabled = true;
    /**
     * When false, RTT state and scan broadcasts are ignored and no further scan is scheduled from
     * them.
     */
    private static boolean rttEnabled = false;
    /**
     * This flag also decides whether the signal handler writes its comment lines to the cell log.
     */
    private static boolean keepScreenOn = true;

    // Filled by BaseLoader
    private static int baseAntennaCount = -1;
    private static BaseStationTable baseTable = null;

    // Ranging stuff
    private static WifiRttManager wifiRttManager = null;

    private int mBatteryPlugged;
    private int mBatteryLevel;
    private float mBatteryVoltage;
    private float mBatteryTemperature;
    private ActionBar mActionBar;
    private int mSelection;
    private String mStatusText;
    private boolean mPaused;
    private boolean bootstrapped;
    private TextView txtMessage13View;
    private boolean handlerScheduled;
    private boolean mIsLte;
    private boolean wasLte;
    private int mCellIndex;
    private int mCdmaDbm;
    private int mCdmaEcio;
    private int mLevel;
    private int mGsmBer;
    private int mEvdoDbm;
    private int mEvdoEcio;
    private int mEvdoSnr;
    private EventSource mainCellTrigger;
    private long mLastCellTime;
    private int mScanCount;
    private int mRowCount;
    private int mUpdateCount;
    private int mNetworkType;
    private int mErrorCount;
    // Counts repeated identical signal strengths
    private int mEvdoLevel;
    private long mCellTime;
    private long mLastLocationTime;
    private FileOutputStream mOutputStreamWriter;
    private int mWifiCount;
    private int mMobileCount;
    private String mWifiInfoString;
    private Handler handler;
    private Method signalMethod;
    private Method cellInfoMethod;
    private Method getResponderLocationMethod;
    com.google.android.gms.maps.model.f mPrimaryFeature;
    com.google.android.gms.maps.model.f mSecondaryFeature;
    com.google.android.gms.maps.model.e mMapObject;
    com.google.android.gms.maps.model.c mMapItem;
    private SignalStrength mSignalStrength;
    @TargetApi(Build.VERSION_CODES.P)
    private final Runnable scanRunnable;
    // Extra seconds added to the Wi-Fi scan delay
    int mWifiExtraSec;
    int mCdmaLookupCount;

    /**
     * Receives telephony callbacks and turns each signal-strength change into display updates and,
     * when enabled, a log row.
     */
    @SuppressWarnings({"deprecation"})
    @SuppressLint("NewApi")
    public class PhoneListener extends PhoneStateListener implements
            PhoneStateListener.CellLocationChangedListener,
            PhoneStateListener.CellInfoChangedListener,
            PhoneStateListener.SignalStrengthsChangedListener,
            PhoneStateListener.DataActivityListener,
            PhoneStateListener.DataConnectionStateChangedListener,
            PhoneStateListener.DisplayInfoChangedListener,
            PhoneStateListener.UserMobileDataStateChangedListener {

        boolean verbose = false;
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
            if(signalStrength.equals(mSignalStrength) && mEvdoLevel++ < 8) {
                if(debugLogging) {Log.w("onSigStrChanged", "Ignoring repeated Signal Strengths" + signalStrength);}
                return;
            }
            mEvdoLevel = 0;

            mSignalStrength = signalStrength;

            if (mNetworkType == TelephonyManager.NETWORK_TYPE_LTE) {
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
                    if (cellInfoMethod != null) {
                        cellSignalStrengths = (List<CellSignalStrength>) cellInfoMethod.invoke(signalStrength);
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
                mLastLocationTime = mCellTime = System.currentTimeMillis();
                mLevel = signalStrength.getGsmSignalStrength();
                // Unavailable (Integer.MAX_VALUE) and negative values are both stored as 99. A
                // valid reading keeps its own value.
                if (mLevel == Integer.MAX_VALUE) {
                    mLevel = 99;
                } else if (mLevel < 0) {
                    mLevel = 99;
                }
                mGsmBer = signalStrength.getGsmBitErrorRate();
                if (mGsmBer == Integer.MAX_VALUE) {
                    mGsmBer = 99;
                } else if (mGsmBer < 0) {
                    mGsmBer = 99;
                }
                mCdmaDbm = signalStrength.getCdmaDbm();
                mCdmaEcio = signalStrength.getCdmaEcio();
                mEvdoDbm = signalStrength.getEvdoDbm();
                mEvdoSnr = signalStrength.getEvdoSnr();
                // An unavailable EVDO SNR is stored as -1, unlike the 99 used for the GSM fields.
                if (mEvdoSnr == Integer.MAX_VALUE) {
                    mEvdoSnr = -1;
                }
                mEvdoEcio = signalStrength.getEvdoEcio();
                extractSignalStrength(signalStrength);
            } else {
                if(keepScreenOn) {writeCellString("// onSigStrChanged cellSignalStrengths for " + cellSignalStrengths.size() + " cells\n");}
                // This is the position of each entry in the list, passed along with its signal.
                int iLevel = 0;
                for(CellSignalStrength cellSignalStrength : cellSignalStrengths) {
                    if(cellSignalStrength instanceof CellSignalStrengthGsm) {
                        processGsmSignal((CellSignalStrengthGsm)cellSignalStrength, false, 0, iLevel);
                    } else if(cellSignalStrength instanceof CellSignalStrengthCdma) {
                        processCdmaSignal((CellSignalStrengthCdma)cellSignalStrength, false, 0, iLevel);
                    } else if(cellSignalStrength instanceof CellSignalStrengthLte) {
                        processLteSignal((CellSignalStrengthLte)cellSignalStrength, false, 0, iLevel);
                    } else if (cellSignalStrength instanceof CellSignalStrengthWcdma) {
                        processWcdmaSignal((CellSignalStrengthWcdma) cellSignalStrength, false, 0, iLevel);
                    } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellSignalStrength instanceof CellSignalStrengthNr) {
                        processNrSignal((CellSignalStrengthNr)cellSignalStrength, false, 0, iLevel);
                    } else {
                        Log.e("onSigStrChanged", "Unkown SignalStrength " + cellSignalStrength);
                    }
                    iLevel++;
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
            if (cellWriteEnabled && mOutputStreamWriter != null) {
                // Rows triggered by signal strength are throttled to one per 8000 ms, but only
                // while the previous row also came from SSI. A row from any other trigger, or no
                // row yet (mLastCellTime 0), lets the next one through at once.
                if (mainCellTrigger != EventSource.SSI || mLastCellTime == 0 || mLastCellTime + 8000L < mCellTime) {
                    writeCellRow(EventSource.SSI);
                    mLastCellTime = mCellTime;
                }
            }

            wasLte = mIsLte;
            // The counter only advances while no handler run is scheduled. Counts 0 to 15 pass,
            // and the 17th event triggers initDelay. LTE asks for no delay, other networks for 60.
            if(!handlerScheduled && mCellEvents++ >= 16) {
                if(mIsLte) {  // 4G
                    initDelay(0);
                } else {  // 3G
                    initDelay(60);
                }
                mCellEvents = 0;
            }
        }

    }  // PhoneListener

    @TargetApi(Build.VERSION_CODES.P)
    public class RangingCallback extends RangingResultCallback {
        @Override
        public void onRangingFailure(int iCode) {
            String s = "";
            if(mWifiWaitSec < 100) {
                // This backs off after a failure, using integer arithmetic: 20, 27, 35, 45, 58,
                // 74, 94, 119. Growth stops once the value reaches 100, so it never exceeds 125
                // (99 * 5 / 4 + 2). The field is static, so the backoff outlives this activity.
                mWifiWaitSec = mWifiWaitSec * 5 / 4 + 2;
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
            String txtMessage13 = mWifiInfoString + " RTT " + s;

            Log.e("RangingFailure", "txtMessage13 " + txtMessage13);
            txtMessage13View.setText(txtMessage13);
            if(bootstrapped) {
                // Log lines are written only after bootstrapping, while the on-screen text is
                // updated regardless.
                writeCellString("// RangingFailure RTT " + s + " " + mWifiWaitSec + " sec \n");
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
                lookupMacVendors(macAddrs, mCdmaLookupCount++);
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
    public class SystemReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Intents without an action are ignored.
            if(action == null) {
                return;
            }
            String actionText = actionToText(action);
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
                        raiseAlarm(msg, EventSource.BLOW);
                    }
                    // 3: BATTERY_HEALTH_OVERHEAT
                    if(health == 3) {
                        handleBatteryAlert();
                        String msg = "Battery overheat (" + mBatteryTemperature + " C)";
                        showMessage(msg, 1, 0);
                        raiseAlarm(msg, EventSource.THIGH);
                    }
                    // This temperature threshold applies whatever health the intent reports.
                    if(mBatteryTemperature >= 55.0F) {
                        handleBatteryAlert();
                        String msg = "Battery too hot (" + mBatteryTemperature + " C)";
                        showMessage(msg, 1, 0);
                        raiseAlarm(msg, EventSource.THIGH);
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
                    refreshRadioState();
                    refreshWifiState();
                    refreshMobileState();
                    restartListening(true);
                    if(isBatteryVisible()) {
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
                    raiseAlarm("Battery low", EventSource.VLOW);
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
                                updateWifiText("WIFI_RTT_STATE_CHANGEDavailable", true);
                                break;
                            }
                            if(debugLogging) {Log.e("onReceive", "WIFI_RTT_STATE_CHANGED not available");}
                            updateWifiText("WIFI_RTT_STATE_CHANGED not available", true);
                        }
                        break;
                    }
                    if(debugLogging) {Log.e("onReceive", "WIFI_RTT_STATE_CHANGED");}
                    updateWifiText("WIFI_RTT_STATE_CHANGED", true);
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
                        updateWifiText("", false);
                        updateWifiScan(true);
                        if(mWifiWaitSec > 10) {
                            // A successful scan shortens the interval by one second per scan, down
                            // to a floor of 10.
                            mWifiWaitSec = mWifiWaitSec - 1;
                        }
                    } else {
                        if(rttEnabled && mWifiWaitSec < 100) {
                            mWifiWaitSec = mWifiWaitSec * 5 / 4 + 2;
                            Log.e("onReceive", "mWifiWaitSec " + mWifiWaitSec + " (not updated)");
                        }
                        String txtMessage13 = mWifiInfoString + " (not updated) " + mWifiWaitSec + " sec";
                        Log.e("onReceive", "txtMessage13 " + txtMessage13);
                        txtMessage13View.setText(txtMessage13);
                    }
                    if(rttEnabled) {
                        handler.removeCallbacks(scanRunnable);
                        // Removing pending callbacks first keeps at most one scan queued. The
                        // delay is in milliseconds: wait 20 plus extra 5 gives 25000.
                        handler.postDelayed(scanRunnable, (mWifiWaitSec + mWifiExtraSec) * 1000);
                    }
                    break;
                }
                default:
                    Log.e("onReceive", "Unknown broadcast action (" + action + ")");
                    break;
            }
        }
    }

    /**
     * Each file name replaces baseTable and baseAntennaCount, so after several names only the last
     * file's table and count remain. Both static fields are written on the background thread.
     */
    public static class BaseLoader extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... sBaseList) {
            for(String sBaseFileName : sBaseList) {
                if(debugLogging) {Log.v("doMapLoadBackground", "Starting: baseFileName " + sBaseFileName + " (" + baseAntennaCount + ")");}
                baseTable = new BaseStationTable(sBaseFileName);
                baseTable.loadFile(sBaseFileName);
                baseAntennaCount = baseTable.size();
                if (baseAntennaCount > 0) {
                    Log.v("doMapLoadBackground", "Made table of " + baseAntennaCount + " base station antennas");
                } else {
                    Log.v("doMapLoadBackground", "No base station table");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVvoid) {
            if(debugLogging) {Log.e("doMapLoadBackground", "BaseLoader finished task");}
        }

    }

}
