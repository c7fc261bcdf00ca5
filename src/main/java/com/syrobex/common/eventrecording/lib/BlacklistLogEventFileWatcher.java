/*
 * Combines a UUID test, through Guava's Predicate, with a separate execute action.
 */
package com.syrobex.common.eventrecording.lib;

import com.google.common.base.Predicate;

import java.util.UUID;

public interface BlacklistLogEventFileWatcher extends Predicate<UUID> {

    void execute();
}
