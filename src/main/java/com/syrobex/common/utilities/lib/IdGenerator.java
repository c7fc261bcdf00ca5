package com.syrobex.common.utilities.lib;

import java.util.UUID;

/**
 * Utility class for generating various IDs
 */

public interface IdGenerator {

    /**
     * Generates a random UUID
     */
    UUID defaultRandomUuid();

    /**
     * Generates a random UUID that begins with the provided hex prefix.
     */
    UUID randomUuidWithPrefix(String uuidPrefix);
}
