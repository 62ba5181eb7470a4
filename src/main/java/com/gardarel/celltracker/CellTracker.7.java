package com.gardarel.celltracker;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.graphics.Color;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Handler;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.PhoneStateListener;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.d;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.text.DecimalFormat;

/**
 * Activity that follows the serving and neighbouring cells, logs them to the cell and GPS files,
 * and draws base stations and accuracy circles on the map.
 */
public class CellTracker extends a.d.a.e implements com.google.android.gms.maps.e
{
    /**
     * The four frames are appended to the IP status line, so the index is masked with & 3 when it
     * is used.
     */
    private static final String[] spinnerFrames =
    {
        " |", " /", " -", " \\",
    };
    static boolean debugLogging = false;
    private static int exceptionCount = 0;
    private static boolean mmapEnabled = true;
    private static boolean cellWriteEnabled = true;
    private static boolean logCellIdentities = true;
    private static int lookupStatus = -1;
    public static File crashDir = null;
    public static File cellDir = null;
    public static File gpsDir = null;
    public static boolean useScopedStorage = true;
    private double lteLatitude;
    private double lteLongitude;
    private int gpsAccuracy;
    private boolean hasSignal;
    private boolean hasAltitude;
    private boolean nrHasSignal;
    private boolean nrHasAltitude;
    private ActionBar actionBar;
    int cellCount;
    int previousMapZoom;
    private int viewMode;
    private String operatorName;
    long lastUpdateTime;
    private String crashFileName;
    private String gpsFileName;
    private int bsic2;
    private double centerLatitude;
    private double centerLongitude;
    private boolean running;
    private boolean lteLookupValid;
    private com.google.android.gms.maps.c map;
    private TextView ipStatusView;
    private int cellType;
    private int networkMcc;
    private int networkMnc;
    private int simMcc;
    private int simMnc;
    private int cdmaBaseId;
    private int cdmaSystemId;
    private int cdmaNetworkId;
    private int gsmLac2;
    private int gsmCid2;
    private int gsmPsc;
    private int cellCqi;
    private int cellRsrp;
    private int cellRsrq;
    private int gsmArfcn;
    private int nrArfcn;
    private String ipAddress;
    private String ipDetails;
    private long lastActivityMilliseconds;
    private int cellMcc;
    private int cellMnc;
    private long lteCellId;
    private int lteTac;
    private int ltePci;
    private int cellSignal;
    private long startTimeMillis;
    FileOutputStream logStream;
    FileOutputStream gpsFileStream;
    private int cellLineCount;
    private int bytesWritten;
    private int spinnerFrameIndex;
    private int cellFlushCount;
    private int gpsFlushCount;
    private int crashLineCount;
    DecimalFormat latLngFormat;
    DecimalFormat altitudeFormat;
    DecimalFormat speedFormat;
    DecimalFormat bearingFormat;
    private Handler handler;
    private Method reflectMethod;
    com.google.android.gms.maps.model.f markerOptions;
    com.google.android.gms.maps.model.e cdmaGsmMarker;
    com.google.android.gms.maps.model.e cellMarker;
    d cellCircle;
    com.google.android.gms.maps.model.c accuracyCircle;
    d gpsCircleOptions;
    int markerCount;
    private final Runnable clearRunnable;
    long lastCellInfoMillis;
    @TargetApi(28)
    private final Runnable cellInfoRunnable;
    String[] cellLines;
    int bandwidth;
    int scanCount;
    int updateCount;
    private final PhoneStateListener phoneStateListener;
    public int exitCode;

    /**
     * Handles one LTE cell from the cell list. A cell that is registered with cellSubType 0 is
     * treated as the serving cell, and only that cell updates this object's cell fields and the
     * map. counter is used only in the log text.
     */
    private void processLteIdentity(CellIdentityLte cell, boolean registered, int cellSubType, int counter)
    {
        if (logCellIdentities)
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
            cellMcc = stringToInt(mcc1, Integer.MAX_VALUE);
            cellMnc = stringToInt(mnc1, Integer.MAX_VALUE);
        }
        // cellCount, lastUpdateTime and previousMapZoom hold the TAC, CI and PCI here. Each call
        // overwrites them.
        cellCount = cell.getTac();
        lastUpdateTime = cell.getCi();
        previousMapZoom = cell.getPci();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            CharSequence cseq = cell.getOperatorAlphaLong();
            CharSequence cse2 = cell.getOperatorAlphaShort();
            if (cseq != null && cseq.length() > 0 || cse2 != null && cse2.length() > 0)
                if (debugLogging) Log.w("processCellIdentity", "Operator \"" + cseq + "\" aka \"" + cse2 + "\"");
        }
        // bandwidth is only kept for the registered cell
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && registered
                && (bandwidth = cell.getBandwidth()) != Integer.MAX_VALUE && debugLogging)
            Log.w("processCellIdentity", "Bandwidth " + (bandwidth / 1e3) + " MHz");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            int[] xxx = cell.getBands();
            for (int nnn : xxx) {
                if (debugLogging) Log.w("processCellIdentity", "Band LTE " + nnn);
            }
        }
        // The serving cell's signal fields are set to -1 here so that values from an earlier cell
        // or technology are not shown. The EARFCN is stored in gsmArfcn.
        if (registered && cellSubType == 0)
        {
            cellRsrq = -1;
            cellRsrp = -1;
            cellCqi  = -1;
            gsmArfcn = cell.getEarfcn();
        }
        // Integer.MAX_VALUE marks a value the modem did not report
        if (cellMcc == Integer.MAX_VALUE || cellMcc == 0) cellMcc = -1;
        if (cellMnc == Integer.MAX_VALUE) cellMnc = -1;
        if (cellCount == Integer.MAX_VALUE) cellCount = -1;
        if (lastUpdateTime == Integer.MAX_VALUE) lastUpdateTime = -1;
        if (previousMapZoom == Integer.MAX_VALUE) previousMapZoom = -1;
        // LTE PCIs run from 0 to 503. A serving cell with a missing ID part or an out-of-range PCI
        // is only logged. Neighbours skip the PCI check and only need all four IDs.
        if (registered && (cellMcc == -1 || cellMnc == -1 || cellCount == -1 || lastUpdateTime == -1 || previousMapZoom < 0 || previousMapZoom > 503))
        {
            if (debugLogging) Log.w("processCellIdentity", "BAD LTE ID " + "MCC " + cellMcc + " " + "MNC " + cellMnc + " " + "TAC " + cellCount + " " + "CI " + lastUpdateTime + " " + "PCI " + previousMapZoom + " " + "EARFCN " + gsmArfcn);
        }
        else if (cellMcc != -1 && cellMnc != -1 && cellCount != -1 && lastUpdateTime != -1)
        {
            if (debugLogging) Log.i("processCellIdentity", "LTE " + " " + counter + (!registered ? " (not) " : " (reg) ") + "MCC " + cellMcc + " " + "MNC " + cellMnc + " " + "TAC " + cellCount + " " + "CI " + lastUpdateTime + " " + "PCI " + previousMapZoom + " " + "EARFCN " + gsmArfcn);
            if (registered && cellSubType == 0)
            {
                this.cellMcc = cellMcc;
                this.cellMnc = cellMnc;
                this.lteTac = cellCount;
                this.lteCellId = lastUpdateTime;
                this.ltePci = previousMapZoom;
                // updateLine6 is called here only while running is false.
                if (!running)
                {
                    updateLine6(1);
                }
                // The marker depends on lteLookupValid. When the lookup succeeds but is not valid,
                // the overlay is removed rather than left stale.
                if (lookupLteLatLng(this.cellMcc, this.cellMnc, this.lteTac, this.lteCellId))
                {
                    this.bsic2 = guessLteSectorDigit(this.cellMcc, this.cellMnc, this.lteCellId, this.ltePci);
                    String litdah = null;
                    if (lteLookupValid)
                    {
                        litdah = buildCellId(4);
                        if (debugLogging) Log.d("processCellIdentity", "Putting LTE base " + "on map from processCellIdentity() " + litdah + " " + this.bsic2);
                    }
                    else
                    {
                        if (debugLogging) Log.d("processCellIdentity", "Removing LTE base " + "on map from processCellIdentity() " + litdah + " " + this.bsic2);
                    }
                    showBaseOnMap(lteLookupValid, bsic2, litdah);
                }
                else
                {
                    if (debugLogging) Log.w("processCellIdentity", "Not found in LTE base station table " + this.cellMcc + ":" + this.cellMnc + " " + this.lteTac + ":" + this.lteCellId + " (" + lookupStatus + ")");
                }
            }
            // A location request is sent for every cellSubType 0 cell, registered or not.
            // hasSignal records which of the two it was.
            if (cellSubType == 0 && mmapEnabled)
            {
                hasSignal = registered;
                hasAltitude = false;
                // The last argument is 4 for LTE, 7 for NR and 5 for WCDMA, and matches the value
                // passed to buildCellId.
                requestMmapLocation(cellMcc, cellMnc, cellCount, lastUpdateTime, 4);
            }
        }
    }

    private void showIpStatus()
    {
        StringBuilder builder = new StringBuilder("IP ");
        if (ipAddress != null)
            builder.append(ipAddress);
        // ipDetails is shown only when it is shorter than 16 characters. Otherwise MCC:MNC is
        // shown instead. The builder always starts with "IP ", so the trailing-newline check never
        // reads an empty buffer.
        if (ipDetails != null && ipDetails.length() < 16)
        {
            builder.append(" ");
            builder.append(ipDetails);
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
        if (Build.VERSION.SDK_INT >= 29)
            useScopedStorage = isScopedStorage();
        else
            useScopedStorage = false;
        if (crashDir == null)
            crashDir = getCrashDir();
        try
        {
            openCrashFile("crash");
            writeCrashString("CellTracker " + getVersionName() + "\n\n");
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
    @TargetApi(29)
    private void processNrIdentity(CellIdentityNr cell, boolean registered, int cellSubType, int counter)
    {
        if (debugLogging)
            Log.i("processCellIdentity Nr", "NR  " + counter + (registered ? " (reg) " : " (not) ") + cell + " ******************************************** ");
        if (logCellIdentities)
            writeCellString("// processCellIdentity Nr NR   " + counter + (registered ? " (reg) " : " (not) ") + cell + "\n");
        String mcc1 = cell.getMccString();
        String mnc1 = cell.getMncString();
        int nrMcc = stringToInt(mcc1, Integer.MAX_VALUE);
        int nrMnc = stringToInt(mnc1, Integer.MAX_VALUE);
        Log.w("processCellIdentity Nr", "MCC " + nrMcc + " MNC " + nrMnc);
        cellCount = cell.getTac();
        lastUpdateTime = cell.getNci();
        previousMapZoom = cell.getPci();
        cell.getNrarfcn();
        CharSequence cseq = cell.getOperatorAlphaLong();
        CharSequence cse2 = cell.getOperatorAlphaShort();
        if (cseq != null && cseq.length() > 0 || cse2 != null && cse2.length() > 0)
            Log.e("processCellIdentity Nr", "Operator \"" + cseq + "\" aka \"" + cse2 + "\"");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            int[] bands = cell.getBands();
            for (int band : bands)
                Log.w("processCellIdentity Nr", "Band NR " + band);
        }
        // NR PCIs run from 0 to 1007. A non-registered cell outside that range is only logged
        // here.
        if (!registered && (previousMapZoom < 0 || previousMapZoom > 1007) && debugLogging)
            Log.w("processCellIdentity Nr", "Bad NR PCI " + previousMapZoom + " ?");
        if (registered && cellSubType == 0)
        {
            gsmArfcn = -1;
            cellRsrq = -1;
            cellRsrp = -1;
            cellCqi = -1;
            nrArfcn = cell.getNrarfcn();
        }
        if (nrMcc == Integer.MAX_VALUE || nrMcc == 0) nrMcc = -1;
        if (nrMnc == Integer.MAX_VALUE) nrMnc = -1;
        if (cellCount == Integer.MAX_VALUE) cellCount = -1;
        // The NCI is a long, so its sentinel is Long.MAX_VALUE, not Integer.MAX_VALUE.
        if (lastUpdateTime == Long.MAX_VALUE) lastUpdateTime = -1;
        if (previousMapZoom == Integer.MAX_VALUE) previousMapZoom = -1;
        // Unlike LTE, a bad serving-cell ID returns here, so no location request is sent for it.
        if (registered && (nrMcc == -1 || nrMnc == -1 || lastUpdateTime == -1 || cellCount == -1 || previousMapZoom < 0 || previousMapZoom > 1007))
        {
            if (debugLogging) Log.w("processCellIdentity Nr", "BAD NR ID " + "MCC " + nrMcc + " " + "MNC " + nrMnc + " " + "TAC " + cellCount + " " + "CI " + lastUpdateTime + " " + "PCI " + previousMapZoom + " " + "NRARFCN " + nrArfcn);
            return;
        }
        if (nrMcc != -1 && nrMnc != -1 && cellCount != -1 && lastUpdateTime != -1)
        {
            if (debugLogging) Log.i("processCellIdentity Nr", "Nr  " + counter + (!registered ? " (not) " : " (reg) ") + "MCC " + nrMcc + " " + "MNC " + nrMnc + " " + "TAC " + cellCount + " " + "NCI " + lastUpdateTime + " " + "PCI " + previousMapZoom + " " + "NRARFCN " + nrArfcn);
            if (registered && cellSubType == 0)
            {
                this.cellMcc = nrMcc;
                this.cellMnc = nrMnc;
                this.lteTac = cellCount;
                this.lteCellId = lastUpdateTime;
                this.ltePci = previousMapZoom;
                if (!running)
                {
                    updateLine6(1);
                }
                if (lookupLteLatLng(this.cellMcc, this.cellMnc, this.lteTac, this.lteCellId))
                {
                    this.bsic2 = guessLteSectorDigit(this.cellMcc, this.cellMnc, this.lteCellId, this.ltePci);
                    String litdah = null;
                    if (lteLookupValid)
                    {
                        litdah = buildCellId(7);
                        if (debugLogging) Log.d("processCellIdentity Nr", "Putting NR base " + "on map from processCellIdentity() " + litdah + " " + this.bsic2);
                    }
                    else
                    {
                        if (debugLogging) Log.d("processCellIdentity Nr", "Removing NR base " + "on map from processCellIdentity() " + litdah + " " + this.bsic2);
                    }
                    showBaseOnMap(lteLookupValid, bsic2, litdah);
                }
                else
                {
                    if (debugLogging) Log.w("processCellIdentity Nr", "Not found in NR base station table " + this.cellMcc + ":" + this.cellMnc + " " + this.lteTac + ":" + this.lteCellId + " (" + lookupStatus + ")");
                }
            }
            if (cellSubType == 0 && mmapEnabled)
            {
                nrHasSignal = registered;
                nrHasAltitude = false;
                requestMmapLocation(this.cellMcc, this.cellMnc, this.lteTac, this.lteCellId, 7);
            }
        }
    }

    /**
     * A null cellId is logged but the marker is still drawn. When valid is false, the overlay is
     * removed.
     */
    private void showBaseOnMap(boolean valid, int bsic, String cellId) {
        if (valid) {
            if (cellId == null)
                Log.e( "showLteBaseOnMap", "null ID ");
            showMarkerOverlay(centerLatitude, centerLongitude, cellId, bsic);
        } else {
            removeSecondaryOverlay();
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
    private void processWcdmaIdentity(CellIdentityWcdma cell, boolean registered, int cellSubType, int counter)
    {
        if (logCellIdentities)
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
            cellMcc = stringToInt(mcc1, Integer.MAX_VALUE);
            cellMnc = stringToInt(mnc1, Integer.MAX_VALUE);
            Log.w("processCellIdentity", "MCC " + cellMcc + " MNC " + cellMnc);
        }
        int cellLac = cell.getLac();
        int cellCid = cell.getCid();
        int gsmPsc3 = cell.getPsc();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            CharSequence cseq = cell.getOperatorAlphaLong();
            CharSequence cse2 = cell.getOperatorAlphaShort();
            if (cseq != null && cseq.length() > 0 || cse2 != null && cse2.length() > 0)
                Log.w("processCellIdentity", "Operator \"" + cseq + "\" aka \"" + cse2 + "\"");
        }
        if (registered && cellSubType == 0)
        {
            nrArfcn = -1;
            gsmArfcn = -1;
            cellRsrq = -1;
            cellRsrp = -1;
            cellCqi = -1;
            cellRsrq = cell.getUarfcn();
        }
        if (cellMcc == Integer.MAX_VALUE || cellMcc == 0) cellMcc = -1;
        if (cellMnc == Integer.MAX_VALUE) cellMnc = -1;
        if (cellLac == Integer.MAX_VALUE) cellLac = -1;
        if (cellCid == Integer.MAX_VALUE) cellCid = -1;
        if (gsmPsc3 == Integer.MAX_VALUE) gsmPsc3 = -1;
        // WCDMA PSCs run from 0 to 511. A bad registered cell is only logged.
        if (registered && (cellCid == -1 || cellLac == -1 || gsmPsc3 < 0 || gsmPsc3 > 511))
        {
            if (debugLogging) Log.w("processCellIdentity", "BAD WCDMA " + " LAC " + cellLac + " CID " + cellCid + " PSC " + gsmPsc3);
        }
        else if (cellCid != -1 && cellLac != -1 && gsmPsc3 != -1)
        {
            if (debugLogging) Log.i("processCellIdentity", "WCDMA " + counter + (!registered ? " (not) " : " (reg) ") + " LAC " + cellLac + " CID " + cellCid + " PSC " + gsmPsc3);
            if (registered && cellSubType == 0)
            {
                this.cellMcc = cellMcc;
                this.cellMnc = cellMnc;
                gsmLac2 = cellLac;
                gsmCid2 = cellCid;
                gsmPsc = gsmPsc3;
                // A registered WCDMA cell sets cellType to 1 and zeroes the CDMA IDs, so no stale
                // CDMA identity remains.
                cellType = 1;
                cdmaNetworkId = (int) 0;
                cdmaSystemId = (int) 0;
                cdmaBaseId = (int) 0;
                updateVoiceText(true);
                updateLine6(1);
            }
            if (cellSubType == 0 && mmapEnabled)
            {
                requestMmapLocation(cellMcc, cellMnc, cellLac, cellCid, 5);
            }
        }
    }

    private void showMmapDirection(boolean known, int direction, String cellId, long cellId1)
    {
        if (debugLogging)
        {
            Log.v("showLteMmap", (known ? "known " : "unknown") + " direction: " + direction + " ID: " + cellId + " CID: " + cellId1);
        }
        if (known)
        {
            // A zero latitude or longitude is logged as suspicious but is still drawn.
            if ((lteLatitude == 0.0) || (lteLongitude == 0.0))
            {
                Log.e("showLteMmap", lteLatitude + " " + lteLongitude);
            }
            showAccuracyOverlay(lteLatitude, lteLongitude, cellId, direction, gpsAccuracy);
        }
        else
        {
            clearCellCircles();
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
    private void processCdmaInfo(CellInfoCdma center, int counter, int cellSubType)
    {
        boolean registered = center.isRegistered();
        processCdmaIdentity(center.getCellIdentity(), registered, cellSubType, counter);
        processCdmaSignal(center.getCellSignalStrength(), registered, cellSubType, counter);
    }

    private void showOverlayMarker(double latitude, double longitude, String cellString, int cellLevel)
    {
        String llString = "(" + formatCoords(latitude, longitude) + ")";
        LatLng latLng = new LatLng(latitude, longitude);
        // The previous marker is cleared first, so at most one of these markers is on the map.
        if (cdmaGsmMarker != null)
            clearCellMarker();
        markerOptions.q(latLng);
        // Anchor 0.5, 0.5 centres the icon on the coordinates.
        markerOptions.b(0.5F, 0.5F);
        markerOptions.s(cellString);
        markerOptions.r(llString);
        // icon shows the sector direction
        switch (cellLevel)
        {
            case 1:
                markerOptions.m(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(com.example.myandroid.R.drawable.circle_red_030));
                break;
            case 2:
                markerOptions.m(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(com.example.myandroid.R.drawable.circle_red_150));
                break;
            case 3:
                markerOptions.m(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(com.example.myandroid.R.drawable.circle_red_270));
                break;
            default:
                markerOptions.m(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(com.example.myandroid.R.drawable.circle_red));
        }
        if (map != null)
            cdmaGsmMarker = map.b(markerOptions);
        else
            Log.e("showOverlayA", "GMAP not yet set up");
        if (debugLogging) Log.i("showOverlayA", cellString + " " + latitude + " " + longitude + " direction " + cellLevel);
    }

    private void pingServers()
    {
        BackgroundTask bq = new BackgroundTask();
        // Both ping targets come from string resources and run in one background task.
        String[] serversToPing = {getString(com.example.myandroid.R.string.pingURL1), getString(com.example.myandroid.R.string.pingURL2),};
        bq.execute(serversToPing);
    }

    private void processGsmInfo(CellInfoGsm center, int counter, int cellSubType)
    {
        boolean registered = center.isRegistered();
        processGsmIdentity(center.getCellIdentity(), registered, cellSubType, counter);
        processGsmSignal(center.getCellSignalStrength(), registered, cellSubType, counter);
    }

    private void showOverlayCircle(double latitude, double longitude, String cellString, int cellLevel, int gpsAccuracy)
    {
        String llString = "(" + formatCoords(latitude, longitude) + ") ";
        String cirString = llString + gpsAccuracy;
        LatLng latLng = new LatLng(latitude, longitude);
        // Existing GPS markers are cleared first, so circles do not pile up.
        boolean doClear = cellMarker != null || accuracyCircle != null;
        if (doClear)
            clearGpsMarkers();
        // A negative accuracy is logged and then replaced by 1, so the circle still gets a
        // positive radius.
        if (gpsAccuracy < 0)
        {
            Log.e("showOverlayBC", "Negative accuracy ? " + gpsAccuracy);
            gpsAccuracy = 1;
        }
        if (debugLogging) Log.i("showOverlayBC", cellString + " " + latitude + " " + longitude + " direction " + cellLevel + " accuracy " + gpsAccuracy);
        // Alpha 40 of 255 is roughly 16% opacity, so the map stays visible under the circle.
        int lightBlue = Color.argb(40, 200, 80, 40);
        cellCircle.b(latLng);
        cellCircle.n(gpsAccuracy);
        cellCircle.o(0);
        cellCircle.d(lightBlue);
        cellCircle.c(true);
        if (map != null)
            accuracyCircle = map.a(cellCircle);
        else
            Log.e("showOverlayBC", "GMAP not yet set up");
        if (accuracyCircle != null)
            accuracyCircle.c(cellString + "\n" + cirString);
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
            showMessage("Saved: " + cellDir + File.separator + operatorName +
                    " with " + cellLineCount + " lines", 1, 7);
            setupCellFile2("cell");
        }
        if (gpsFileStream != null)
        {
            closeGpsFile();
            showMessage("Saved: " + gpsDir + File.separator + gpsFileName +
                    " with " + bytesWritten + " lines", 1, 7);
            setupGpsFile2("gps");
        }
    }

    private boolean dimScreenOnLongClick(View view)
    {
        long now = System.currentTimeMillis();
        if (debugLogging) Log.e("LongClickLastListener", "v " + view);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // 0.3 is 30% of full brightness.
        lp.screenBrightness = (float) 0.3f;
        getWindow().setAttributes(lp);
        // The pending clearRunnable is cancelled and the activity time is reset to now.
        handler.removeCallbacks(clearRunnable);
        lastActivityMilliseconds = now;
        if (debugLogging) Log.w("LongClickLastListener", "Screen dimmed (" + lp.screenBrightness + ")");
        return true;
    }
}
