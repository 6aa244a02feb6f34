/*
 * Checked base exception for the application, holding a message and an optional cause.
 */
package com.zalrilio.exception;

public abstract class AppException extends Exception {

	public AppException(String msg) {
		super(msg);
	}
	
	public AppException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
