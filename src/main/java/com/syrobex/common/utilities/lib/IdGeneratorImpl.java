/*
 * Produces random UUIDs, optionally constrained to start with a hex prefix by drawing random UUIDs
 * until one's string form begins with it.
 */
package com.syrobex.common.utilities.lib;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.inject.Inject;

import java.util.Locale;
import java.util.UUID;

public class IdGeneratorImpl implements IdGenerator {
    private static final int MAX_PREFIX_LENGTH = 8;
    private static final int HEX = 16;

    @Inject
    public IdGeneratorImpl() {
        // default constructor
    }

    @Override
    public UUID defaultRandomUuid() {
        return UUID.randomUUID();
    }

    @Override
    public UUID randomUuidWithPrefix(String prefix) {
        if (Strings.isNullOrEmpty(prefix)) {
            // no prefix constraints, no hex validation
            return defaultRandomUuid();
        }
        // Eight characters fit inside the first hyphen-free group of the UUID string.
        Preconditions.checkArgument(prefix.length() <= MAX_PREFIX_LENGTH,
                "Prefix length must be at most %s characters long but was %s",
                MAX_PREFIX_LENGTH,
                prefix.length());
        // The parsed value is discarded; the call only throws NumberFormatException for a prefix
        // not parseable as hex.
        Long.parseLong(prefix, HEX);
        // UUID strings are lower case
        String lowerCasePrefix = prefix.toLowerCase(Locale.ROOT);
        UUID result;
        // Each prefix character cuts the odds sixteenfold, so a four-character prefix needs about
        // 65,536 draws on average.
        do {
            result = UUID.randomUUID();
        }
        while (!String.valueOf(result)
                .startsWith(lowerCasePrefix));
        return result;
    }
}
