/*
 * Loads a comma-separated list of cell towers from a file under CellTracker.appDir and answers
 * coordinate lookups for a cell identity. BaseStationFile.load drives readFile, which reads the
 * file twice: a counting pass sizes the array, and a filling pass lets scanLine build CellId
 * records at consecutive offsets. The filled array is handed to SortedCells, which sorts it in
 * place by the full identity and binary searches it by a coarser key that drops the low 8 bits of
 * non-zero-MCC cell IDs. lookup depends on a completed load; before that, or when nothing matches,
 * it returns (0.0, 0.0).
 */
package com.gardarel.celltracker;

import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Information about the cell towers and base stations. This information
 * is read from a list of cell towers and base stations that can be passed
 * to the app in a simple comma separated format. The first line is a
 * header line and is skipped. Each record contains the MCC, MNC, LAC,
 * Cell ID and geographic coordinates:
 * 233,20,9337,1521705,51.67076678,52.84593506
 */

class CellId {
    private final int mcc;
    private final int mnc;
    /**
     * Filled from the third field of each line; for zero-MCC records toString prints it as NID.
     */
    private final int tac;
    private final long cellId;
    private final double latitude;
    private final double longitude;

    @Override
    public String toString() {
        // A zero MCC selects the SID/NID/BID labels, printing mnc, tac and cellId under those
        // names.
        if (this.mcc == 0) {
            return " SID " + this.mnc + " NID " + this.tac + " BID " + this.cellId;
        } else {
            return "MCC " + this.mcc + " MNC " + this.mnc + " TAC " + this.tac + " CI " + this.cellId;
        }
    }

    private CellId(int mcc, int mnc, int tac, long cellId, double latitude, double longitude) {
        this.mcc = mcc;
        this.mnc = mnc;
        this.tac = tac;
        this.cellId = cellId;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    static class BaseStationFile {
        private final String fileName;
        /**
         * Null until readFile allocates it after the counting pass; SortedCells later reorders
         * this same array in place.
         */
        private CellId[] cells = null;
        private SortedCells sorted = null;
        /**
         * -1 means load has not run, -2 that it began but stopped early (null path), 0 that no
         * records were read, and a positive value the number of records sorted.
         */
        private int count;

        BaseStationFile(String baseFileName) {

            this.fileName = baseFileName;
            this.count = -1;

        }

        /**
         * Sums scanLine's record counts over every line after the header; with lastPass false it
         * only counts, with lastPass true it also stores into cells. k counts non-empty lines and
         * is only used in log messages. An I/O error mid-read returns the count reached so far,
         * while a missing file returns 0.
         */
        private int readEntries(boolean lastPass) {

            // The filling pass needs the array that readFile sized from the counting pass.
            if (lastPass && this.cells == null) {return 0;}

            if (CellTracker.appDir == null) {return 0;}

            if (CellTracker.debugLogging) {
                Log.v("readBaseStationFile",
                        "fAppDir " + CellTracker.appDir
                                + " baseFileName " + fileName);
            }

            File baseFile = new File(CellTracker.appDir, this.fileName);

            try (FileInputStream inputStream = new FileInputStream(baseFile)) {

                int k = 0, count = 0;

                try (InputStreamReader inputStreamReader = new InputStreamReader(
                        inputStream); BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {

                    // the first line is a header line
                    String inputLine = bufferedReader.readLine();

                    while (inputLine != null) {

                        inputLine = bufferedReader.readLine();
                        if (inputLine != null) {
                            // Blank lines are skipped without advancing k; the loop goes on
                            // because inputLine is still non-null.
                            if (inputLine.length() < 1) {continue;}
                            // count doubles as the offset for the next store, so records land
                            // contiguously from index 0.
                            count = count + scanLine(inputLine, count, k, lastPass);
                            k++;
                        }

                    }

                } catch (IOException e) {
                    Log.e("readBaseStationFile", "File " + fileName + " I/O exception " + e);
                }
                return count;

            } catch (FileNotFoundException e) {
                if (CellTracker.debugLogging) {
                    Log.v("readBaseStationFile", "File " + fileName + " not found ");
                }
            } catch (IOException e) {
                if (CellTracker.debugLogging) {
                    Log.e("readBaseStationFile", "File " + fileName + " I/O exception " + e);
                }
            }
            return 0;
        }

        /**
         * The first pass sizes the array exactly and the second fills it. If the two counts
         * differ, for example because the file changed between passes, the mismatch is logged but
         * the second count is still returned.
         */
        private int readFile(String baseStationFileName) {

            if (CellTracker.debugLogging) {
                Log.v("readBaseStations",
                        "Trying to read base stations in file " + baseStationFileName);
            }

            int firstCount = readEntries(false);
            if (firstCount == 0) {return 0;}

            if (CellTracker.debugLogging) {
                Log.v("readBaseStations", "Allocation for " + firstCount + " base stations");
            }

            this.cells = new CellId[firstCount];
            int secondCount = readEntries(true);

            if (secondCount != firstCount) {
                Log.e("readBaseStations", "Bad file read of "+ baseStationFileName +" "
                        + firstCount + " " + secondCount);
            }

            if (CellTracker.debugLogging) {
                Log.v("readBaseStations", "Managed to read " + secondCount + " base station entries");
            }
            return secondCount;

        }

        /**
         * Returns how many records the line yields: 0 for lines starting with ;, #, % or /, for
         * short or unparsable lines, otherwise 1, or more when a range is expanded.
         */
        private int scanLine(String inputLine, int offset, int k, boolean lastPass) {

            int count = 1;
            if (inputLine.length() < 1) {return 0;}

            char c0 = inputLine.charAt(0);
            if (c0 == ';' || c0 == '#' || c0 == '%' || c0 == '/') {return 0;}

            // Whitespace around commas is absorbed by the pattern, so "233 , 20" splits like
            // "233,20".
            String[] items = inputLine.split("\\s*,\\s*");
            if (items.length < 5) {
                Log.e("scanBaseStationLine", "ERROR: fewer than 5 parameters (" + items.length +
                        ") in line " + k + ": " + inputLine);
                return 0;
            }

            try {
                int mcc = Integer.parseInt(items[0]);
                int mnc = Integer.parseInt(items[1]);
                int tac = Integer.parseInt(items[2]);

                int cid = Integer.parseInt(items[3]);
                double lat = Double.parseDouble(items[4]);
                double lon = Double.parseDouble(items[5]);

                // The optional seventh field is an ID step and the eighth a record count; an
                // unparsable value is logged and the default kept (step 0, count 1).
                int idStep = 0;
                if (items.length > 6) {
                    try {
                        idStep = Integer.parseInt(items[6]);
                    } catch (NumberFormatException e) {
                        Log.e("scanBaseStationLine", "bad argument " +
                                items[6] + " line " + inputLine + " " + k +" "+ e);
                    }
                }

                if (items.length > 7) {
                    try {
                        count = Integer.parseInt(items[7]);
                    } catch (NumberFormatException ee) {
                        Log.e("scanBaseStationLine", "bad argument " +
                                items[7] + " line " + inputLine + " " + k +" "+ ee);
                    }
                }

                // Range expansion applies only to zero-MCC lines with a non-zero step; every other
                // line yields one record whatever the eighth field says.
                if (idStep == 0) {count = 1;}
                if (mcc > 0) {count = 1;}

                // The counting pass returns the same count the filling pass stores, which keeps
                // the two passes' totals and offsets in step.
                if (!lastPass) {return count;}

                // Example: cid 100, step 2, count 3 stores cell IDs 100, 102 and 104, all with the
                // line's coordinates.
                for (int j = 0; j < count; j++) {
                    this.cells[offset + j] = new CellId(mcc, mnc, tac, cid + j * idStep, lat, lon);
                }
                return count;

            } catch (NumberFormatException e) {
                Log.e("scanBaseStationLine", "Unable to parse " + inputLine + " " + k +" "+ e);
            } catch (ArrayIndexOutOfBoundsException e) {
                Log.e("scanBaseStationLine", "ArrayIndexOutOfBounds " + inputLine + " " + k +" "+ e);
                return 0;
            }
            return 0;

        }

        /**
         * Gives (0.0, 0.0) when nothing is loaded, when mnc, tac or cellId is zero, or when no
         * sector matches; otherwise the coordinates of one entry in the matching sector.
         */
        Pair<Double, Double> lookup(int mcc, int mnc, int tac, long cellId) {

            if (this.count <= 0) {
                return Pair.create(0.0, 0.0);
            }

            if (mnc == 0 || tac == 0 || cellId == 0) {
                return Pair.create(0.0, 0.0);
            }
            // The probe's coordinates are irrelevant because neither comparator reads them.
            CellId searchId = new CellId(mcc, mnc, tac, cellId, 0, 0);
            int index = this.sorted.indexOf(searchId);

            if (index < 0) {
                return Pair.create(0.0, 0.0);
            }
            return this.sorted.coordinates(index);
        }

        public int getCount() {
            return this.count;
        }

        /**
         * Runs at most once per instance; later calls return at once, even after a failure. path
         * only appears in log messages, and the file read is fileName under
         * CellTracker.appDir.
         */
        void load(String path) {

            if (this.count != -1) {return;}
            // -2 marks the load as begun; with a null path it stays -2, which getCount then
            // reports.
            this.count = -2;

            if (path == null) {return;}
            int count = readFile(path);

            if (count == 0) {this.count = 0; return;}
            if (count > 0) {
                // SortedCells keeps a reference to cells, so after sorting this array is itself in
                // sorted order.
                this.sorted = new SortedCells(this.cells);
                this.sorted.sort(count);
            }
            this.count = count;
        }
    }

    /**
     * Sorts with compareExact and searches with compareSector; the search works because the sector
     * key never decreases as the exact key grows, so entries of one sector sit next to each other.
     */
    private static class SortedCells {
        private int size;
        private final CellId[] cells;

        SortedCells(CellId[] cells) {
            this.cells = cells;
            this.size=0;
        }

        /**
         * Same order as compareExact except that, for non-zero MCC, cell IDs are compared with the
         * low 8 bits dropped. Example: 1521705 >> 8 and 1521664 >> 8 are both 5944, so these two
         * IDs compare equal.
         */
        private int compareSector(CellId lhs, CellId rhs) {

            if (lhs.mcc < rhs.mcc) {return -1;}
            if (lhs.mcc > rhs.mcc) {return  1;}
            if (lhs.mnc < rhs.mnc) {return -1;}
            if (lhs.mnc > rhs.mnc) {return  1;}
            if (lhs.tac < rhs.tac) {return -1;}
            if (lhs.tac > rhs.tac) {return  1;}
            if (lhs.mcc == 0) {return Long.compare(lhs.cellId, rhs.cellId);}
            return Long.compare(lhs.cellId >> 8, rhs.cellId >> 8);
        }

        private int compareExact(CellId lhs, CellId rhs) {
            if (lhs.mcc < rhs.mcc) {return -1;}
            if (lhs.mcc > rhs.mcc) {return  1;}
            if (lhs.mnc < rhs.mnc) {return -1;}
            if (lhs.mnc > rhs.mnc) {return  1;}
            if (lhs.tac < rhs.tac) {return -1;}
            if (lhs.tac > rhs.tac) {return  1;}
            return Long.compare(lhs.cellId, rhs.cellId);
        }

        private void swap(int i, int j) {
            CellId temp = this.cells[i];
            this.cells[i] = this.cells[j];
            this.cells[j] = temp;
        }

        /**
         * Binary search over the first size entries; returns the index of some entry in the
         * searched sector, not necessarily the first of them, or -1.
         */
        int indexOf(CellId searchId) {

            if (this.cells == null || this.size == 0) {
                return -1;
            }

            int lo = 0, hi = this.size - 1;
            while (lo <= hi) {

                int mid = (lo + hi) / 2;

                if (compareSector(searchId, this.cells[mid]) > 0) {
                    lo = mid + 1;
                    continue;
                }

                // Reached only when the first test was not positive, so this holds only on
                // equality.
                if (compareSector(searchId, this.cells[mid]) >= 0) {
                    return mid;
                }

                hi = mid - 1;

            }
            return -1;
        }

        Pair<Double, Double> coordinates(int k) {

            return Pair.create(this.cells[k].latitude,
                    this.cells[k].longitude);

        }

        void sort(int count) {

            // size is set before the early return so indexOf sees 0 for an empty table.
            this.size = count;
            if (this.cells == null || count == 0) {
                return;
            }

            quickSort(0, count - 1);

            // Checks for strict increase; equal neighbours, such as a duplicated file line, are
            // logged as errors too but kept in the table.
            for (int i = 1; i < count; i++) {
                if (compareExact(this.cells[i], this.cells[i - 1]) <= 0) {
                    Log.e("sort", "ERROR base station order: k " + i + " k-1 " + (i - 1));
                    Log.e("sort", cells[i].toString() + " " + cells[i - 1].toString());
                }
            }

        }

        void quickSort(int lo, int hi) {

            // Middle element is the pivot; i and j move inward past entries already on the right
            // side, swap the pair that is not, and each side is then sorted recursively.
            CellId pivot = this.cells[lo + (hi - lo) / 2];

            int i = lo, j = hi;

            while (i < j) {
                while (compareExact(this.cells[i], pivot) <  0) {i++;}
                while (compareExact(this.cells[j], pivot) >  0) {j--;}
                if (i <= j) {
                    swap(i, j); i++; j--;
                }
            }

            if (lo < j) {
                quickSort(lo, j);
            }

            if (i < hi) {
                quickSort(i, hi);
            }

        }
    }
}
