package com.syrobex.common.eventrecording.lib;

import java.util.UUID;

/**
 * Assisted factory that creates {@link TraceableEntity}s.
 */
public interface TraceableEntityFactory
{
    /**
     * classId is the only value the caller supplies; every other dependency comes from injection.
     */
    TraceableEntity create(UUID classId);
}
