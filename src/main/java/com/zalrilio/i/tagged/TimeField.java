/*
 * Writes a nullable java.sql.Time tag, with its name first when encodeName is set. Null writes
 * only 0x10; otherwise it writes 0x0F and then the time's getTime milliseconds as a long.
 */
package com.zalrilio.i.tagged;

import com.zalrilio.packet.Packet;

public class TimeField extends Tag<java.sql.Time>
{
   
   public TimeField(String tag, java.sql.Time d)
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
         p.writeByte((byte)0x10);
      }
      else
      {
         p.writeByte((byte)0x0F);
         
         p.writeLong(getTime().getTime());
      }
      
      return p;
   }
   
   public java.sql.Time getTime()
   {
      return (java.sql.Time)value;
   }
}
