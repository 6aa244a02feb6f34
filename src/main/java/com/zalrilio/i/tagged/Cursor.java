package com.zalrilio.i.tagged;

/**
 * Represents position in a tagged field payload. Helper class for storing and retrieving values
 */
public class Cursor {
	/**
	 * Shared across successive reads so each call resumes where the previous field ended.
	 */
	int position;
	
	Cursor(int startIndex) {
		position = startIndex;
	}
}
