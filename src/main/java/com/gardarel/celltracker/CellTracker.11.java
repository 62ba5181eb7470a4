package com.gardarel.celltracker;

import android.Manifest;
import android.app.ActionBar;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.telephony.CellLocation;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;
import android.widget.TextView;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.Arrays;

public class CellTracker extends a.d.a.e implements com.google.android.gms.maps.e {

    /**
     * Padded to seven characters so columns line up in logs. Indexed by GnssStatus constellation
     * type 0 to 6, so the order must follow those constants.
     */
    private static final String[] constellationNames = {
        "UNKNOWN", "GPS    ", "SBAS   ", "GLONASS",
        "QZSS   ", "BEIDOU ", "GALILEO"
    };

    static boolean debugLogging = false;      // enable for debug info
    private static boolean coarseLocationRequired = true;
    private static boolean networkEnabled = true;
    private static boolean cellEnabled = true;
    private static boolean phoneStateOk = true;
    private static boolean fineLocationGranted = false;
    private static boolean active = false;
    /**
     * Below zero means no lookups at all. Zero makes every lookup report not found and clears
     * lastLookupFound. Above zero, the table is consulted when baseTable is set.
     */
    private static int lookupStatus = -1;
    private static CellId.BaseStationTable baseTable = null;

    private int cdmaGsmStatus;
    private int bearing;
    private double lteLatitude;
    private double lteLongitude;
    private int cellId;
    private int gpsAccuracy;
    private int refreshCount;
    private ActionBar actionBar;
    private int markerCount;
    private String logFileName;
    long startTime;
    private int baseStationIndex;
    private int baseStationId;
    private File logFile;
    private double centerLatitude;
    private double centerLongitude;
    private boolean mapReady;
    private boolean lteLookupValid;
    private double cellLatitude;
    private double cellLongitude;
    private TextView cdmaGsmStatusView;
    private TextView line8View;
    private TelephonyManager telephonyManager;
    private int phoneType;
    private int cellType;
    private String networkOperator;
    private String simOperator;
    private int simMcc;
    private int simMnc;
    private int lteEarfcn;
    private int lteBandwidth;
    private int lteLevel;
    private int lteAsu;
    private int lteMcc;
    private int lteMnc;
    private int ltePci;
    private int lteSignalStrength;
    private int lteRsrp;
    private int lteRsrq;
    private int lteRssnr;
    private int lteCqi;
    private CellEvent lastCellTrigger;
    private long lastChangeTime;
    private ConnectivityManager connectivityManager;
    private long lteCi;
    private int lteTac;
    private int nrPci;
    private int lteTimingAdvance;
    private int nrSsRsrp;
    private int nrSsRsrq;
    private int lteRssi;
    private int nrSsSinr;
    private int nrCsiRsrp;
    private int nrCsiRsrq;
    private int lastCdmaMnc;
    private int lastCdmaNetworkId;
    private long lastCdmaBaseId;
    private int lastLteMnc;
    private int lastLteTac;
    private long lastLteCi;
    private int evdoSnr2;
    private int evdoEcio2;
    private int evdoLevel;
    private int lteRepeatCount;
    private int cdmaRepeatCount;
    private long lastUpdateTime;
    private String deviceModel;
    DecimalFormat coordFormat;
    private Handler handler;
    private Method callbackMethod;
    private Method cellInfoMethod;
    private Method signalMethod;
    com.google.android.gms.maps.model.e myLocationMarker;
    com.google.android.gms.maps.model.f myLocationOverlay;
    com.google.android.gms.maps.model.e lteMarker;
    com.google.android.gms.maps.model.f lteOverlay;
    com.google.android.gms.maps.model.e cdmaGsmMarker;
    private SignalStrength signalStrength;
    private CellLocation cellLocation;
    double lastLatitude;
    double lastLongitude;
    long lastCallTime;
    int cellRefreshCount;
    int usedSatellites;
    int trackedSatellites;
    int satelliteCount;
    int lastLookupMcc;
    int lastLookupMnc;
    int lastLookupTac;
    long lastLookupCi;
    boolean lastLookupFound;
    private final LocationListener locationListener;
    private GnssStatus.Callback gnssStatusCallback;
    public int exitCode;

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
        if (lookupStatus == 0) {
            lastLookupFound = false;
            return false;
        } else if (lookupStatus < 0 || baseTable == null)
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
        Pair latlng = baseTable.lookup(mcc, mnc, tac, ci);
        double llLatitude = (double) latlng.first;
        double llLongitude = (double) latlng.second;
        // Zero in either coordinate is the not-found result. Only a hit moves the map centre and
        // sets lteLookupValid.
        if (llLatitude != 0.0 && llLongitude != 0.0) {
            centerLatitude = llLatitude;
            centerLongitude = llLongitude;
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

    private void removeSecondaryOverlay() {
        if (lteMarker != null) {
            // The field is nulled after a(), so repeated calls do nothing.
            lteMarker.a();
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
            try (DataOutputStream stream2 =
                         new DataOutputStream(outputStream)) {
                stream2.write(body.getBytes(StandardCharsets.UTF_8));
                stream2.flush();
                stream2.close();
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
                cellId = 9;
                line8View.setText(cellIdentity);
                showMmapDirection(false, baseStationId, identity, ci);
                gpsAccuracy = 0;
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
            final FootPrint fp = FootPrint.FootPrintRegistry.find(mcc, mnc, tac, ci, tech);
            if (fp != null) {
                lteLatitude = fp.latitude();
                lteLongitude = fp.longitude();
                gpsAccuracy = fp.accuracy();
                lteRepeatCount = 0;
                lastLteMnc = mnc;
                lastLteTac = tac;
                lastLteCi = ci;
                handler.post(() -> forwardTimingAdvance(tech, identity, ci));
                return;
            }
            // Unknown cell: the coordinates are zeroed before the background fetch, so the old
            // position is not shown while it runs.
            lteRepeatCount = 0;
            lastLteMnc = mnc;
            lastLteTac = tac;
            lastLteCi = ci;
            gpsAccuracy = 0;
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
                showCdmaGsmOnMap(false, baseStationIndex, identity, ci);
                bearing = 0;
                cellLatitude = cellLongitude = 0;
                return;
            }
            if (ci == lastCdmaBaseId && tac == lastCdmaNetworkId && mnc == lastCdmaMnc && cdmaRepeatCount++ < 32) {
                if (CellTracker.debugLogging)
                    Log.d("requestMmapLocation", "Ignoring repeated MMAP request  (CDMA/GSM) " + identity + " " + cellLatitude + " " + cellLongitude + " " + cdmaRepeatCount);
                return;
            }
            final FootPrint fp = FootPrint.FootPrintRegistry.find(mcc, mnc, tac, ci, tech);
            if (fp != null) {
                cellLatitude = fp.latitude();
                cellLongitude = fp.longitude();
                bearing = fp.accuracy();
                cdmaRepeatCount = 0;
                lastCdmaMnc = mnc;
                lastCdmaNetworkId = tac;
                lastCdmaBaseId = ci;
                handler.post(() -> logCellEvent(tech, identity, ci));
                return;
            }
            cdmaRepeatCount = 0;
            lastCdmaMnc = mnc;
            lastCdmaNetworkId = tac;
            lastCdmaBaseId = ci;
            bearing = 0;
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
        if (coarseLocationRequired && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
            permissionsRequested[requestNumber++] =
                    Manifest.permission.ACCESS_COARSE_LOCATION;
        // The fine-location check is gated on coarseLocationRequired as well.
        if (coarseLocationRequired) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)
                permissionsRequested[requestNumber++] =
                        Manifest.permission.ACCESS_FINE_LOCATION;
            else fineLocationGranted = true;
        }
        if (networkEnabled) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
                permissionsRequested[requestNumber++] =
                        Manifest.permission.WRITE_EXTERNAL_STORAGE;
            else active = true;
        }
        if (cellEnabled) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
                permissionsRequested[requestNumber++] =
                        Manifest.permission.READ_EXTERNAL_STORAGE;
        }
        if (phoneStateOk && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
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
    }  // missingPermissions()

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
        lteMnc = 0;
        lteMcc = 0;
        ltePci = -1;
        lteLevel = 0;
        lteBandwidth = 0;
        lteEarfcn = 0;
        lteTac = 0;
        lteCi = 0L;
        lteCqi = -1;
        lteSignalStrength = -1;
        lteRsrp = -1;
        lteRsrq = -1;
        lteRssnr = -1;
        lteTimingAdvance = Integer.MAX_VALUE;
        nrSsSinr = -1;
        nrSsRsrq = -1;
        nrSsRsrp = -1;
        lteRssi = Integer.MAX_VALUE;
        nrCsiRsrq = -1;
        nrCsiRsrp = -1;
        String message = "LTE  " + getString(com.example.myandroid.R.string.noregistered);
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
     * lastCallTime and cellRefreshCount use -1 as not yet set.
     */
    private void resetLocationState() {
        lastLongitude = lastLatitude = 0;
        lastCallTime = -1;
        cellRefreshCount = -1;
        cellLocation = null;
        signalStrength = null;
        lastCellTrigger = CellEvent.NOREASON;
        evdoSnr2 = evdoEcio2 = evdoLevel = lteRepeatCount =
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
                    Log.i("getPhoneType", "DuplexMode " + describeDuplex(service.getDuplexMode()));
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

}
