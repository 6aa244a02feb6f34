/*
 * Application exception with a userVisible flag that is set at construction and read through
 * getUserVisible.
 */
package com.zalrilio.exception;

public class UserException extends AppException {
	private boolean userVisible = false;
	
	public UserException(String msg, boolean userVisible) {
		super(msg);
		this.userVisible = userVisible;
	}
		
	public boolean getUserVisible() {
		return userVisible;
	}
}
