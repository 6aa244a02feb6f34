/*
 * Checked exception thrown when a frame is malformed or lacks a field.
 */
package com.zalrilio.packet;

public class PacketException extends Exception {
	public PacketException()
	{
		super();
	}

	public PacketException(String message)
	{
		super(message);
	}

	public PacketException(Throwable arg0)
	{
		super(arg0);
	}
}
