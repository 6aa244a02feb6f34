/*
 * Assembles an outgoing request. The constructor writes the object name, the message type and the
 * constant 3 into header tags 100 to 102. Each add method then appends one value under the next
 * tag, starting at 0, and build serializes the row into a Packet. Values carry only their
 * position, so they must be added in the order the receiver reads them.
 */
package com.zalrilio.trade;

import com.zalrilio.packet.Packet;
import com.zalrilio.packet.PacketException;
import com.zalrilio.i.tagged.FieldRow;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class RequestBuilder
{
  private FieldRow request = null;
  private String token = null;
  
  /**
   * Next tag to assign. It is public, and any change to it shifts the tags of values added
   * afterwards.
   */
  public int count;
  
  public RequestBuilder(String object, byte messageType)
  {
    this(object, messageType, null);
  }
  
  public RequestBuilder(String object, byte messageType, String messageId)
  {
    this.request = new FieldRow();
    
    this.request.addString(100, object);
    this.request.addByteField(101, messageType);
    
    this.request.addByteField(102, (byte)3);
    this.token = messageId;
    
    this.count = 0;
  }
  
  public void addInt(int v)
  {
    // Post-increment gives the first value tag 0, the next tag 1, and so on, shared across every
    // add method.
    this.request.addIntField(this.count++, v);
  }
  
  public void addLong(long v)
  {
    this.request.addLongField(this.count++, v);
  }
  
  public void addBoolean(Boolean v)
  {
    this.request.addBooleanField(this.count++, v);
  }
  
  public void addInteger(Integer v)
  {
    this.request.addIntegerField(this.count++, v);
  }
  
  public void addLongValue(Long v)
  {
    this.request.addLongValue(this.count++, v);
  }
  
  public void addString(String v)
  {
    this.request.addString(this.count++, v);
  }
  
  public void addDecimal(BigDecimal decimal)
  {
    this.request.addDecimal(this.count++, decimal);
  }
  
  public void addTimestamp(Timestamp timeStamp)
  {
    this.request.addTimestamp(this.count++, timeStamp);
  }
  
  public void addFlag(boolean boo)
  {
    this.request.addBool(this.count++, boo);
  }
  
  public void addBytes(byte[] v)
  {
    this.request.addBytes(this.count++, v);
  }
  
  public Packet build()
    throws PacketException
  {
    // The fifth flag is on only when a messageId was given, which matches the setMessageId call
    // just below.
    Packet packet = new Packet(true, false, true, true, this.token != null, 1024, 1024, 1024);
    packet.setMsgId((byte)0);
    if (this.token != null) {
      packet.setMessageId(this.token);
    }
    // The row is written into the packet before finalizeMessage is called.
    this.request.write(packet);
    packet.finalizeMessage();
    return packet;
  }
}
