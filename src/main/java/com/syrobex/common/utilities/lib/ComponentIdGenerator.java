/*
 * Produces a new component UUID, given the UUID of its parent component.
 */
package com.syrobex.common.utilities.lib;

import java.util.UUID;

public interface ComponentIdGenerator {
   UUID newId(UUID parentId);
}
