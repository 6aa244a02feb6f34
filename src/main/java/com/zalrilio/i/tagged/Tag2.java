package com.zalrilio.i.tagged;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps column names to positions; lookup tries the exact name first, then a case-insensitive
 * match.
 */
public class Tag2
{
   /**
    * Hash map is implemented like this so we can retain order of names
    *  as they originally were for storage in Tag
    */
   LinkedHashMap<String, Integer> indexes = null;
   
   /**
    * If in place search for Tag fails, we build this HashMap in uppercase
    *  for second in place search
    */
   private LinkedHashMap<String, Integer> upperCaseIndexes = null;
   
   public Tag2(ArrayList<String> names)
   {
      indexes = new LinkedHashMap<String, Integer>(names.size());
      for(int i = 0; i < names.size(); i++)
      {
         String name = names.get(i);
         // A repeated name keeps the later position.
         indexes.put(name, i);
      }
   }
   
   public boolean contains(String name)
   {
      return lookup(name) == -1 ? false : true;
   }
   
   public int indexOf(String name) throws FieldNotFoundException
   {
      int i = lookup(name);
      if(i == -1)
      {
         throw new FieldNotFoundException("Field " + name + " was not found!");
      }
      return i;
   }
   
   /**
    * 
    * @param name Name
    * @return return index or -1 if not found
    */
   public int lookup(String name)
   {
      Integer i = indexes.get(name);
      if(i != null)
      {
         return i;
      }
      
      // The uppercase map is built once, on the first miss, and is not rebuilt afterwards.
      if(upperCaseIndexes == null)
      {
         upperCaseIndexes = new LinkedHashMap<String, Integer>(indexes.size());
         
         Iterator<Map.Entry<String, Integer>> itr = indexes.entrySet().iterator();
         while(itr.hasNext())
         {
            Map.Entry<String, Integer> e = (Map.Entry<String, Integer>)itr.next();
            // Names that differ only in case collapse to one key, keeping the later position.
            upperCaseIndexes.put(e.getKey().toUpperCase(), e.getValue());
         }
      }
      
      // Both the stored names and the query are uppercased with the default locale.
      name = name.toUpperCase();
      i = upperCaseIndexes.get(name);
      if(i != null)
      {
         return i;
      }
      
      // Also could not find uppercase name!
      return -1;
   }
   
   public int size()
   {
      return indexes.size();
   }
}
