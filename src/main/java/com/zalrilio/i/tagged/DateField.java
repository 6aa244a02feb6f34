/*
 * Writes a nullable java.sql.Date field, after the int field id when encodeName is set. Null
 * writes only 0xE; otherwise it writes 0xD and then the date's getTime milliseconds as a long.
 */
package com.zalrilio.i.tagged;

import com.zalrilio.packet.Packet;

public class DateField extends FieldValue<java.sql.Date>
{

   public DateField(int fieldId, java.sql.Date d)
   {
      super(fieldId, d);
   }

   @Override
   public Packet write(Packet p, CharsetConfig charsetConfig, boolean encodeName)
   {
      if(encodeName)
      {
         p.writeInt(fieldId);
      }

      if(value == null)
      {
         p.writeByte((byte)0xE);
      }
      else
      {
         p.writeByte((byte)0xD);
         
         p.writeLong(getDate().getTime());
      }
      return p;
   }

   public java.sql.Date getDate()
   {
      return (java.sql.Date)value;
   }
}
