/*
 * Defines a retry policy, which callers ask through retry() whether to try again and through
 * getRetryIntervalMillis() how long to wait, plus a Guice assisted-inject factory whose three
 * methods are told apart by binding annotations on their return types.
 */
package com.syrobex.common.utilities.lib;

import com.google.inject.BindingAnnotation;
import com.google.inject.assistedinject.Assisted;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.time.temporal.ChronoUnit;

public interface RetryStrategy {

	/**
	 * Never retries and asks for no wait.
	 */
	RetryStrategy NO_RETRY = new RetryStrategy() {
		
		@Override
		public boolean retry() {
			return false;
		}
		
		@Override
		public long getRetryIntervalMillis() {
			return 0;
		}
	};

	@BindingAnnotation
	@Target({ ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD })
	@Retention(RetentionPolicy.RUNTIME)
	public @interface MaxRetries {
	}

	@BindingAnnotation
	@Target({ ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD })
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Timeout {
	}

	@BindingAnnotation
	@Target({ ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD })
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Indefinite {
	}

	public interface RetryStrategyFactory {

		@MaxRetries
		RetryStrategy newMaxAttemptsStrategy(int maxAttempts, long intervalMillis);

		@Timeout
		RetryStrategy newTimeoutStrategy(@Assisted("value") long timeout, ChronoUnit unit,
				@Assisted("interval") long intervalMillis);

		@Indefinite
		RetryStrategy newIndefiniteStrategy(long intervalMillis);

	}

	boolean retry();

	long getRetryIntervalMillis();

}
