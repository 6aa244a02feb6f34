package com.zalrilio.i.tagged;

import com.zalrilio.packet.PacketException;

/**
 * Exception thrown when a field was not found
 */
public class FieldNotFoundException extends PacketException {
	/**
	 * Thrown by FieldRow.indexOf when its search finds no field with the requested ID.
	 */
	public FieldNotFoundException(String msg) {
		super(msg);
	}
}
