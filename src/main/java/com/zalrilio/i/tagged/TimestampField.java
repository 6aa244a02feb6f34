/*
 * Writes a nullable java.sql.Timestamp tag, with its name first when encodeName is set. Null
 * writes only 0xC; otherwise it writes 0xB and then getTime as a long, so any part below a
 * millisecond is lost.
 */
package com.zalrilio.i.tagged;

import com.zalrilio.packet.Packet;

public class TimestampField extends Tag<java.sql.Timestamp>
{
   
   public TimestampField(String tag, java.sql.Timestamp d)
   {
      super(tag, d);
   }
   
   @Override
   public Packet encode(Packet p, CharsetResolver charsetResolver, boolean encodeName)
   {
      if(encodeName)
      {
         writeName(p);
      }
      
      if(value == null)
      {
         p.writeByte((byte)0xC);
      }
      else
      {
         p.writeByte((byte)0xB);
         
         p.writeLong(getTimestamp().getTime());
      }
      
      return p;
   }
   
   public java.sql.Timestamp getTimestamp()
   {
      return (java.sql.Timestamp)value;
   }
}
