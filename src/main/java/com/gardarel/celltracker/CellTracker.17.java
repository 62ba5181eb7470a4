package com.gardarel.celltracker;
import android.app.ActionBar;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.util.Log;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class CellTracker extends a.d.a.e implements com.google.android.gms.maps.e {
    private static double latitude;
    private ActionBar actionBar;
    private long lastLocationTime;
    private int cellIndex;
    private File logFile;
    private int baseStationId;
    private boolean running;
    private Method callbackMethod;
    private int cdmaSignal;
    private int cdmaBaseLevel;
    private int cellCount;

    int cdmaLookupCount;

    int cdmaNid;
    static boolean debugLogging = false;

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
    }
}
