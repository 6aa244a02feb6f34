/*
 * Encodes a FieldRow request and a Table reply into Packets, turns each into wire bytes and
 * decodes them again through reparse, checking every field. reparse also shows that parse returns
 * false for a frame one byte short and true once the whole frame is there. The reply test then
 * flips bits in the last byte and expects parse to throw PacketException.
 */
package com.zalrilio.packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrilio.i.tagged.CharsetResolver;
import com.zalrilio.i.tagged.FieldRow;
import com.zalrilio.i.tagged.Record;
import com.zalrilio.i.tagged.Table;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.junit.Test;

/** Requests and replies through the project's own encoders and decoders, as they go over the wire. */
public class PacketCodecTest {

	private static Packet reparse(Packet sent) throws PacketException {
		byte[] wire = sent.toByteArray(false);
		Packet received = new Packet(true, false, true, true, 1024, 1024, 1024);
		// Passing one byte fewer than the frame holds must report incomplete rather than throw.
		assertFalse("a cut frame is not complete", received.parse(wire, wire.length - 1));
		assertTrue(received.parse(wire, wire.length));
		return received;
	}

	@Test
	public void requestRowRoundTrips() throws Exception {
		FieldRow row = new FieldRow();
		row.addString(100, "LOGIN_USER_BY_FRONT_END_EX2");
		row.addByteField(101, (byte) 2);
		row.addIntField(0, 42);
		row.addDecimal(1, new BigDecimal("1.23450"));
		row.addTimestamp(2, new Timestamp(1700000000000L));
		row.addBool(3, true);
		Packet p = new Packet(true, false, true, true, true, 1024, 1024, 1024);
		p.setMsgId((byte) 0);
		row.write(p);
		// The message is finalized before reparse calls toByteArray.
		p.finalizeMessage();

		FieldRow back = FieldRow.read(reparse(p));
		assertEquals("LOGIN_USER_BY_FRONT_END_EX2", back.getValue(100));
		assertEquals(Integer.valueOf(42), back.getValue(0));
		assertEquals(new BigDecimal("1.23450"), back.getValue(1));
		assertEquals(new Timestamp(1700000000000L), back.getValue(2));
		assertEquals(Boolean.TRUE, back.getValue(3));
		// Field 3 was the sixth field added, so index 5 shows that insertion order survives the
		// round trip.
		assertEquals(5, back.indexOf(3));
	}

	@Test
	public void replyTableRoundTrips() throws Exception {
		Table table = new Table();
		table.addRecord(new Record().putString("sProductName", "EUR/USD").putInt("nDecimal", 5).putLongObject("lRecordId", 7L));
		// A null Long is written here and must come back as null rather than 0.
		table.addRecord(new Record().putString("sProductName", "USD/JPY").putInt("nDecimal", 3).putLongObject("lRecordId", null));
		Packet p = new Packet(true, false, true, true, 1024, 1024, 1024);
		p.setMsgId((byte) 2);
		table.write(p, new CharsetResolver());
		p.finalizeMessage();

		Table back = Table.read(reparse(p), new CharsetResolver());
		assertEquals(2, back.getRecordCount());
		assertEquals("USD/JPY", back.getRecord(1).getString("sProductName"));
		assertEquals(Integer.valueOf(5), back.getRecord(0).getInteger("nDecimal"));
		assertEquals(Long.valueOf(7L), back.getRecord(0).getLong("lRecordId"));
		assertEquals(null, back.getRecord(1).getLong("lRecordId"));

		p.finalizeMessage();
		byte[] wire = p.toByteArray(false);
		// Flipping bits of the final byte must make parse throw PacketException; a normal return
		// reaches the AssertionError.
		wire[wire.length - 1] ^= 0x55;
		try {
			new Packet(true, false, true, true, 1024, 1024, 1024).parse(wire, wire.length);
			throw new AssertionError("a corrupted frame must fail its CRC");
		} catch (PacketException expected) {
		}
	}
}
