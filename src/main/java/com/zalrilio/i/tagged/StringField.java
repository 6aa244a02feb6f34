/*
 * Writes a nullable String tag: the name when requested, then either 0x21 alone for null, or a
 * lead byte, a length and the encoded bytes.
 */
package com.zalrilio.i.tagged;

import com.zalrilio.packet.Packet;
import com.zalrilio.packet.PacketException;
import java.io.UnsupportedEncodingException;

public class StringField extends Tag<String>
{

   public StringField(String tag, String v)
   {
      super(tag, v);
   }

   @Override
   public Packet encode(Packet p, CharsetResolver charsetResolver, boolean encodeName) throws PacketException
   {
      if(encodeName)
      {
         writeName(p);
      }

      if(value == null)
      {
         p.writeByte((byte)0x21);
         return p;
      }

      try
      {
         // The charset is looked up by this tag's name, with false as the first argument. The
         // length counts encoded bytes, so a multi-byte charset can move a short string into a
         // wider length form.
         byte[] val = value.getBytes(charsetResolver.charsetNameFor(false, super.name));
         
         // For example, 130 encoded bytes is more than 127, so the code writes 0x1F and a short
         // 130. Above 32767 it writes 0x20 and an int.
         if(val.length <= 127)
         {
            p.writeByte((byte) 0x1E);
            p.writeByte((byte)val.length);
         }
         else if(val.length <= 32767)
         {
            p.writeByte((byte) 0x1F);
            p.writeShort((short)val.length);
         }
         else
         {
            p.writeByte((byte) 0x20);
            p.writeInt(val.length);
         }
         
         p.writeBytes(val, 0, val.length);
      }
      catch (UnsupportedEncodingException e)
      {
         throw new PacketException(e.getMessage());
      }
      
      return p;
   }
   
   public String getString()
   {
      return value;
   }
}
