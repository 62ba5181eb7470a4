/*
 * Keeps a short in-memory history of observed cells, each with its identity, radio type, position
 * and signal strength. FootPrintList holds them in one static list shared by all callers, created
 * on the first add and kept small by trimming the oldest entries. Additions and searches take the
 * shared lock, and find scans from the newest entry backwards so the most recent match for an
 * identity wins.
 */
package com.gardarel.celltracker;

import android.util.Log;

import java.util.ArrayList;

class FootPrint {

    private final int mcc;
    private final int mnc;
    private final int lac;
    private final long cellId;
    /**
     * toString reads 1 as GSM, 2 as CDMA and 4 as LTE; any other value prints as UNKNOWN.
     */
    private final int radioType;

    private final double latitude;
    private final double longitude;

    private final int signal;

    public int getSignal() {return this.signal;}
    public double getLatitude () {return this.latitude;}
    public double getLongitude() { return this.longitude; }

    @Override
    public String toString() {

        String prefix;

        switch(radioType) {
            case 1:
                prefix = "GSM " + mcc + ":";
                break;

            case 4:
                prefix = "LTE " +  mcc + ":";
                break;

            case 2:
                // The CDMA prefix leaves out the MCC, unlike the other cases.
                prefix = "CDMA ";
                break;

            default:
                prefix = "UNKNOWN " + mcc +":";

        }

        return prefix + mnc + ':' + lac + ':' + cellId + " ("+ latitude + " " +
                longitude + ") " + signal;

    }
    
    private FootPrint(int mcc, int mnc, int lac, long cellId, int radioType,
                      double latitude, double longitude, int signal) {

        this.mcc = mcc;
        this.mnc = mnc;
        this.lac = lac;
        this.cellId = cellId;
        this.radioType = radioType;

        this.latitude = latitude;
        this.longitude = longitude;

        this.signal = signal;

    }

    static class FootPrintList {

        /**
         * One lock for the whole class, taken by addFootPrint and by the scan in find.
         */
        static final Object lock = new Object();
        private static ArrayList<FootPrint> footPrints = null;

        public static void add(int mcc,
                               int mnc,
                               int lac,
                               long cellId,
                               int radioType,
                               double latitude,
                               double longitude,
                               int signal) {

            FootPrint footPrint = new FootPrint(mcc, mnc, lac, cellId, radioType,
                    latitude, longitude, signal);

            addFootPrint(footPrint);

        }

        public static void addFootPrint(FootPrint footPrint) {

            synchronized (lock) {

                // The list is created lazily on the first addition, so find sees null until then.
                if (FootPrintList.footPrints == null) {

                    FootPrintList.footPrints = new ArrayList<>(16);
                    if (CellTracker.debugLogging) {
                        Log.w("addFootPrint", "Created new array list for FootPrints");
                    }
                }

                // Once 16 entries are held the four oldest are dropped before appending, so the
                // size goes from 16 to 12 and then 13 after the add, and never exceeds 16.
                if (FootPrintList.footPrints.size() >= 16) {
                    FootPrintList.footPrints.subList(0, 4).clear();

                    if (CellTracker.debugLogging) {
                        Log.w("addFootPrint",
                                "Reduced list from 16 to " + FootPrintList.footPrints.size());
                    }
                }
                FootPrintList.footPrints.add(footPrint);

                 if (CellTracker.debugLogging) {
                     Log.w("addFootPrint",
                             "Added " + footPrint + " (total " + footPrints.size() + ")");
                 }

            }
        }

        /**
         * Matches on mcc, mnc, lac and cellId only; radioType appears only in the log message. A
         * zero mnc, lac or cellId returns null without searching.
         */
        public static FootPrint find(int mcc, int mnc, int lac, long cellId, int radioType) {

            if (mnc == 0 || lac == 0 || cellId == 0) {
                return null;
            }

            // A list never created or still empty returns null before the lock is taken.
            if (FootPrintList.footPrints == null || FootPrintList.footPrints.isEmpty()) {
                return null;
            }

            if (CellTracker.debugLogging) {
                if (mcc == 0) {
                Log.i("findFootPrint", mnc + ":" + lac +
                            ":" + cellId + " (" +
                            CellTracker.radioTypeName(radioType) + ')');
                } else {
                    Log.i("findFootPrint", mcc + ":" + mnc + ' ' +
                            lac + ":" + cellId + " (" +
                            CellTracker.radioTypeName(radioType) + ')');
                }
            }

            synchronized (lock) {

                // Walking from the end returns the newest entry when the same identity was added
                // more than once.
                for (int i = FootPrintList.footPrints.size()-1; i >= 0; i--) {

                    FootPrint footPrint = FootPrintList.footPrints.get(i);
                    if (footPrint.cellId == cellId &&
                            footPrint.lac == lac && footPrint.mnc == mnc && footPrint.mcc == mcc) {

                        if (CellTracker.debugLogging) {
                            Log.w("findFootPrint", "Found match FootPrint " +
                                    footPrint + " (" + i + " in " +
                                    FootPrintList.footPrints.size() + ')');
                        }
                        return footPrint;
                   }
                }

                if (CellTracker.debugLogging) {
                    Log.w("findFootPrint", "No match in table");
                }

            }

            return null;
        }
    }
}
