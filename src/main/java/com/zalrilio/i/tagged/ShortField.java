/*
 * Writes a nullable Short tag, with its name first when encodeName is set. Null writes only 0x6;
 * otherwise it writes 0x5 and then the short value.
 */
package com.zalrilio.i.tagged;

import com.zalrilio.packet.Packet;

public class ShortField extends Tag<Short>
{

   public ShortField(String tag, Short v)
   {
      super(tag, v);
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
         p.writeByte((byte)0x6);
      }
      else
      {
         p.writeByte((byte)0x5);
         
         //Lets write short value
         p.writeShort(getShort());
      }
      
      return p;
   }

   public short getShort()
   {
      return value.shortValue();
   }
}
