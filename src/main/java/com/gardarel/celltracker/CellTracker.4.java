package com.gardarel.celltracker;

import a.c.b.a_2;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.common.GoogleApiAvailability;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Keeps the latest cell identities, signal figures and battery readings in fields and renders them
 * onto thirteen fixed text lines. Each line has its own spinner that advances on every repaint.
 */
public class CellTracker extends a.d.a.e implements com.google.android.gms.maps.e {
    private static final String TAG = CellTracker.class.getSimpleName();
    /**
     * Indexed by a per-line counter & 3.
     */
    private static final String[] SPINNER_FRAMES = {" |", " /", " -", " \\"};
    /**
     * Indexed by sector, valid range 0..3.
     */
    private static final String[] SECTOR_LABELS = {"  ", "SW", "NW", "E "};
    /**
     * Indexed by side + 1, with side in -1..1.
     */
    private static final String[] SIDE_LABELS = {"R", " ", "L"};
    static boolean debugLogging = false;
    private static boolean displayHidden = false;
    private static boolean tonesEnabled = false;
    private static boolean logUpdateCalls = true;
    private static boolean nrNetworkFlag = false;
    public static File cellDirectory = null;
    public static File gpsDirectory = null;
    public static File crashDirectory = null;
    private int baseRange;
    private int batteryPlugged;
    private int batteryLevel;
    private float batteryVoltage;
    private float batteryTemperature;
    private int baseDirection;
    private String cellFileName;
    private int sector;
    private String crashFileName;
    private String gpsFileName;
    private File crashFile;
    private File cellFile;
    private File gpsFile;
    private double cdmaLatitude;
    private double cdmaLongitude;
    private boolean cdmaPositionValid;
    private boolean cdmaPositionMapped;
    private double baseLatitude;
    private double baseLongitude;
    private TextView messageLine1;
    private TextView messageLine2;
    private TextView messageLine3;
    private TextView messageLine4;
    private TextView messageLine5;
    private TextView messageLine6;
    private TextView messageLine7;
    private TextView messageLine8;
    private TextView messageLine9;
    private TextView messageLine10;
    private TextView messageLine11;
    private TextView messageLine12;
    private TextView messageLine13;
    private boolean updatePending;
    private TelephonyManager telephonyManager;
    private int reportedPhoneType;
    private int phoneType;
    private int mcc;
    private int mnc;
    private int simMcc;
    private int simMnc;
    private boolean showDecodedCellId;
    private int cdmaSid;
    private int cdmaNid;
    private int cdmaBid;
    private int cdmaBaseValue;
    private int side;
    private int gsmLac;
    private int gsmCid;
    private int gsmPsc;
    private int lteMcc;
    private int lteMnc;
    private long lteCi;
    private int lteTac;
    private int ltePci;
    private int lteSignalStrength;
    private int lteRsrp;
    private int lteRsrq;
    private int lteRssnr;
    private int lteCqi;
    private int networkType;
    private int signalLevel;
    private float speed;
    private long fileTimestamp;
    private FileOutputStream cellOutput;
    private FileOutputStream gpsOutput;
    private FileOutputStream crashOutput;
    private int cellRowCount;
    private int gpsRowCount;
    private int line1Spin;
    private int line10Spin;
    private int line11Spin;
    private int line12Spin;
    private int screenWidth;
    private int screenHeight;
    private int mapWidth;
    private int mapHeight;
    private String voiceLineText;
    private String statusText;
    private String line11Text;
    private String line13Text;
    private Handler handler;
    private Method reflectionMethod;
    com.google.android.gms.maps.model.c[] mapOverlays;
    int overlayCount;
    private SignalStrength signalStrength;
    private CellLocation cellLocation;
    private final Thread.UncaughtExceptionHandler defaultExceptionHandler;
    double lastLatitude;
    double lastLongitude;
    long lastTime;
    int lastCount;
    private final Runnable cellInfoTaskRunnable;
    private final Runnable updateCellInfoRunnable;
    long lastFormattedTime;
    boolean firstUpdate;

    private void initializeTextViews() {
        if (debugLogging) {
            Log.d("initializetxt", "in [initializetxt()]...");
        }
        // This must run after the layout is set, or findViewById returns null and the colour calls
        // below throw.
        messageLine1 = (TextView) findViewById(com.example.myandroid.R.id.txt_message_1);
        messageLine2 = (TextView) findViewById(com.example.myandroid.R.id.txt_message_2);
        messageLine3 = (TextView) findViewById(com.example.myandroid.R.id.txt_message_3);
        messageLine4 = (TextView) findViewById(com.example.myandroid.R.id.txt_message_4);
        messageLine5 = (TextView) findViewById(com.example.myandroid.R.id.txt_message_5);
        messageLine6 = (TextView) findViewById(com.example.myandroid.R.id.txt_message_6);
        messageLine7 = (TextView) findViewById(com.example.myandroid.R.id.txt_message_7);
        messageLine8 = (TextView) findViewById(com.example.myandroid.R.id.txt_message_8);
        messageLine9 = (TextView) findViewById(com.example.myandroid.R.id.txt_message_9);
        messageLine10 = (TextView) findViewById(com.example.myandroid.R.id.txt_message_10);
        messageLine11 = (TextView) findViewById(com.example.myandroid.R.id.txt_message_11);
        messageLine12 = (TextView) findViewById(com.example.myandroid.R.id.txt_message_12);
        messageLine13 = (TextView) findViewById(com.example.myandroid.R.id.txt_message_13);
        // -1 is 0xFFFFFFFF, which is opaque white.
        messageLine1.setTextColor(-1);
        messageLine2.setTextColor(-1);
        messageLine3.setTextColor(-1);
        messageLine4.setTextColor(-1);
        messageLine5.setTextColor(-1);
        messageLine6.setTextColor(-1);
        messageLine7.setTextColor(-1);
        messageLine8.setTextColor(-1);
        messageLine9.setTextColor(-1);
        messageLine10.setTextColor(-1);
        messageLine11.setTextColor(-1);
        messageLine12.setTextColor(-1);
        messageLine13.setTextColor(-1);
    }

    private String timestampNow() {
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
            showOverlayMarker(cdmaLatitude, cdmaLongitude, id, direction);
        } else {
            clearCellMarker();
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
        if (isZero(type) && a_2.a(this, "android.permission.READ_PHONE_STATE") != 0) {
            return false;
        }
        return type == 1 || type == 2 || type == 4 || type == 7 || type == 11 || type == 16;
    }

    private String formatFileTimestamp(long time) {
        // A new formatter on each call, because a shared SimpleDateFormat instance is not
        // thread-safe.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Long.valueOf(time));
    }

    private void showCdmaGsmMap(boolean known, int direction, String id, long cid) {
        if (debugLogging) {
            Log.v("showCdmaGsmMmap", "known: " + known + " direction: " + direction + " ID: " + id + " CID: " + cid);
        }
        if (known) {
            showOverlayCircle(baseLatitude, baseLongitude, id, direction, baseRange);
            // Zero coordinates are logged only after the circle is drawn and do not prevent
            // drawing.
            if (baseLatitude == 0.0 || baseLongitude == 0.0) {
                Log.e("showCdmaGsmMmap", baseLatitude + " " + baseLongitude);
            }
        } else {
            clearGpsMarkers();
        }
    }

    private void closeCellFile() {
        // A second call returns at once because the stream is dropped after every close attempt.
        if (cellOutput == null) {
            return;
        }
        String path = cellDirectory + File.separator + cellFileName;
        try {
            // The stream is nulled whether or not close succeeds, but the media scan runs only
            // after a clean close.
            cellOutput.close();
            if (debugLogging) {
                Log.d("closeCellFile", "Closed: " + path + " with " + cellRowCount + " rows");
            }
        } catch (IOException e) {
            Log.e("closeCellFile", "Cell data file close failed", e);
            cellOutput = null;
            return;
        }
        cellOutput = null;
        scanMediaFile(cellFile);
    }

    private boolean is3G(int type) {
        if (isZero(type) && a_2.a(this, "android.permission.READ_PHONE_STATE") != 0) {
            return false;
        }
        switch (type) {
            case 3:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 12:
            case 14:
            case 15:
            case 17:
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
            showOverlayMarker(cdmaLatitude, cdmaLongitude, id, direction);
        } else {
            clearCellMarker();
        }
    }

    private void closeCrashFile() {
        // Same close pattern as closeCellFile: the stream is always dropped, and the scan runs
        // only on success.
        if (crashOutput == null) {
            return;
        }
        String path = crashDirectory + File.separator + crashFileName;
        try {
            crashOutput.close();
            if (debugLogging) {
                Log.d("closeCrashFile", "Closed: " + path);
            }
        } catch (IOException e) {
            Log.e("closeCrashFile", "Crash data file close failed", e);
            crashOutput = null;
            return;
        }
        crashOutput = null;
        scanMediaFile(crashFile);
    }

    private boolean is4G(int type) {
        if (isZero(type) && a_2.a(this, "android.permission.READ_PHONE_STATE") != 0) {
            return false;
        }
        return type == 13 || type == 18 || type == 19;
    }

    private void displayVoiceLine(boolean rebuild) {
        if (displayHidden) {
            return;
        }
        StringBuilder builder = new StringBuilder(64);
        // When rebuild is false the previous voiceLineText is reused and only the suffix changes.
        if (rebuild) {
            int type = phoneType;
            long cellId;
            // phoneType picks the format: 0 for no radio, 1 for GSM, 2 for CDMA, 3 for SIP. Any
            // other value is printed from reportedPhoneType.
            if (type != 0) {
                if (type != 1) {
                    if (type != 2) {
                        if (type != 3) {
                            builder.append("PhoneType ");
                            builder.append(reportedPhoneType);
                        } else {
                            builder.append("SIP  ");
                        }
                        cellId = -1L;
                    } else if (cdmaSid > 0 && cdmaNid > 0 && cdmaBid > 0) {
                        builder.append("CDMA ");
                        builder.append(cdmaSid);
                        builder.append(":");
                        builder.append(cdmaNid);
                        builder.append(":");
                        builder.append(cdmaBid);
                        // Pads BIDs of three digits or fewer so the hex suffix lines up.
                        if (cdmaBid < 1000) {
                            builder.append(" ");
                        }
                        cellId = cdmaBid;
                    } else if (lteTac > 0 && lteCi > 0L) {
                        builder.append("VoLTE ");
                        int countryCode = mcc;
                        if (countryCode > 0 && mnc > 0) {
                            builder.append(countryCode);
                            builder.append(":");
                            builder.append(mnc);
                            builder.append(" ");
                        }
                        builder.append(lteTac);
                        builder.append(":");
                        builder.append(lteCi);
                        cellId = lteCi;
                        int pci = ltePci;
                        // Integer.MAX_VALUE marks an unavailable value here and for PSC, RSSNR,
                        // CQI and LTE signal strength. Such values, and negatives, are left out of
                        // the text.
                        if (pci >= 0 && pci != Integer.MAX_VALUE) {
                            builder.append(":");
                            builder.append(ltePci);
                        }
                    } else {
                        builder.append("No voice connection (CDMA)");
                        cellId = -1L;
                    }
                } else if (gsmLac > 0 || gsmCid > 0) {
                    builder.append("GSM  ");
                    int countryCode = mcc;
                    if (countryCode > 0 && mnc > 0) {
                        builder.append(countryCode);
                        builder.append(":");
                        builder.append(mnc);
                        builder.append(" ");
                    }
                    builder.append(gsmLac);
                    builder.append(":");
                    builder.append(gsmCid);
                    cellId = gsmCid;
                    int psc = gsmPsc;
                    if (psc >= 0 && psc != Integer.MAX_VALUE) {
                        builder.append(":");
                        builder.append(gsmPsc);
                    }
                } else if (lteTac > 0 || lteCi > 0L) {
                    builder.append("VoLTE ");
                    int countryCode = mcc;
                    if (countryCode > 0 && mnc > 0) {
                        builder.append(countryCode);
                        builder.append(":");
                        builder.append(mnc);
                        builder.append(" ");
                    }
                    builder.append(lteTac);
                    builder.append(":");
                    builder.append(lteCi);
                    cellId = lteCi;
                    int pci = ltePci;
                    if (pci >= 0 && pci != Integer.MAX_VALUE) {
                        builder.append(":");
                        builder.append(ltePci);
                    }
                } else {
                    builder.append("No voice connection (GSM)");
                    Log.e(TAG, "No voice connection (GSM)  LAC " + gsmLac + " CID " + gsmCid + " TAC " + lteTac + " CI " + lteCi);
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
                int sectorIndex = sector;
                // Out-of-range sector or side values print blanks of the same width, so later
                // columns stay aligned.
                if (sectorIndex >= 0 && sectorIndex <= 3) {
                    builder.append(SECTOR_LABELS[sectorIndex]);
                } else {
                    builder.append("  ");
                }
                builder.append(" ");
                int sideIndex = side;
                if (sideIndex >= -1 && sideIndex <= 1) {
                    // Side values -1, 0 and 1 map to R, blank and L.
                    builder.append(SIDE_LABELS[sideIndex + 1]);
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
        messageLine1.setText(text);
    }

    private void closeGpsFile() {
        // Same close pattern as closeCellFile: the stream is always dropped, and the scan runs
        // only on success.
        if (gpsOutput == null) {
            return;
        }
        String path = gpsDirectory + File.separator + gpsFileName;
        try {
            gpsOutput.close();
            if (debugLogging) {
                Log.d("closeGpsFile", "Closed: " + path + " with " + gpsRowCount + " rows");
            }
        } catch (IOException e) {
            Log.e("closeGpsFile", "GPS file close failed", e);
            gpsOutput = null;
            return;
        }
        gpsOutput = null;
        scanMediaFile(gpsFile);
    }

    @TargetApi(29)
    private boolean is5G(int type) {
        if (isZero(type) && a_2.a(this, "android.permission.READ_PHONE_STATE") != 0) {
            return nrNetworkFlag;
        }
        return nrNetworkFlag;
    }

    private void showToast(CharSequence text, int duration, int tone) {
        setScreenBrightness(1);
        // Tones from toneFor of -1 or 0 are skipped here.
        if (tonesEnabled && tone > 0) {
            playTone(tone, 500);
        }
        Toast.makeText(this, text, duration).show();
    }

    private void displayPowerLine() {
        if (displayHidden) {
            return;
        }
        StringBuilder builder = new StringBuilder(64);
        int plugged = batteryPlugged;
        // Plugged values 1, 2 and 4 are labelled mains, USB and wireless, and 0 is battery. Any
        // other value prints ???.
        if (plugged != 0) {
            if (plugged != 1) {
                if (plugged != 2) {
                    if (plugged != 4) {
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
        builder.append(batteryLevel);
        builder.append("% ");
        builder.append(batteryVoltage);
        builder.append(" V ");
        // Whole temperatures are printed without a decimal part.
        if (isWholeNumber(batteryTemperature)) {
            builder.append((int) batteryTemperature);
        } else {
            builder.append(batteryTemperature);
        }
        builder.append(" C ");
        // The SIM operator is shown only once a TelephonyManager exists.
        if (telephonyManager != null) {
            String operator = getSimOperatorName();
            builder.append(" (SIM: ");
            builder.append(operator);
            builder.append(")");
        }
        String text = builder.append(SPINNER_FRAMES[line10Spin++ & 3]).toString();
        messageLine10.setText(text);
        if (debugLogging) {
            Log.d("Line 10", text);
        }
    }

    private boolean decodeCdmaPosition(int latitude, int longitude) {
        // All outputs are reset before any check, so every false return leaves the position
        // invalid at 0,0. This method only ever clears cdmaPositionMapped.
        cdmaPositionValid = false;
        cdmaPositionMapped = false;
        cdmaLongitude = 0.0;
        cdmaLatitude = 0.0;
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
            cdmaLatitude = toDegrees(latitude);
            cdmaLongitude = toDegrees(longitude);
            cdmaPositionValid = true;
            return true;
        }
        return false;
    }

    private static boolean isAirplaneModeOn(Context context) {
        // A missing setting reads as 0, meaning airplane mode is off.
        return Settings.Global.getInt(context.getContentResolver(), "airplane_mode_on", 0) != 0;
    }

    private void makeUpdateCalls(String caller, int delaySeconds) {
        // While updatePending is true every call is ignored. This method sets the flag but never
        // clears it, so nothing more can be queued until something else resets it.
        if (!updatePending) {
            // From API 29 the delay argument is ignored, a fixed 10 s is used, and earlier posts
            // are not removed first.
            if (Build.VERSION.SDK_INT >= 29) {
                if (CellTracker.debugLogging) {
                    Log.w(caller, "Calling updateCellInfo from " + caller);
                }
                if (logUpdateCalls) {
                    writeCellString("// makeUpdateCalls from " + caller + "\n");
                }
                handler.postDelayed(updateCellInfoRunnable, 10000L);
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
                handler.removeCallbacks(cellInfoTaskRunnable);
                handler.postDelayed(cellInfoTaskRunnable, delaySeconds * 1000);
                if (CellTracker.debugLogging) {
                    Log.i(caller, "Posting call to GetAllCellInfosTask from " + caller + " " + delaySeconds + " sec");
                }
            }
            updatePending = true;
        }
    }

    private void displayLteLine() {
        if (displayHidden) {
            return;
        }
        StringBuilder builder = new StringBuilder(64);
        // The full LTE line needs positive TAC and CI and an available signal strength. Otherwise
        // it shows the network class and the LTE MCC:MNC, falling back to the SIM's when either
        // LTE value is not positive.
        if (lteTac > 0 && lteCi > 0L && lteSignalStrength != Integer.MAX_VALUE) {
            builder.append("LTE ");
            builder.append(this.lteMcc);
            builder.append(":");
            builder.append(lteMnc);
            builder.append(" ");
            builder.append(lteTac);
            builder.append(":");
            builder.append(lteCi);
            builder.append(" (0x");
            builder.append(Long.toHexString(lteCi).toUpperCase(Locale.US));
            builder.append(") ");
            builder.append(ltePci);
            detectCarrier(cdmaSid);
            if (showDecodedCellId) {
                int decoded = decodeCellIdentity(lteCi);
                // Only positive results are shown, so the -1 rejection value and 0 are both
                // skipped.
                if (decoded > 0) {
                    builder.append(" (");
                    builder.append(decoded);
                    builder.append(")");
                }
            }
        } else {
            builder.append(decodeNetworkClass(networkType));
            builder.append("G ");
            int countryCode = this.lteMcc;
            if (countryCode > 0 && lteMnc > 0) {
                builder.append(countryCode);
                builder.append(":");
                builder.append(lteMnc);
            } else {
                builder.append(simMcc);
                builder.append(":");
                builder.append(simMnc);
                builder.append(" (SIM)");
            }
        }
        String text = builder.append(SPINNER_FRAMES[line11Spin++ & 3]).toString();
        messageLine11.setText(text);
        // line11Text is kept only for the combined debug log written by displayLteSignalLine.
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

    private void displayLteSignalLine(boolean logLines, boolean fromCellInfo) {
        if (displayHidden) {
            return;
        }
        StringBuilder builder = new StringBuilder(64);
        if (lteTac > 0 && lteCi > 0L && lteSignalStrength != Integer.MAX_VALUE) {
            builder.append("LTE SS ");
            // Values above -100 get a leading space so that -95 and -105 take the same width. RSRP
            // uses the same rule and RSRQ uses -10.
            if (lteSignalStrength > -100) {
                builder.append(" ");
            }
            builder.append(lteSignalStrength);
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
                        "NO LTE: TAC " + lteTac + " CI " + lteCi + " SS " + lteSignalStrength + " RP " + lteRsrp + " RQ " + lteRsrq + " RSSNR "
                        + this.lteRssnr);
            }
            builder.append(decodeNetworkClass(networkType));
            builder.append("G ");
            builder.append(decodeNetworkType(networkType));
        }
        String text = builder.append(SPINNER_FRAMES[line12Spin++ & 3]).toString();
        messageLine12.setText(text);
        if (debugLogging && logLines) {
            Log.d("Line 11 & 12", line11Text + " " + text);
        }
    }

    public static boolean isIsolatedStorage() {
        // Below API 29 the answer is always false and above 30 always true. Only 29 and 30 are
        // decided from system properties read by reflection.
        int sdk = Build.VERSION.SDK_INT;
        if (sdk < 29) {
            return false;
        }
        boolean isolated = true;
        if (sdk > 30) {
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
     * When keep is false the remembered line13Text is cleared, even though the text is still
     * displayed.
     */
    private void displayLine13(String text, boolean keep) {
        messageLine13.setText(text);
        if (keep) {
            line13Text = text;
        } else {
            line13Text = "";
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
     * Returns -1 when tones are off and 0 for unlisted combinations. showToast plays only tones
     * above zero, so both mean silence. Phone types 2 and 0 have separate tables over the same
     * network types.
     */
    private int toneFor(int phone, int type) {
        if (!tonesEnabled) {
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
}
