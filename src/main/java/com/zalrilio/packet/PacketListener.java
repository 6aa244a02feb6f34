/*
 * Callbacks PacketReader invokes for each complete packet and each parse error.
 */
package com.zalrilio.packet;

public interface PacketListener {
	public boolean onPacket(Packet p);
	public void onError(PacketException e) ;
}
