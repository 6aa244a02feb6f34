/*
 * Sends a request packet and returns the reply packet.
 */
package com.zalrilio.logging;

import com.zalrilio.packet.Packet;

public abstract interface Processor {
  public abstract Packet process(Packet paramPacket);
}
