/*
 * Application exception whose retryable flag is set by either constructor and read through
 * getRetryable.
 */
package com.zalrilio.exception;

public class RetryableException extends AppException {
	
	/**
	 * Starts as true, but both constructors assign the passed value.
	 */
	private boolean retryable = true; 
	
	public RetryableException(String msg, boolean retryable) {
		super(msg);
		this.retryable = retryable;
	}
	
	public RetryableException(String msg, boolean retryable, Throwable cause) {
		super(msg, cause);
		this.retryable = retryable;
	}
	
	public boolean getRetryable() {
		return retryable;
	}
}
