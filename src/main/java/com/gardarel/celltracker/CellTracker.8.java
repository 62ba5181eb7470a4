package com.gardarel.celltracker;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.graphics.Color;
import android.location.Location;
import android.media.ToneGenerator;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.CellIdentityNr;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.util.Log;
import android.widget.TextView;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.List;

public class CellTracker extends a.d.a.e implements com.google.android.gms.maps.OnMapReadyCallback {
    private static final String[] SPINNER_FRAMES = {" |", " /", " -", " \\"};
    private static int MAX_CDMA_LINES = 20;
    private static final int[] CDMA_LOOKUP_TABLE = {271, 427, 445, 1200, 1313, 1315, 1317, 1320,
            1484, 1485, 4352, 5010, 6482};
    static boolean D = false;
    private static boolean listenersStarted = false;
    private static boolean permissionsGranted = false;
    private static boolean cellWriteEnabled = true;
    private static boolean circlesEnabled = true;
    private static boolean commentsEnabled = true;
    private static int lastStatusCode = -1;
    private static double latitude = 0.0;
    private static double longitude = 0.0;
    private static boolean gpsSeen = false;
    private ActionBar actionBar;
    int lteUpdateCount;
    private String operatorName;
    long lteUpdateTime;
    private boolean mapReady;
    private com.google.android.gms.maps.GoogleMap map;
    private TextView cdmaGsmStatusView;
    private TextView lteStatusView;
    private boolean receiverRegistered;
    private int cellType;
    private int cdmaSystemId;
    private int cdmaNetworkId;
    private int cdmaBaseId;
    private int cdmaSignal;
    private int cdmaDbm;
    private int cdmaEcio;
    private int gsmLac;
    private int gsmCid;
    private int gsmPsc;
    private int gsmAsuLevel;
    private int gsmBitErrorRate;
    private int evdoDbm;
    private int evdoEcio;
    private int evdoSnr;
    private int gsmDbm;
    private int wcdmaDbm;
    private int lteDbm;
    private int nrDbm;
    private long lteCellId;
    private int lteRssi;
    private int lteRsrp;
    private int lteRsrq;
    private int lteRssnr;
    private int lteCqi;
    private int lteTimingAdvance;
    private int gsmTimingAdvance;
    private int nrLevel;
    private float accuracy;
    private double deltaRangeMeters;
    private long cellInfoTime;
    private long cellSeenTime;
    private long cellChangeTime;
    private FileOutputStream logStream;
    private FileOutputStream gpsStream;
    private int logLineCount;
    private int gpsLineCount;
    private String logFileName;
    private Handler handler;
    private ToneGenerator toneGenerator;
    private Method lteRsrpMethod;
    private Method lteSignalStrengthMethod;
    private Method getCellInfoMethod;
    private Method lteRssnrMethod;
    private Method rssiMethod;
    com.google.android.gms.maps.model.MarkerOptions cdmaGsmCircle;
    com.google.android.gms.maps.model.Marker lteMarker;
    CircleOptions circleOptions;
    com.google.android.gms.maps.model.Circle circle;
    com.google.android.gms.maps.model.Circle[] circles;
    com.google.android.gms.maps.model.Marker mapCircle;
    CircleOptions accuracyCircleOptions;
    com.google.android.gms.maps.model.Circle accuracyCircle2;
    int markerCount;
    private static final int MAX_MARKERS = 256;
    private SignalStrength signalStrength;
    double lastLatitude2;
    double lastLongitude2;
    long lastCallTime;
    int cellRefreshCount;
    int cellCount;
    private final PhoneStateListener phoneStateListener;
    Location lastLocation;
    private final Runnable exitRunnable;
    public int viewMode;

    /**
     * Identity goes first. The signal-strength step reads lteCellId and cellDescription(4) when it
     * draws the serving-cell circle.
     */
    private void processCellInfoLte(CellInfoLte lte, int cellIndex, int registeredIndex) {
        boolean registered = lte.isRegistered();
        processCellIdentityLte(lte.getCellIdentity(), registered, registeredIndex, cellIndex);
        processCellSignalStrengthLte(lte.getCellSignalStrength(), registered, registeredIndex, cellIndex);
    }

    /**
     * Draws one timing-advance circle at the given fix. Nothing is drawn when the fix accuracy is
     * worse than 100 m, when the map is missing, or when the TA and cell id match the last circle
     * and the fix has moved less than 50 m.
     */
    private void drawTimingCircle(double latitude, double longitude, int ta, String cellIdStr, long cellId, int col) {
        LatLng latlng = new LatLng(latitude, longitude);
        if (D) {
            Log.w("showOverlayD", "TA " + ta + " title " + cellIdStr);
        }
        if (accuracy > 100.0F) {
            if (D) {
                Log.e("showOverlayD", "Circle not drawn due to low accuracy " + accuracy);
            }
            return;
        }

        // A negative TA is logged and drawn as 0, so the radius below can never be negative.
        if (ta < 0) {
            Log.e("showOverlayD", "Negative TA " + ta);
            ta = 0;
        }

        // cellRefreshCount and lastCallTime hold the TA and cell id of the last circle drawn.
        // processCellInfos sets them to -1 when no LTE cell is registered, so the next circle is
        // then always drawn.
        if ((ta == cellRefreshCount) && (cellId == lastCallTime)) {
            deltaRangeMeters = getDistanceMeters(lastLatitude2, lastLongitude2, latitude, longitude);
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
                color = makeCellKey(lteCellId >> 8, 128);
                break;

            case 5:
                color = makeCellKey(cellId / 3L, 128);
                break;

            case 6:
                color = makeCellKey(cellId / 3L, 128);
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
        circleOptions.n(radius);
        circleOptions.o(color);
        circleOptions.c(true);

        circleOptions.p(120000.0f - radius);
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
        lastLatitude2 = latitude;
        lastLongitude2 = longitude;
        lastCallTime = cellId;
        cellRefreshCount = ta;
    }

    /**
     * CellInfoNr returns the base identity and signal types, so the casts are needed.
     */
    @TargetApi(29)
    private void processCellInfoNr(CellInfoNr nr, int cellIndex, int registeredIndex) {
        boolean registered = nr.isRegistered();
        processCellIdentityNr((CellIdentityNr) nr.getCellIdentity(), registered, registeredIndex, cellIndex);
        processCellSignalStrengthNr((CellSignalStrengthNr) nr.getCellSignalStrength(), registered, registeredIndex, cellIndex);
    }

    /**
     * Shows the fix accuracy as a translucent blue filled circle whose tag is the type, the
     * coordinates and the radius.
     */
    private void showAccuracyOverlay(double latitude, double longitude, String typeStr, int direction, int radius) {
        String posStr = "(" + formatCoords(latitude, longitude) + ") ";
        String signalStrengthTxt = posStr + radius;
        LatLng latlng = new LatLng(latitude, longitude);
        if ((mapCircle != null) || (accuracyCircle2 != null)) {
            clearCellCircles();
        }
        // A negative accuracy is drawn as 1 m rather than rejected.
        if (radius < 0) {
            Log.e("showOverlayEF", "Negative accuracy ? " + radius);
            radius = 1;
        }
        if (D) {
            Log.i("showOverlayEF", typeStr + " " + latitude + " " + longitude
                                      + " direction " + direction + " accuracy " + radius);
        }

        int color = Color.argb(40, 40, 40, 250);
        accuracyCircleOptions.center(latlng);
        accuracyCircleOptions.n(radius);
        accuracyCircleOptions.o(0);
        accuracyCircleOptions.d(color);
        accuracyCircleOptions.c(true);
        if (map != null) {
            accuracyCircle2 = map.addCircle(accuracyCircleOptions);
        } else {
            Log.e("showOverlayEF", "GMAP not yet set up");
            return;
        }
        accuracyCircle2.setTag(typeStr + "\n" + signalStrengthTxt);
    }

    private void processCellInfoWcdma(CellInfoWcdma wcdma, int cellIndex, int registeredIndex) {
        boolean registered = wcdma.isRegistered();
        processCellIdentityWcdma(wcdma.getCellIdentity(), registered, registeredIndex, cellIndex);
        processCellSignalStrengthWcdma(wcdma.getCellSignalStrength(), registered, registeredIndex, cellIndex);
    }

    /**
     * Here ta picks the icon orientation: 1, 2 and 3 use the 030, 150 and 270 icons. 0 and any
     * other value use the plain cyan circle.
     */
    private void showMarkerOverlay(double latitude, double longitude, String typeStr, int ta) {
        String posStr = "(" + formatCoords(latitude, longitude) + ")";
        LatLng latlng = new LatLng(latitude, longitude);

        if (lteMarker != null) {
            removeSecondaryOverlay();
        }

        cdmaGsmCircle.position(latlng);
        cdmaGsmCircle.b(.5f, .5f);
        cdmaGsmCircle.s(typeStr);
        cdmaGsmCircle.r(posStr);
        switch (ta) {
            default:
            case 0:
                cdmaGsmCircle.icon(
                        com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(com.example.myandroid.R.drawable.circle_cyan));
                break;
            case 3:
                cdmaGsmCircle.icon(
                        com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(com.example.myandroid.R.drawable.circle_cyan_270));
                break;
            case 1:
                cdmaGsmCircle.icon(
                        com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(com.example.myandroid.R.drawable.circle_cyan_030));

                break;
            case 2:
                cdmaGsmCircle.icon(
                        com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(com.example.myandroid.R.drawable.circle_cyan_150));
                break;
        }
        // Without a map, lteMarker keeps its previous value.
        if (map != null) {
            lteMarker = map.addMarker(cdmaGsmCircle);
        } else {
            Log.e("showOverlayL", "GMAP not yet set up");
        }
        if (D) {
            Log.i("showOverlayL", typeStr + " " + latitude + " " + longitude + " direction " + ta);
        }
    }

    /**
     * The final cell record has to be written while logStream is still open, so it comes before
     * the files are closed.
     */
    private void exitApp(String reason, LogTrigger trigger) {
        if (cellWriteEnabled && logStream != null) {
            writeCellRecord(trigger);
        }
        if (logStream != null) {
            closeLogFile();
        }
        if (gpsStream != null) {
            closeGpsFile();
        }
        shutdownListeners();
        if (D) {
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

    private void onCircleClick(com.google.android.gms.maps.model.Circle driveCircle) {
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
            if (D) {
                Log.e("processCellInfos", "cellInfos is null (no connection?)");
            }
            return;
        }
        int size = cellInfos.size();
        if (size == 0) {
            if (D) {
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
        if (D) {
            Log.i("processCellInfos", "cellInfos for " + size + " cells " + sourceName + ":");
        }
        if (commentsEnabled) {
            writeLogComment("// processCellInfos cellInfos for " + size + " cells " + sourceName + ":\n");
        }
        signalStrength = null;
        if (source == 0) {
            resetCellViews();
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
            int sdk = Build.VERSION.SDK_INT;
            // skip entries older than 20 seconds
            if (sdk >= 30) {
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
            cellSeenTime = cellChangeTime = cellInfoTime;
            // Integer.MAX_VALUE is CellInfo.UNAVAILABLE and 0 is CONNECTION_NONE; only other
            // statuses are logged.
            if (sdk >= 28) {
                int cellConnectionStatus = info.getCellConnectionStatus();
                if (cellConnectionStatus != Integer.MAX_VALUE && cellConnectionStatus != 0) {
                    Log.w("processCellInfos",
                            "ConnectionStatus " + connectionStatusName(cellConnectionStatus) + " (" + cellConnectionStatus + ") ");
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
            } else if (sdk >= 29 && info instanceof CellInfoNr) {
                Log.e("processCellInfos", "CellInfoNr " + info + " ******************************************** ");
                if (commentsEnabled) {
                    writeLogComment("// processCellInfos cellInfoNr " + info + "\n");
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
                if (D) {
                    writeLogComment("// processCellInfos ERROR: cellInfo " + info + "\n");
                }
            }
            // Null and stale entries skip this increment, so cellIndex counts only fresh entries.
            cellIndex++;
        }
        // One cell record is written per batch, after all entries have been processed.
        if (cellWriteEnabled && logStream != null) {
            writeCellRecord(LogTrigger.CELLINFO);
        }
        if (D) {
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
            String text = "CDMA/GSM " + getString(com.example.myandroid.R.string.noregistered);
            cdmaGsmStatusView.setText(text);
        }
        if (lteCount == 0) {
            if (lteStatusView.getText().length() == 0) {
                String text = "LTE  " + getString(com.example.myandroid.R.string.noregistered);
                lteStatusView.setText(text);
            }
            lastLongitude2 = 0.0;
            lastLatitude2 = 0.0;
            lastCallTime = -1L;
            cellRefreshCount = -1;
        }
    }

    /**
     * With added false nothing is drawn or removed here. Circles are drawn only after a GPS fix
     * has been seen, using the static latitude and longitude.
     */
    private void showTimingAdvanceOnMap(boolean added, int ta, String cellIdStr, long cellId, int cellType) {
        if (D) {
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
    private void processCellSignalStrengthCdma(CellSignalStrengthCdma cdma, boolean registered, int registeredIndex, int cellIndex) {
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
            } else if (D) {
                Log.w("processCellSignalStr", "No useful CDMA SIGNAL info cdmaDBm=" + cdmaDbm + " cdmaEcio=" + cdmaEcio);
            }
            if (evdoDbm > -120 && evdoDbm != Integer.MAX_VALUE) {
                updateDataLine(true);
            } else if (gsmDbm < 0 && wcdmaDbm < 0 && lteDbm < 0 && nrDbm < 0) {
                updateDataLine(true);
                updateNetworkLine("", true);
            }
        }
    }

    private void setNetworkLine(String text) {
        updateNetworkLine(text, false);
    }

    private void processCellSignalStrengthGsm(CellSignalStrengthGsm gsm, boolean registered, int registeredIndex, int cellIndex) {
        if (registered && registeredIndex == 0) {
            String cellDesc = cellDescription(1);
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
                    if (D) {
                        Log.w("processCellSignalStr", "GSM TimingAdvance " + gsmTimingAdvance);
                    }
                    if (commentsEnabled) {
                        writeLogComment("// processCellSignalStr GSM  TA " + gsmTimingAdvance + "\n");
                    }
                    if (D) {
                        showMessage("GSM TA " + gsmTimingAdvance, 1, -1);
                    }
                }
            } else {
                showTimingAdvanceOnMap(false, ta, cellDesc, gsmCid, 1);
                gsmTimingAdvance = -1;
            }
        }
        gsmAsuLevel = gsm.getAsuLevel();
        readGsmSignal(gsm);
        if (Build.VERSION.SDK_INT >= 30) {
            int rssi = gsm.getRssi();
            if (D) {
                Log.w("processCellSignalStr", "GSM RSSI " + rssi);
            }
        }
        // 99 marks an unknown value
        if (gsmAsuLevel == Integer.MAX_VALUE || gsmAsuLevel < 0) {
            gsmAsuLevel = 99;
        }
        if (gsmBitErrorRate == Integer.MAX_VALUE || gsmBitErrorRate < 0) {
            gsmBitErrorRate = 99;
        }
        // The voice and radio lines are updated only when this GSM cell is the first fresh entry
        // in the list. They are skipped when ASU is unknown and the bit error rate is unknown or
        // 0.
        if (cellIndex == 0 && registeredIndex == 0) {
            if (gsmAsuLevel == 99 && (gsmBitErrorRate == 99 || gsmBitErrorRate == 0)) {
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
        if (Build.VERSION.SDK_INT >= 30) {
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
        readLteSignal(lte);
        int cqi = lte.getCqi();
        lteCqi = cqi;
        if (cqi != -1 && cqi != Integer.MAX_VALUE) {
            Log.e("processCellSignalStr", "CQI: " + lteCqi + "!");
        }
        // A preview build of API level S reports SDK 30, so its codename is checked as well.
        if (Build.VERSION.SDK_INT > 30 || Build.VERSION.CODENAME.equals("S")) {
            int cqiTableIndex = lte.getCqiTableIndex();
            if (cqiTableIndex != -1 && cqiTableIndex != Integer.MAX_VALUE) {
                Log.e("processCellSignalStr", "CqiTableIndex " + cqiTableIndex);
            }
        }
        if (registered && registeredIndex == 0) {
            String cellDesc = cellDescription(4);
            int rawTa = lteTimingAdvance = lte.getTimingAdvance();
            if (D) {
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
            if (lteDbm != 0 && lteTimingAdvance >= 0) {
                updateDataLine(true);
                updateSignalText(false, false);
            }
        }
        if (lteRsrp != dbm) {
            Log.w("processCellSignalStr", "RSRP " + lteRsrp + " Dbm " + dbm);
        }
        if (registered && (lteRssi == Integer.MAX_VALUE || lteRsrp == -1 || lteRsrq == -1) && D) {
            Log.w("processCellSignalStr",
                    "BAD LTE " + cellIndex + " (reg)  SS " + lteRssi + " RSRP " + lteRsrp + " RSRQ " + lteRsrq + " RSSNR "
                    + lteRssnr + " TA " + lteTimingAdvance);
        }
        // The signal text is refreshed only after at least one earlier LTE update has set
        // lteUpdateCount and lteUpdateTime.
        if (registered && registeredIndex == 0 && lteRssi != Integer.MAX_VALUE && lteUpdateCount > 0 && lteUpdateTime > 0L) {
            updateLteSignalText();
            updateSignalText(true, true);
        }
    }

    /**
     * Listeners are set up once per process (static flag) and only after permissions are granted.
     * The receiver is registered once per instance.
     */
    private void startupInteractions() {
        if (permissionsGranted && !listenersStarted) {
            setupListeners();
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

    private void forwardTimingAdvance(int ta, String cellIdStr, long cellId) {
        writeLogEntry(ta, cellIdStr, cellId);
    }
}
