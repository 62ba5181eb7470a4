/*
 * Unit tests for the two band tables. They cover LTE range edges, the EARFCN-to-frequency formula
 * with its TDD and SDL cases, the three pieces of the NR raster, first-match order among
 * overlapping NR bands, and numbers outside every band or off the raster.
 */
package com.gardarel.celltracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BandTest {
    @Test
    public void lteBandEdgesAndFormula() {
        assertEquals("B1", LteBand.lookup(0).name);
        assertEquals("B1", LteBand.lookup(599).name);
        assertEquals("B2", LteBand.lookup(600).name);
        assertEquals("2110 MHz", LteBand.downlinkFrequency(0));
        // 1575 is in B3: 18050 + (1575 − 1200) = 18425. The uplink on the next line is 17100 + 375
        // = 17475.
        assertEquals("1842.5 MHz", LteBand.downlinkFrequency(1575));
        assertEquals("1747.5 MHz", LteBand.uplinkFrequency(1575));
        assertEquals("2655 MHz", LteBand.uplinkFrequency(41240)); // TDD: same frequency
        assertEquals("none", LteBand.uplinkFrequency(9700)); // B29 is downlink only
        assertNull(LteBand.lookup(10400)); // between B32 and B33
        assertNull(LteBand.lookup(-1));
        assertNull(LteBand.lookup(Integer.MAX_VALUE));
    }

    @Test
    public void nrRasterAndBands() {
        assertEquals("3000 MHz", NrBand.downlinkFrequency(600000));
        assertEquals("2999.995 MHz", NrBand.downlinkFrequency(599999));
        assertEquals("24250.08 MHz", NrBand.downlinkFrequency(2016667));
        assertEquals("n78", NrBand.lookup(636666).name); // inside n77 too: n78 comes first
        // 680000 gives 3000000 + 15 × 80000 = 4200000 kHz, which is n77's inclusive top edge and
        // above n78.
        assertEquals("n77", NrBand.lookup(680000).name); // 3900 MHz is n77 only
        assertEquals("n1", NrBand.lookup(428000).name);
        assertEquals("1950 MHz", NrBand.uplinkFrequency(428000)); // 2140 MHz paired 190 MHz below
        assertNull(NrBand.lookup(3279166));
        assertNull(NrBand.lookup(100)); // 0.5 MHz is in no band
    }
}
