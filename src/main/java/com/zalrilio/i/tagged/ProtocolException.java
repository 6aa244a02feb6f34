/*
 * PacketException subtype that carries only a message string.
 */
package com.zalrilio.i.tagged;

import com.zalrilio.packet.PacketException;

/**
 * Protocol Exception class
 */
public class ProtocolException extends PacketException {
	public ProtocolException(String msg) {
		super(msg);
	}
}
