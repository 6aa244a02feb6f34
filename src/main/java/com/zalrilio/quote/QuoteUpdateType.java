/*
 * Kinds of quote update, including a first update and an empty one.
 */
package com.zalrilio.quote;

public enum QuoteUpdateType {

	UPDATE_FIRST, UPDATE_CHANGE, UPDATE_NEW, STATUS_CHANGE, EMPTY

}
