/*
 * Parses a pipe-delimited header line, checking that fields 0 and 6 parse as ints and field 4 as a
 * long; nothing is stored, so the only effect is a NumberFormatException on a malformed field.
 */
package com.zalrilio.quote;

import java.util.StringTokenizer;

/**
 * Header parser class. The fields are parsed but not stored.
 */
public class HeaderRecordParser {

   public HeaderRecordParser(String line) {
      parseFields(line);
   }

   private void parseFields(String line) {
      // Empty fields are skipped by the tokenizer, shifting later positions.
      final StringTokenizer st = new StringTokenizer(line, "|");

      int counter = 0;
      String token;
      while (st.hasMoreTokens()) {
         token = st.nextToken();

         switch (counter) {
         case 0:
            int version = Integer.parseInt(token);
            break;
         case 4:
            long epoch = Long.parseLong(token);
            break;
         case 6:
            int serverID = Integer.parseInt(token);
            break;
         }

         ++counter;
      }
   }

}
