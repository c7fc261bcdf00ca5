/*
 * Identifies one execution context by its UUID, a process id and its thread.
 */
package com.syrobex.common.eventrecording.lib;

import java.util.UUID;

public interface ExecutionContext
{

    UUID getId();

    int getPid();

    Thread getThread();
}
