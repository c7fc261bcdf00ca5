package com.syrobex.common.utilities.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;

import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.Test;

class RetryStrategyTest {

    private final RetryStrategy.RetryStrategyFactory mFactory =
            Guice.createInjector(new CommonUtilitiesModule(), new CommonStandardDeploymentModule())
                 .getInstance(RetryStrategy.RetryStrategyFactory.class);

    @Test
    void strategiesFromTheFactoryRetryAsConfigured() throws InterruptedException {
        // Two retries are granted, so the third call is the first to answer false; the interval is
        // only reported, never slept.
        RetryStrategy maxAttempts = mFactory.newMaxAttemptsStrategy(2, 10);
        assertTrue(maxAttempts.retry());
        assertTrue(maxAttempts.retry());
        assertFalse(maxAttempts.retry());
        assertEquals(10, maxAttempts.getRetryIntervalMillis());

        RetryStrategy indefinite = mFactory.newIndefiniteStrategy(5);
        for (int i = 0; i < 100; i++) {
            assertTrue(indefinite.retry());
        }
        assertEquals(5, indefinite.getRetryIntervalMillis());

        // A one-hour window cannot run out during the test, so the first retry must be granted.
        RetryStrategy longTimeout = mFactory.newTimeoutStrategy(1, ChronoUnit.HOURS, 7);
        assertTrue(longTimeout.retry());
        assertEquals(7, longTimeout.getRetryIntervalMillis());

        // The 1 ms window has passed after the 20 ms sleep, so even the first retry is refused; an
        // interval of 0 is accepted.
        RetryStrategy shortTimeout = mFactory.newTimeoutStrategy(1, ChronoUnit.MILLIS, 0);
        Thread.sleep(20);
        assertFalse(shortTimeout.retry());

        assertFalse(RetryStrategy.NO_RETRY.retry());
        assertEquals(0, RetryStrategy.NO_RETRY.getRetryIntervalMillis());
    }

    @Test
    void factoryRejectsInvalidSettings() {
        // Zero attempts, a zero timeout and any negative interval are rejected, while zero as an
        // interval is allowed.
        assertThrows(IllegalArgumentException.class, () -> mFactory.newMaxAttemptsStrategy(0, 10));
        assertThrows(IllegalArgumentException.class, () -> mFactory.newMaxAttemptsStrategy(1, -1));
        assertThrows(IllegalArgumentException.class, () -> mFactory.newTimeoutStrategy(0, ChronoUnit.SECONDS, 10));
        assertThrows(IllegalArgumentException.class, () -> mFactory.newTimeoutStrategy(1, ChronoUnit.SECONDS, -1));
        assertThrows(IllegalArgumentException.class, () -> mFactory.newIndefiniteStrategy(-1));
    }
}
