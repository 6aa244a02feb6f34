package com.zalrilio.i.tagged;

import com.zalrilio.packet.ByteArrayBuffer;
import com.zalrilio.packet.Packet;
import com.zalrilio.packet.PacketException;
import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Record is a row that contains Tag instances
 * 
 */
public class Record
{

   /**
    * Field order matters: when a table with a tag is linked, a column's index in the tag is used
    * directly as the index into this list.
    */
   private ArrayList<Tag> fields = null;
   
   /**
    * Backlink set by Table.addRecord; while that table carries a tag, name lookups go through the
    * table instead of the fields' own names.
    */
   private Table table;

    /**
     * Create Record with no fields
     */
    public Record()
   {
      // Starts with an empty mutable list so the put methods can append to it.
      this(new ArrayList<Tag>(), null);
   }
   
   /**
    * 
    * @param fields List of fields for this record
    */
   public Record(ArrayList<Tag> fields)
   {
      this(fields, null);
   }

    /**
     * 
     * @param fields List of fields for this record
     * @param table Table that this Record will be the part of
     */
    public Record(ArrayList<Tag> fields, Table table)
   {
      // The list is kept as given, not copied, so later changes by the caller show up in this
      // record.
      this.fields = fields;
      this.table = table;
   }

    /**
     * Parse Packet into a Record
     * 
     * @param p Packet
     * @param charsetResolver CharsetResolver
     * @return Record
     * @throws PacketException
     */
   public static Record read(Packet p, CharsetResolver charsetResolver) throws PacketException
   {
      // The payload starts right after the header and runs for getPayloadLength bytes; parse
      // receives these as absolute array indexes.
      byte[] array = p.toByteArray(true);
      int startingIndex = p.getHeaderSize();
      return parse(array, startingIndex, startingIndex + p.getPayloadLength(), charsetResolver);
   }
   
   /**
    * Parse Record from specified byte array
    * 
    * @param payload byte array
    * @param startingIndex starting array index
    * @param endingIndex ending array index
    * @param charsetResolver CharsetResolver
    * @return Record
    * @throws PacketException 
    */
   public static Record parse(byte[] payload, int startingIndex, int endingIndex, 
           CharsetResolver charsetResolver) throws PacketException
   {
      // An empty range is rejected before the 4-byte field count is read.
      if(startingIndex >= endingIndex)
      {
         throw new PacketException("Reading index (" + startingIndex + ") passed payload ending index " + endingIndex);
      }
      
      // Layout is a 4-byte field count, then that many encoded fields read back to back through
      // the shared cursor.
      int startField = ByteArrayBuffer.readInt(payload, startingIndex);
      int index = startingIndex + 4;
      
      Cursor cursor = new Cursor(index);
      ArrayList<Tag> fields = new ArrayList<Tag>();
      for(int j = 0; j < startField; j++)
      {
         /**
          * If we are parsing from Table, table will initialize the field name
          */
         Tag f = Tag.readField(payload, cursor, endingIndex, null, charsetResolver);
         fields.add(f);
      }
      // The returned record has no table; it needs addRecord to resolve names through a table's
      // tag.
      return new Record(fields);
   }

    /**
     * Set Table that this Record is a part of
     * 
     * @param table 
     */
    public void setTable(Table table)
   {
      this.table = table;
   }
   
   /**
    * Write Record into packet
    * @param p Packet
    * @param charsetResolver CharsetResolver
    * @return Packet passed in
    * @throws PacketException 
    */
   public Packet write(Packet p, CharsetResolver charsetResolver) throws PacketException
   {
      // Mirrors parse: a 4-byte count followed by each field's own encoding.
      p.writeInt(fields.size());
      
      for(int i = 0; i < fields.size(); i++)
      {
         // Names are left out when the table has a tag, because the table header already lists
         // them in column order.
         boolean encodeName = table == null || table.getTag() == null;
         Tag field = fields.get(i);
         
         field.encode(p, charsetResolver, encodeName);
      }
      
      return p;
   }
   
   /**
    * 
    * @param name Name
    * @param v Value
    * @return this
    */
   public Record putInt(String name, int v)
   {
      return putIntegerObject(name, v);
   }
   
   /**
    * 
    * @param name Name
    * @param v Value
    * @return this
    */
   public Record putLong(String name, long v)
   {
      return putLongObject(name, v);
   }

    /**
     * 
     * @param name Name
     * @param v Value 
     * @return this
     */
   public Record putBooleanObject(String name, Boolean v)
   {
      fields.add(new BooleanValue(name, v));
      return this;
   }

    /**
     * 
     * @param name Name
     * @param v Value 
     * @return this
     */
   public Record putIntegerObject(String name, Integer v)
   {
      fields.add(new IntTag(name, v));
      return this;
   }

    /**
     * 
     * @param name Name
     * @param v Value 
     * @return this
     */
   public Record putLongObject(String name, Long v)
   {
      fields.add(new LongTag(name, v));
      return this;
   }
   
   /**
    * 
    * @param name Name
    * @param value Value
    * @return this
    */
   public Record putString(String name, String value)
   {
      fields.add(new StringField(name, value));
      return this;
   }
   
   /**
    * 
    * @param name Name
    * @param value Value
    * @return this
    */
   public Record putDate(String name, java.sql.Date value)
   {
      fields.add(new DateValue(name, value));
      return this;
   }
   
   /**
    * 
    * @param name Name
    * @param b Value
    * @return this
    */
   public Record putBoolean(String name, boolean b)
   {
      return putBooleanObject(name, b?Boolean.TRUE:Boolean.FALSE);
   }
   
   /**
    * 
    * @param name Name
    * @param bytes Value
    * @return this
    */
   public Record putBytes(String name, byte[] bytes)
   {
      fields.add(new BytesValue(name, bytes));
      return this;
   }
   
   /**
    * Check to see if this record has this field
    * 
    * @param field Field
    * @return whether or not this record has this field
    */
   public boolean hasField(String field)
   {
      /**
       * If this is parsed record from Table
       * field already exists there and we have backlink
       * we need just to verify if table has that field
       */
      if(table != null && table.getTag() != null)
      {
         // Answers from the table's columns, so this can be true even when this record holds fewer
         // fields than the tag has.
         return table.getTag().contains(field) ? true : false;
      }
      
      // Without a tag, matching is case-insensitive against each field's own name.
      for(int i = 0; i < fields.size(); i++)
      {
         if(fields.get(i).getName().equalsIgnoreCase(field))
         {
            return true;
         }
      }
      
      return false;
}
   
   /**
    * 
    * @param field Field
    * @return Boolean
    * @throws FieldNotFoundException 
    */
   public Boolean getBoolean(String field) throws FieldNotFoundException
   {
      // An Integer value is read as a flag: 1 is true and any other number is false. Other
      // non-Boolean types fail the cast.
      Tag f = fields.get(indexOf(field));
      Object val = f.getValue();
      if(val instanceof Integer)
      {
         Integer i = (Integer)val;
         return i == 1 ? true : false;
      }
      Boolean b = (Boolean)val;
      return b;
   }
   
   /**
    * 
    * @param field Field
    * @return byte[]
    * @throws FieldNotFoundException 
    */
   public byte[] getBytes(String field) throws FieldNotFoundException
   {
      // Only fields built as BytesValue are accepted; any other field type fails the cast.
      BytesValue f = (BytesValue)fields.get(indexOf(field));
      byte[] val = f.getBytes();
      return val;
   }
   
   /**
    * 
    * @param field Field
    * @return Date
    * @throws FieldNotFoundException 
    */
   public java.sql.Date getDate(String field) throws FieldNotFoundException
   {
      Tag f = fields.get(indexOf(field));
      Object val = f.getValue();
      // A Timestamp is narrowed to a Date carrying the same millisecond value.
      if(val instanceof java.sql.Timestamp)
      {
         java.sql.Timestamp tmp = (java.sql.Timestamp)val;
         return new java.sql.Date(tmp.getTime());
      }
      return (java.sql.Date)val;
}
   
   /**
    * 
    * @param field Field
    * @return BigDecimal
    * @throws FieldNotFoundException 
    */
   public BigDecimal getBigDecimal(String field) throws FieldNotFoundException
   {
      Tag f = fields.get(indexOf(field));
      Object val = f.getValue();
      return (BigDecimal)val;
   }
   
   /**
    * 
    * @param index Index
    * @return Tag
    */
   public Tag getFieldAt(int index)
   {
      return (Tag)fields.get(index);
   }
   
   /**
    * 
    * @param name Name
    * @return Tag
    * @throws FieldNotFoundException 
    */
   public Tag getFieldByName(String name) throws FieldNotFoundException
   {
      return (Tag)fields.get(indexOf(name));
   }
   
   /**
    * 
    * @return int
    */
   public int size()
   {
      return fields.size();
   }
   
   /**
    * 
    * @param field Field
    * @return Integer
    * @throws FieldNotFoundException 
    */
   public Integer getInteger(String field) throws FieldNotFoundException
   {
      Tag f = fields.get(indexOf(field));
      Object val = f.getValue();
      // Byte and Short values are widened; anything else must already be an Integer or the cast
      // fails.
      if(val instanceof Byte)
      {
         return ((Byte)val).intValue();
      }
      if(val instanceof Short)
      {
         return ((Short)val).intValue();
      }
      return (Integer)val;
}

   /**
    * 
    * @param field Field
    * @return Long
    * @throws FieldNotFoundException 
    */
   public Long getLong(String field) throws FieldNotFoundException
   {
      Tag f = fields.get(indexOf(field));
      Object val = f.getValue();
      // An Integer value is widened to Long; other non-Long types fail the cast.
      if(val instanceof Integer)
      {
         Integer i = (Integer)val;
         return i.longValue();
      }
      return (Long)val;
}
   
   /**
    * 
    * @param field
    * @return String
    * @throws FieldNotFoundException 
    */
   public String getString(String field) throws FieldNotFoundException
   {
      Tag f = fields.get(indexOf(field));
      Object val = f.getValue();
      return (String)val;
   }
   
   /**
    * 
    * @param field
    * @return Timestamp
    * @throws FieldNotFoundException 
    */
   public java.sql.Timestamp getTimestamp(String field) throws FieldNotFoundException
   {
      Tag f = fields.get(indexOf(field));
      Object val = f.getValue();
      return (java.sql.Timestamp)val;
   }
   
   /**
    * 
    * @param <T> Type
    * @param index Index
    * @return Value
    */
   public <T> T getValueAt(int index)
   {
      // The cast is unchecked, so a type mismatch surfaces as ClassCastException where the caller
      // uses the result.
      Tag tag = fields.get(index);
      
      return (T)tag.getValue();
   }
   
   /**
    * 
    * @param <T> Type
    * @param name Name
    * @return Value
    * @throws FieldNotFoundException 
    */
   public <T> T getValueByName(String name) throws FieldNotFoundException
   {
      Tag tag = getFieldByName(name);
      return (T)tag.getValue();
   }
   
   /**
    * Retrieve index of the Tag by name
    * 
    * @param field
    * @return int
    * @throws FieldNotFoundException 
    */
   public int indexOf(String field) throws FieldNotFoundException
   {
      /**
       * If this is parsed record from Table
       * field already exists there and we have backlink
       * we need just to verify if table has that field
       */
      if(table != null && table.getTag() != null)
      {
         // The tag's column index is returned without checking it against this record's field
         // count.
         return table.getTag().indexOf(field);
      }
      
      for(int i = 0; i < fields.size(); i++)
      {
         // If names repeat, the first case-insensitive match wins.
         if(fields.get(i).getName().equalsIgnoreCase(field))
         {
            return i;
         }
      }
      
      throw new FieldNotFoundException("Field was not found: " + field);
   }
}
