package com.gardarel.celltracker;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.media.ToneGenerator;
import android.net.TrafficStats;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Locale;

public class CellTracker extends a.d.a.e
        implements com.google.android.gms.maps.e
{
    static boolean debugLogging = false;

    // "spinner" animation to show the app is running
    private static final String[] spinnerFrames = { " |", " /", " -", " \\" };
    private int line1SpinnerIndex;
    private int line2SpinnerIndex;
    private int line3SpinnerIndex;
    private int line4SpinnerIndex;

    private int cellType;
    private int phoneType;

    private int dataNetworkType;

    private double altitude;
    private float signalQuality;
    private float azimuth;
    private float accuracy;

    private double deltaRangeMeters;

    private int simMcc;
    private int simMnc;

    private String operatorLongName;
    private String operatorShortName;

    private int networkMcc;
    private int networkMnc;

    private int cdmaSystemId;
    private int cdmaNetworkId;
    private int cdmaBaseId;

    private int cdmaDbm;                            // CDMA signal in dBm
    private int cdmaEcio;                            // CDMA Ec/Io (10x value)

    private int gsmLac2;
    private int gsmCid2;
    private int cellTypeCode;
    private int gsmBer;

    private int gsmArfcn;
    private int gsmBsic;
    private int gsmTimingAdvance;
    private int lteTimingAdvance;

    private int evdoDbm;
    private int evdoEcio;
    private int evdoSnr;

    private int cellRsrq;
    int bandwidth;
    private int cellRsrp;
    private int cellCqi;

    private long lteCellId;
    private int lteTac;

    private TextView line1View; // voice call data
    private TextView line2View; // cell site data
    private TextView line3View; // operator, location data
    private TextView line4View; // sensor data
    private ToneGenerator toneGenerator;
    private static double latitude;
    private static double longitude;
    private static boolean firstFix;
    private int cellFlushCount;
    private int cellLogIndex;
    private String currentIp;
    private static boolean displayPaused;
    private static boolean soundEnabled;
    private File logFile;
    private String line2Debug;
    private String accelerationCache;
    private ActionBar actionBar;
    private String lastNetworkType;
    private static int debugValue1Low;
    private static int debugValue2Low;
    private static int debugValue3Low;
    private static int debugValue4Low;
    private static int debugValue1High;
    private static int debugValue2High;
    private static int debugValue3High;
    private static int debugValue4High;
    private TelephonyManager telephonyManager;
    private Handler handler;
    private Method getNetworkTypeName;
    private Method getDataNetworkType;
    private final Runnable timerRunnable;

    private boolean distanceEnabled;
    DecimalFormat latFormat;
    DecimalFormat coordFormat;
    DecimalFormat distanceFormat;

    private int cellLac;
    private String baseLabel;
    private int cellIndex;
    private boolean cellWriting;
    private boolean cdmaLocationSet;
    private int cdmaLatitude;
    private int cdmaLongitude;
    private int lteRssnr;
    private int gsmLac;
    private int baseStationId;
    private long lastLocationTime;
    private int cellLineCount;
    private boolean running;
    private String currentIpLabel;
    private String dataTypeLabel;
    int pingCount;
    int lastNeighbourCount;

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
                if (gsmLac2 > 0 && gsmCid2 > 0 || isStatusPending)
                {
                    s.append("GSM  ");
                    // 99 marks an unknown signal strength / bit error rate
                    if (cellTypeCode == 99
                            && (gsmBer == 99
                                    || gsmBer == 0))
                    {
                        s.append("N/A");
                    } else
                    {
                        s.append("dBm ");
                        s.append(signalDbm(cellTypeCode));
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
        s.append(spinnerFrames[3 & (line1SpinnerIndex++)]);
        // update display
        String l = s.toString();
        line1View.setText(l);
        if (debugLogging) line2Debug = l;
    }

    /**
     * Map connection status code to name string
     *
     * @param status status code from system API
     * @return name string
     */
    @TargetApi(28)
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
        if (cellCqi >= 0) // 5G NR channel
        {
            s.append("NR NRARFCN ");
            s.append(cellCqi);
            NrBand nrband = NrBand.lookup(cellCqi);
            if (nrband != null)
            {
                s.append(" (");
                s.append(nrband.name);
                s.append(")");
            } else
            {
                Log.e("showLine3", "Band missing for NRARFCN " + cellCqi);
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
                setStatusText("Band NR" + (firstFix ? " (5G) " : " ") + nrband.name + " "
                        + NrBand.downlinkFrequency(cellCqi) + " (DL) / "
                        + NrBand.uplinkFrequency(cellCqi) + " (UL)", true);
        } else if (cellRsrp >= 0) // 4G LTE channel
        {
            s.append("LTE EARFCN ");
            s.append(cellRsrp);
            LteBand lteband = LteBand.lookup(cellRsrp);
            if (lteband != null)
            {
                s.append(" (");
                s.append(lteband.name);
                s.append(")");
            } else
            {
                Log.e("showLine3", "Band missing for EARFCN " + cellRsrp);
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
                setStatusText("Band LTE" + (firstFix ? " (5G) " : " ") + lteband.name + " "
                        + LteBand.downlinkFrequency(cellRsrp) + " (DL) / "
                        + LteBand.uplinkFrequency(cellRsrp) + " (UL)", true);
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
        } else if (cellRsrq >= 0)
        {
            s.append("WCDMA UARFCN ");
            s.append(cellRsrq);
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
        s.append(spinnerFrames[3 & (line2SpinnerIndex++)]);
        // update display
        String l = s.toString();
        line2View.setText(l);
        // line2Debug holds the voice line text saved by updateVoiceLine. It is logged together
        // with this line and then cleared, so the pair only appears if the voice line was updated
        // first.
        if (isStatusPending && debugLogging)
            Log.d("Line 2 & 3", (line2Debug + " " + l));
        line2Debug = "";
    }

    /**
     * Map duplex mode code to name string
     *
     * @param mode duplex mode code from system API
     * @return name string
     */
    @TargetApi(28)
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
        loc.append(operatorLongName != null
                ? operatorLongName.toUpperCase(Locale.US)
                : operatorShortName.toUpperCase(Locale.US));
        // With distance enabled, two spaces come before the latitude instead of one.
        if (distanceEnabled)
        {
            loc.append(" ");
        }
        loc.append(" ");
        loc.append(latFormat.format(latitude));
        loc.append(" ");
        loc.append(coordFormat.format(longitude));
        // Altitude is shown only with distance enabled and a value of zero or more, rounded to a
        // whole number.
        if (distanceEnabled && altitude >= 0)
        {
            loc.append(" alt ");
            loc.append(Math.round(altitude));
        }

        loc.append(spinnerFrames[3 & (line3SpinnerIndex++)]);

        // update display
        String l = loc.toString();
        line3View.setText(l);
        if (isStatusPending && debugLogging) lastNetworkType = l;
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

    private void updateAccelerationLine(boolean isStatusPending)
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
                s.append(distanceFormat.format(signalQuality));

                i = (int) azimuth;
                s.append(" azi ");
                if (i < 10) s.append("  ");
                else if (i < 100) s.append(" ");
                s.append(i);
            }
            s.append(" ");
            accelerationCache = s.toString();
        } else
        {
            s.append(accelerationCache);
        }

        // The counts appear only when at least one of them is positive.
        if (cellFlushCount > 0 || cellLogIndex > 0)
        {
            s.append("Sat ");
            s.append(cellLogIndex);
            s.append("/");
            s.append(cellFlushCount);
        }
        s.append(spinnerFrames[3 & (line4SpinnerIndex++)]);

        // update display
        String l = s.toString();
        line4View.setText(l);

        if (isStatusPending && debugLogging)
        {
            // The range delta goes only into the log text, not the displayed line.
            l += " (dR " + (int) deltaRangeMeters + ")";
            Log.d("Line 4 & 5", lastNetworkType + (" " + l));
        }
        lastNetworkType = "";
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
}
