/*
 * Checks WrapEnum, which holds an enum name and resolves it against the enum class. A known name
 * yields the constant and equals WrapEnum.of that constant. An unknown name reports not known,
 * falls back in getOr and getOrNull, throws from get, and differs from the known wrapper.
 */
package com.syrobex.common.utilities.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class WrapEnumTest {

    @Test
    void wrapsKnownAndUnknownNames() {
        WrapEnum<TimeUnit> known = new WrapEnum<>(TimeUnit.class, "SECONDS");
        assertTrue(known.isKnown());
        assertSame(TimeUnit.SECONDS, known.get());
        assertSame(TimeUnit.SECONDS, known.getOr(TimeUnit.DAYS));
        assertEquals(WrapEnum.of(TimeUnit.SECONDS), known);

        WrapEnum<TimeUnit> unknown = new WrapEnum<>(TimeUnit.class, "FORTNIGHTS");
        assertFalse(unknown.isKnown());
        assertSame(TimeUnit.DAYS, unknown.getOr(TimeUnit.DAYS));
        assertNull(unknown.getOrNull());
        assertThrows(IllegalArgumentException.class, unknown::get);
        assertNotEquals(known, unknown);
        // An empty name is rejected at construction with NullPointerException, not kept as an
        // unknown name.
        assertThrows(NullPointerException.class, () -> new WrapEnum<>(TimeUnit.class, ""));
    }
}
