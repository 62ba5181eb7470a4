/*
 * Maps an LTE downlink EARFCN to its E-UTRA band and to its downlink and uplink carrier
 * frequencies as text. lookup scans the BANDS rows for the one whose EARFCN range holds the
 * channel. downlinkFrequency and uplinkFrequency call it, then move the channel's offset from the
 * row's first EARFCN onto the row's downlink or uplink base. All sums stay in 100 kHz units and
 * become an MHz string only at the end, in mhz. Nothing is cached: each call builds a fresh
 * LteBand that shares its row array with the table.
 */
package com.gardarel.celltracker;

import java.math.BigDecimal;

/**
 * E-UTRA operating bands by downlink EARFCN (3GPP TS 36.101, table 5.7.3-1):
 * F_DL = F_DL_low + 0.1 (N_DL - N_Offs-DL) MHz. The paired uplink of an FDD band lies at the same
 * offset above F_UL_low; a TDD band sends both ways on one frequency; a supplemental downlink
 * (SDL) band has no uplink.
 */
public final class LteBand {
    /**
     * These are sentinels in column 4, where F_UL_low would otherwise go: 0 marks TDD and -1 marks
     * SDL. No real uplink low is either value.
     */
    private static final int TDD = 0;
    private static final int SDL = -1;

    // band, F_DL_low (100 kHz), N_Offs-DL, last downlink EARFCN, F_UL_low (100 kHz) or TDD / SDL
    private static final int[][] BANDS = {
            {1, 21100, 0, 599, 19200}, {2, 19300, 600, 1199, 18500}, {3, 18050, 1200, 1949, 17100},
            {4, 21100, 1950, 2399, 17100}, {5, 8690, 2400, 2649, 8240}, {6, 8750, 2650, 2749, 8300},
            {7, 26200, 2750, 3449, 25000}, {8, 9250, 3450, 3799, 8800}, {9, 18449, 3800, 4149, 17499},
            {10, 21100, 4150, 4749, 17100}, {11, 14759, 4750, 4949, 14279}, {12, 7290, 5010, 5179, 6990},
            {13, 7460, 5180, 5279, 7770}, {14, 7580, 5280, 5379, 7880}, {17, 7340, 5730, 5849, 7040},
            {18, 8600, 5850, 5999, 8150}, {19, 8750, 6000, 6149, 8300}, {20, 7910, 6150, 6449, 8320},
            {21, 14959, 6450, 6599, 14479}, {22, 35100, 6600, 7399, 34100}, {23, 21800, 7500, 7699, 20000},
            {24, 15250, 7700, 8039, 16265}, {25, 19300, 8040, 8689, 18500}, {26, 8590, 8690, 9039, 8140},
            {27, 8520, 9040, 9209, 8070}, {28, 7580, 9210, 9659, 7030}, {29, 7170, 9660, 9769, SDL},
            {30, 23500, 9770, 9869, 23050}, {31, 4625, 9870, 9919, 4525}, {32, 14520, 9920, 10359, SDL},
            {33, 19000, 36000, 36199, TDD}, {34, 20100, 36200, 36349, TDD}, {35, 18500, 36350, 36949, TDD},
            {36, 19300, 36950, 37549, TDD}, {37, 19100, 37550, 37749, TDD}, {38, 25700, 37750, 38249, TDD},
            {39, 18800, 38250, 38649, TDD}, {40, 23000, 38650, 39649, TDD}, {41, 24960, 39650, 41589, TDD},
            {42, 34000, 41590, 43589, TDD}, {43, 36000, 43590, 45589, TDD}, {44, 7030, 45590, 46589, TDD},
            {45, 14470, 46590, 46789, TDD}, {46, 51500, 46790, 54539, TDD}, {47, 58550, 54540, 55239, TDD},
            {48, 35500, 55240, 56739, TDD}, {49, 35500, 56740, 58239, TDD}, {50, 14320, 58240, 59089, TDD},
            {51, 14270, 59090, 59139, TDD}, {52, 33000, 59140, 60139, TDD}, {53, 24835, 60140, 60254, TDD},
            {65, 21100, 65536, 66435, 19200}, {66, 21100, 66436, 67335, 17100}, {67, 7380, 67336, 67535, SDL},
            {68, 7530, 67536, 67835, 6980}, {69, 25700, 67836, 68335, SDL}, {70, 19950, 68336, 68585, 16950},
            {71, 6170, 68586, 68935, 6630}, {72, 4610, 68936, 68985, 4510}, {73, 4600, 68986, 69035, 4500},
            {74, 14750, 69036, 69465, 14270}, {75, 14320, 69466, 70315, SDL}, {76, 14270, 70316, 70365, SDL},
            {85, 7280, 70366, 70545, 6980}, {87, 4200, 70546, 70595, 4100}, {88, 4220, 70596, 70645, 4120},
    };

    /**
     * Label such as "B3", built from the band number in column 0.
     */
    public final String name;
    /**
     * The BANDS row this band was found in, shared with the table rather than copied.
     */
    private final int[] row;

    private LteBand(int[] row) {
        this.row = row;
        this.name = "B" + row[0];
    }

    /** The band whose downlink EARFCN range holds earfcn, or null. */
    public static LteBand lookup(int earfcn) {
        // Rows are in ascending EARFCN order and their ranges do not overlap, so at most one row
        // can match. Both ends are inclusive. Gaps such as 10360–35999, and negative numbers, give
        // null.
        for (int[] row : BANDS) {
            // Each hit builds a new LteBand, so two lookups of one channel have equal content but
            // are never the same object.
            if (earfcn >= row[2] && earfcn <= row[3]) return new LteBand(row);
        }
        return null;
    }

    /** Downlink carrier frequency of a downlink EARFCN, e.g. "1842.5 MHz"; "none" outside every band. */
    public static String downlinkFrequency(int earfcn) {
        LteBand band = lookup(earfcn);
        // For example, 1575 falls in B3 (1200–1949), so 18050 + 1575 − 1200 = 18425 hundreds of
        // kHz, which prints as "1842.5 MHz".
        return band == null ? "none" : mhz(band.downlink100kHz(earfcn));
    }

    /** Uplink carrier frequency paired with a downlink EARFCN; "none" for SDL bands. */
    public static String uplinkFrequency(int earfcn) {
        LteBand band = lookup(earfcn);
        // SDL is tested before TDD; both sentinels sit in the same uplink column.
        if (band == null || band.row[4] == SDL) return "none";
        // TDD bands send the uplink on the downlink frequency.
        if (band.row[4] == TDD) return mhz(band.downlink100kHz(earfcn));
        // FDD keeps the channel's offset from the row's first EARFCN. For 1575 in B3 that gives
        // 17100 + 375 = 17475, which prints as "1747.5 MHz".
        return mhz(band.row[4] + earfcn - band.row[2]);
    }

    private int downlink100kHz(int earfcn) {
        // The result is in 100 kHz units, like columns 1 and 4.
        return row[1] + earfcn - row[2];
    }

    private static String mhz(long hundredKHz) {
        // Scale 1 divides by ten exactly. stripTrailingZeros drops a ".0", and toPlainString keeps
        // the result out of exponent form, so 21100 gives "2110" and 18425 gives "1842.5".
        return BigDecimal.valueOf(hundredKHz, 1).stripTrailingZeros().toPlainString() + " MHz";
    }
}
