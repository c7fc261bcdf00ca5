/*
 * Checks SizeUnit conversions between bytes, kilobytes and megabytes using factors of 1024. It
 * also checks that SpeedUnit converts rates between per-second and per-hour forms, including
 * amounts moved in less than one unit of time.
 */
package com.syrobex.common.utilities.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SizeUnitTest {

    @Test
    void sizeUnitsConvertBetweenBytesKilobytesAndMegabytes() {
        // 2097152 = 2048 × 1024 = 2 × 1024 × 1024, so the same amount reads as 2048 KB and 2 MB.
        assertEquals(2097152, SizeUnit.BYTES.toB(2097152));
        assertEquals(2048, SizeUnit.BYTES.toKb(2097152));
        assertEquals(2, SizeUnit.BYTES.toMb(2097152));
        assertEquals(2097152, SizeUnit.KILOBYTES.toB(2048));
        assertEquals(2048, SizeUnit.KILOBYTES.toKb(2048));
        assertEquals(2, SizeUnit.KILOBYTES.toMb(2048));
        // convert(amount, sourceUnit) gives the amount in the receiver's unit: 2048 KB becomes
        // 2097152 B.
        assertEquals(2097152, SizeUnit.BYTES.convert(2048, SizeUnit.KILOBYTES));
        assertEquals(2048, SizeUnit.KILOBYTES.convert(2097152, SizeUnit.BYTES));
    }

    @Test
    void speedUnitsExpressOneKilobytePerSecondAlike() {
        SpeedUnit[] units = {SpeedUnit.BPS, SpeedUnit.KBPS, SpeedUnit.BPH, SpeedUnit.KBPH};
        // These are the same speed, 1 KB/s, in each unit: 1024 B/s, 1 KB/s, 1024 × 3600 = 3686400
        // B/h and 3600 KB/h.
        long[] oneKbps = {1024, 1, 3686400, 3600};
        for (int i = 0; i < units.length; i++) {
            SpeedUnit unit = units[i];
            assertEquals(1024, unit.toBps(oneKbps[i]), unit.name());
            assertEquals(1, unit.toKbps(oneKbps[i]), unit.name());
            assertEquals(3686400, unit.toBph(oneKbps[i]), unit.name());
            assertEquals(3600, unit.toKbph(oneKbps[i]), unit.name());
            // 3600 KB moved in 1 hour equals 1 KB/s, so each unit must return its own entry in
            // oneKbps.
            assertEquals(oneKbps[i], unit.convert(3600, SizeUnit.KILOBYTES, 1, TimeUnit.HOURS), unit.name());
        }
    }

    @Test
    void speedsOfTransfersShorterThanTheUnitOfTime() {
        // 2048 bytes in 0.5 s gives 4096 B/s, or 4 KB/s; the duration is scaled up rather than
        // truncated to zero seconds.
        assertEquals(4096, SpeedUnit.BPS.convert(2, SizeUnit.KILOBYTES, 500, TimeUnit.MILLISECONDS));
        assertEquals(4, SpeedUnit.KBPS.convert(2, SizeUnit.KILOBYTES, 500, TimeUnit.MILLISECONDS));
        // 1 KB per minute × 60 gives 60 KB/h, and 60 × 1024 = 61440 B/h.
        assertEquals(61440, SpeedUnit.BPH.convert(1, SizeUnit.KILOBYTES, 1, TimeUnit.MINUTES));
        assertEquals(60, SpeedUnit.KBPH.convert(1, SizeUnit.KILOBYTES, 1, TimeUnit.MINUTES));
    }
}
