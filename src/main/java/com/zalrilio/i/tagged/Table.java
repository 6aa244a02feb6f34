package com.zalrilio.i.tagged;

import com.zalrilio.packet.ByteArrayBuffer;
import com.zalrilio.packet.Packet;
import com.zalrilio.packet.PacketException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Table holds the collection of Records
 * 
 */
public class Table
{
   
   private ArrayList<Record> records = null;
   /**
    * Column names shared by all records; null when records may differ in shape.
    */
   private Tag2 tag = null;
   /**
    * Position for next(); -1 means before the first record, so the first call lands on record 0.
    */
   private int index = -1;
   private Record current = null;
   
   public Table()
   {
      this.records = new ArrayList<Record>();
   }
   
   /**
    * 
    * @param p Packet
    * @param charsetResolver CharsetResolver
    * @return Table
    * @throws PacketException 
    */
   public static Table read(Packet p, CharsetResolver charsetResolver) throws PacketException
   {
      byte[] array = p.toByteArray(true);
      int startingIndex = p.getHeaderSize();
      return parse(array, startingIndex, startingIndex + p.getPayloadLength(), charsetResolver);
   }
   
   /**
    * 
    * @param payload byte array
    * @param startingIndex starting array index
    * @param endingIndex ending array index
    * @param charsetResolver CharsetResolver
    * @return Table
    * @throws PacketException 
    */
   public static Table parse(byte[] payload, int startingIndex, int endingIndex, 
           CharsetResolver charsetResolver) throws PacketException
   {
      if(startingIndex >= endingIndex)
      {
         throw new PacketException("Reading index (" + startingIndex + ") passed payload ending index " + endingIndex);
      }
      
      // Layout: 4-byte record count, a 1-byte flag (1 means a name block follows), the optional
      // names, then the records.
      int startRecord = ByteArrayBuffer.readInt(payload, startingIndex);
      int index = startingIndex + 4;
      
      if(index >= endingIndex)
      {
         throw new PacketException("Reading index (" + index + ") passed payload ending index " + endingIndex);
      }
      
      // Any flag value other than 1 means there is no name block.
      boolean hasTagNames = (payload[index] == 1);
      index++;
      
      Table table = new Table();
      
      ArrayList<String> tag = null;
      if(hasTagNames)
      {
         int tagCount = ByteArrayBuffer.readInt(payload, index);
         index += 4;
         // Each name needs at least its 2-byte length, so more names than half the remaining bytes
         // cannot fit. For example, 10 bytes left allow at most 5 names.
         if(tagCount < 0 || tagCount > (endingIndex - index) / 2)
         {
            throw new PacketException("Invalid tag count " + tagCount + " at reading index " + index);
         }
         tag = new ArrayList<String>(tagCount);
         for(int i = 0; i < tagCount; i++)
         {
            try
            {
               if(index + 2 > endingIndex)
               {
                  throw new PacketException("Reading index (" + index + ") passed payload ending index " + endingIndex);
               }
               int length = ByteArrayBuffer.readShort(payload, index);
               index += 2;
               // Rejects a negative length from the signed short as well as one running past the
               // end.
               if(length < 0 || length > endingIndex - index)
               {
                  throw new PacketException("Invalid tag name length " + length + " at reading index " + index);
               }
               // Must use the same charset choice as write, or names will not survive a round
               // trip.
               String tagName = new String(payload, index, length, charsetResolver.charsetNameFor(false, null));
               index += length;
               tag.add(tagName);
            }
            catch (UnsupportedEncodingException e)
            {
               throw new PacketException(e.getMessage());
            }
         }
         table.setTag(new Tag2(tag));
      }
      
      for(int i = 0; i < startRecord; i++)
      {
         
         if(index >= endingIndex)
         {
            throw new PacketException("Reading index (" + index + ") passed payload ending index " + endingIndex);
         }
         
         int startField = ByteArrayBuffer.readInt(payload, index);
         index += 4;
         
         // Caps the count at one field per remaining byte. With a name block, every field position
         // j also needs a name.
         if(startField < 0 || startField > endingIndex - index
                 || (hasTagNames && startField > tag.size()))
         {
            throw new PacketException("Invalid field count " + startField + " at reading index " + index);
         }
         
         ArrayList<Tag> fields = new ArrayList<Tag>(startField);
         Cursor cursor = new Cursor(index);
         for(int j = 0; j < startField; j++)
         {
            /**
             * If table has Tag info, all fields in Records will have unknown names
             */
            String tagName = hasTagNames ? tag.get(j) : null;
            
            Tag f = Tag.readField(payload, cursor, endingIndex, tagName, charsetResolver);
            fields.add(f);
         }
         // readField advances the cursor, so the local index is resynced before the next record's
         // count is read.
         index = cursor.position;
         
         table.addRecord(new Record(fields, table));
      }
      
      // Without a name block, a tag is inferred only if every record has the same field names, in
      // the same order and compared case-sensitively, as the first record.
      if(!hasTagNames)
      {
         /**
          * Lets check to see if we can associate with field names
          */
         if(table.getRecordCount() > 0 && table.getRecord(0).size() > 0)
         {
            boolean tagable = true;
            
            
            Record f = table.getRecord(0);
            
            /**
             * Build possible tag
             */
            ArrayList<String> possible = new ArrayList<String>(f.size());
            for(int i = 0; i < f.size(); i++)
            {
               Tag field = f.getFieldAt(i);
               // A single unnamed field in the first record rules out a tag.
               if(field.getName() == null)
               {
                  // One of the fields does not have tag name?!
                  tagable = false;
                  break;
               }
               
               possible.add(field.getName());
            }
            
            if(tagable)
            {
               /**
                * Lets examine other records, see if names match
                */
               for(int i = 1; i < table.getRecordCount(); i++)
               {
                  f = table.getRecord(i);
                  if(f.size() != possible.size())
                  {
                     tagable = false;
                     break;
                  }
                  
                  for(int j = 0; j < f.size(); j++)
                  {
                     Tag field = f.getFieldAt(j);
                     if(!possible.get(j).equals(field.getName()))
                     {
                        tagable = false;
                        break;
                     }
                  }
                  
                  if(!tagable)
                  {
                     // At least one record does not have same field names
                     break;
                  }
               }
               
               if(tagable)
               {
                  // All records have same tags as the first
                  table.setTag(new Tag2(possible));
               }
            }
         }
      }
      
      return table;
   }
   
   /**
    * Add new Record
    * 
    * @param r Record
    * @return Table
    */
   public Table addRecord(Record r)
   {
      // Linking first lets the record resolve names through this table's tag.
      r.setTable(this);
      records.add(r);
      return this;
   }
   
   /**
    * Builds tag for this table
    * 
    * @return true if the tag was built
    * @throws ProtocolException 
    */
   public boolean buildTag() throws ProtocolException
   {
      // Returns false instead of throwing when there is nothing to build from.
      if(records.isEmpty())
      {
         return false;
      }
      
      Record h = records.get(0);
      if(h.size() == 0)
      {
         // Not possible to create tag for 0 fields!
         return false;
      }
      
      /**
       * Check to make sure fields do not repeat
       */
      ArrayList<String> names = new ArrayList<String>(h.size());
      // Names come only from the first record. Duplicates are detected by exact, case-sensitive
      // comparison.
      for(int i = 0; i < h.size(); i++)
      {
         Tag f = h.getFieldAt(i);
         if(names.contains(f.getName()))
         {
            throw new ProtocolException("Field already exists, tag: " + f.getName());
         }
         names.add(f.getName());
      }
      
      this.tag = new Tag2(names);
      return true;
   }
   
   /**
    * Determines how many columns in this tag
    * 
    * @return number of columns
    * @throws PacketException 
    */
   public int getColumnCount() throws PacketException
   {
      // Without a tag, records may differ in field count, so there is no single answer.
      if(tag == null)
      {
         throw new PacketException("There is no tag set, column count might be different for each record!");
      }
      return tag.size();
   }
   
   /**
    * Get Record at index
    * 
    * @param index
    * @return Record
    */
   public Record getRecord(int index)
   {
      return records.get(index);
   }
   
   /**
    * Get number of records in this Table
    * 
    * @return number of records
    */
   public int getRecordCount()
   {
      return records.size();
   }
   
   /**
    * Get tag of this table
    * 
    * @return tag
    */
   public Tag2 getTag()
   {
      return tag;
   }
   
   /**
    * A JDBC like method for traversing Records, returns true if there is another record
    * Call getCurrent to obtain the current Record
    * 
    * @return true if current method has successfully found current record
    */
   public boolean next()
   {
      // At the end the index steps back and current is kept, so repeated calls keep returning
      // false.
      ++index;
      if(index >= records.size())
      {
         --index;
         return false;
      }
      
      current = records.get(index);
      return true;
   }
   
   /**
    * Return the current Record
    * 
    * @return Record
    */
   public Record getCurrent()
   {
      return current;
   }
   
   /**
    * Set the tag for this table
    * 
    * @param tag to assign to this table
    */
   public void setTag(Tag2 tag)
   {
      this.tag = tag;
   }
   
   /**
    * Get number of records in this table
    * 
    * @return number of records
    */
   public int size()
   {
      return records.size();
   }
   
   /**
    * Write table into a Packet
    * 
    * @param p Packet
    * @param charsetResolver CharsetResolver
    * @return Packet
    * @throws PacketException 
    */
   public Packet write(Packet p, CharsetResolver charsetResolver) throws PacketException
   {
      p.writeInt(records.size());
      
      if(tag != null)
      {
         p.writeByte((byte)1);//We have tag info
         
         p.writeInt(tag.size());
         
         try
         {
            // LinkedHashMap keeps insertion order, which is column order, so names are written in
            // the order parse will index them.
            Iterator<String> itr = tag.indexes.keySet().iterator();
            while(itr.hasNext())
            {
               String name = itr.next();
               byte[] b = name.getBytes(charsetResolver.charsetNameFor(false, null));
               p.writeShort((short)b.length);
               p.writeBytes(b, 0, b.length);
            }
         }
         catch (UnsupportedEncodingException e)
         {
            throw new PacketException(e.getMessage());
         }
      }
      else
      {
         // With no tag, each record writes its field names itself; see Record.write.
         p.writeByte((byte)0);//no tag info
      }
      
      // Records come after the name block so parse can apply names while it reads fields.
      for(int i = 0; i < records.size(); i++)
      {
         Record h = records.get(i);
         h.write(p, charsetResolver);
      }
      
      return p;
   }
   
   @Override
   public String toString()
   {
      try
      {
         // getColumnCount throws when there is no tag; in that case only the row count is shown.
         return "Row Count: " + getRecordCount() + ", Column Count: " + getColumnCount();
      }
      catch(PacketException e)
      {
         return "Row Count: " + getRecordCount();
      }
   }
}
