/*
 * Maps an NR-ARFCN to its reference frequency, its NR band and a paired uplink frequency, all as
 * MHz strings. referenceKHz turns the channel number into kHz on the global raster without regard
 * to band. lookup then walks BANDS in order and takes the first row whose downlink range holds
 * that frequency, so row order decides overlaps. uplinkFrequency calls both and moves the
 * downlink's offset from the band's downlink low onto its uplink low. A negative kHz value marks a
 * number off the raster and makes every method return null or "none".
 */
package com.gardarel.celltracker;

import java.math.BigDecimal;

/**
 * NR operating bands by NR-ARFCN. The global frequency raster (3GPP TS 38.104, 5.4.2.1) gives
 * F_REF = F_REF-Offs + dF_Global (N - N_REF-Offs) whatever the band; the band is the first one in
 * the table below (TS 38.101-1 and -2) whose downlink range holds F_REF. Bands overlap, so a band
 * that lies inside another (n78 in n77, n1 in n65) is listed first.
 */
public final class NrBand {
    /**
     * These are sentinels in column 3: 0 marks TDD and -1 marks SDL, where an uplink low in kHz
     * would otherwise sit.
     */
    private static final long TDD = 0;
    private static final long SDL = -1;

    // band, downlink low and high (kHz), uplink low (kHz) or TDD / SDL
    private static final long[][] BANDS = {
            {1, 2110000, 2170000, 1920000}, {2, 1930000, 1990000, 1850000}, {3, 1805000, 1880000, 1710000},
            {5, 869000, 894000, 824000}, {7, 2620000, 2690000, 2500000}, {8, 925000, 960000, 880000},
            {12, 729000, 746000, 699000}, {13, 746000, 756000, 777000}, {14, 758000, 768000, 788000},
            {18, 860000, 875000, 815000}, {20, 791000, 821000, 832000}, {24, 1525000, 1559000, 1626500},
            {25, 1930000, 1995000, 1850000}, {26, 859000, 894000, 814000}, {28, 758000, 803000, 703000},
            {29, 717000, 728000, SDL}, {30, 2350000, 2360000, 2305000}, {34, 2010000, 2025000, TDD},
            {38, 2570000, 2620000, TDD}, {39, 1880000, 1920000, TDD}, {40, 2300000, 2400000, TDD},
            {41, 2496000, 2690000, TDD}, {46, 5150000, 5925000, TDD}, {48, 3550000, 3700000, TDD},
            {50, 1432000, 1517000, TDD}, {51, 1427000, 1432000, TDD}, {53, 2483500, 2495000, TDD},
            {65, 2110000, 2200000, 1920000}, {66, 2110000, 2200000, 1710000}, {67, 738000, 758000, SDL},
            {70, 1995000, 2020000, 1695000}, {71, 617000, 652000, 663000}, {74, 1475000, 1518000, 1427000},
            {75, 1432000, 1517000, SDL}, {76, 1427000, 1432000, SDL}, {78, 3300000, 3800000, TDD},
            {77, 3300000, 4200000, TDD}, {79, 4400000, 5000000, TDD}, {96, 5925000, 7125000, TDD},
            {261, 27500000, 28350000, TDD}, {257, 26500000, 29500000, TDD}, {258, 24250000, 27500000, TDD},
            {260, 37000000, 40000000, TDD}, {259, 39500000, 43500000, TDD}, {262, 47200000, 48200000, TDD},
    };

    /**
     * Label such as "n78", built from column 0.
     */
    public final String name;
    private final long[] row;

    private NrBand(long[] row) {
        this.row = row;
        this.name = "n" + row[0];
    }

    /** The band whose downlink holds the NR-ARFCN's frequency, or null. */
    public static NrBand lookup(int nrarfcn) {
        long khz = referenceKHz(nrarfcn);
        if (khz < 0) return null;
        // The first match wins and both ends are inclusive. 3549990 kHz lies in n78
        // (3300000–3800000) and also in n77 (3300000–4200000); it gets n78 because that row comes
        // first. Likewise 5925000 kHz, the shared edge of n46 and n96, gets n46.
        for (long[] row : BANDS) {
            // A new NrBand is built per call; it shares the table's row array.
            if (khz >= row[1] && khz <= row[2]) return new NrBand(row);
        }
        return null;
    }

    /** F_REF of the NR-ARFCN, e.g. "3500.01 MHz"; "none" off the raster. */
    public static String downlinkFrequency(int nrarfcn) {
        long khz = referenceKHz(nrarfcn);
        return khz < 0 ? "none" : mhz(khz);
    }

    /** The uplink frequency paired with a downlink NR-ARFCN; "none" for SDL and unknown bands. */
    public static String uplinkFrequency(int nrarfcn) {
        NrBand band = lookup(nrarfcn);
        // SDL bands, and numbers off the raster or outside every band, give "none" before any
        // frequency arithmetic.
        if (band == null || band.row[3] == SDL) return "none";
        long khz = referenceKHz(nrarfcn);
        // TDD uses the downlink frequency itself. FDD keeps the same distance from the band's
        // downlink low. For example, 428000 is 2140000 kHz, 30000 above n1's 2110000, so the
        // uplink is 1920000 + 30000 = 1950000 kHz, which prints as "1950 MHz".
        return mhz(band.row[3] == TDD ? khz : band.row[3] + khz - band.row[1]);
    }

    /**
     * The raster has three pieces. 0–599999 runs in 5 kHz steps from 0; 600000–2016666 runs in 15
     * kHz steps from 3000000 kHz; 2016667–3279165 runs in 60 kHz steps from 24250080 kHz. For
     * 636666 this gives 3000000 + 15 × 36666 = 3549990 kHz.
     */
    private static long referenceKHz(int n) {
        // Negative numbers and numbers above 3279165 both return -1, which callers read as off the
        // raster.
        if (n < 0) return -1;
        if (n < 600000) return 5L * n;
        if (n < 2016667) return 3000000L + 15L * (n - 600000);
        if (n <= 3279165) return 24250080L + 60L * (n - 2016667);
        return -1;
    }

    private static String mhz(long khz) {
        // Scale 3 turns kHz into MHz exactly. stripTrailingZeros drops zero decimals and
        // toPlainString avoids exponent form, so 3549990 gives "3549.99" and 3000000 gives "3000".
        return BigDecimal.valueOf(khz, 3).stripTrailingZeros().toPlainString() + " MHz";
    }
}
