/*
 * Declares a Guice assisted factory that builds an ApplicationContext from a caller-supplied name
 * and two UUIDs.
 */
package com.syrobex.common.eventrecording.lib;

import com.google.inject.assistedinject.Assisted;

import java.util.UUID;

/**
 * Assisted factory for application context
 */
public interface ApplicationContextFactory
{
    ApplicationContext newApplicationContext(@Assisted("applicationName") String applicationName,
            @Assisted("applicationId") UUID applicationUuid,
            @Assisted("hostId") UUID hostId);
}
