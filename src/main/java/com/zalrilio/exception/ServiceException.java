/*
 * Application exception built from a message, a retryable flag and an optional cause.
 */
package com.zalrilio.exception;

public class ServiceException extends AppException {
	public ServiceException(String msg, boolean retryable) {
		this(msg, retryable, null);
	}
	
	public ServiceException(String msg, boolean retryable, Throwable cause) {
		super(msg, cause);
	}
}
