/*
 * Decodes a tagged binary quote stream into a list of QuoteRecord objects. parseRecords reads one
 * tag byte at a time and fills local state from the fixed-size big-endian field, or
 * length-prefixed name, that follows it, checking each read with available first. Tags 9 and 10
 * close a record, whose prices and sizes formatPrice turns into decimal strings.
 */
package com.zalrilio.quote;

import java.util.ArrayList;

public class BinaryDecoder {

   /**
    * Reads three bytes as an unsigned big-endian value, so the result is always in 0..16777215;
    * bytes 01 02 03 give 66051.
    */
   private static int readUInt24(byte[] buffer, int offset) {
      int ret = ((buffer[offset] & 0xff) << 16) | ((buffer[offset + 1] & 0xff) << 8) | (buffer[offset + 2] & 0xff);
      return ret;
   }

   private static long readInt64(byte[] buffer, int offset) {
      long ret = (((long) buffer[offset] << 56) | ((long) (buffer[offset + 1] & 0xff) << 48) | ((long) (buffer[offset + 2] & 0xff) << 40) | ((long) (buffer[offset + 3] & 0xff) << 32)
                  | ((long) (buffer[offset + 4] & 0xff) << 24) | ((buffer[offset + 5] & 0xff) << 16) | ((buffer[offset + 6] & 0xff) << 8) | (buffer[offset + 7] & 0xff));
      return ret;
   }

   /**
    * Big-endian two-byte read; the cast keeps the sign, so bytes FF FE give -2.
    */
   private static short readShort(byte[] buffer, int offset) {
      return (short) (((buffer[offset] & 0xff) << 8) | (buffer[offset + 1] & 0xff));
   }

   private static String readString(byte[] buffer, int offset, int length) {
      StringBuilder sb = new StringBuilder(length);
      for (int i = 0; i < length; ++i) {
         sb.append((char) buffer[offset + i]);
      }
      return sb.toString();
   }

   /**
    * True when count bytes from offset end at or before end. Comparing offset with end - count
    * avoids int overflow of offset + count: offset 10 and count 3 pass for end 13 and fail for end
    * 12. A negative count, such as a name length byte of 0x80 or more, also fails.
    */
   private static boolean available(int offset, int count, int end) {
      return count >= 0 && offset >= 0 && offset <= end - count;
   }

   /**
    * Puts the point decimal digits from the right, left-padding with zeros so at least one digit
    * precedes it: price 5 with 2 decimals pads to 005 and gives 0.05, and price 12345 gives
    * 123.45.
    */
   private static String formatPrice(int price, int decimal) {
      if (decimal == 0) {
         return Integer.toString(price);
      }

      StringBuffer s = new StringBuffer(10);
      s.append(price);
      while (s.length() <= decimal) {
         s.insert(0, '0');
      }
      s.insert(s.length() - decimal, '.');
      return s.toString();
   }

   /**
    * Parse raw data received from the server.
    * 
    * @param buffer
    *           raw bytes
    * @param start
    *           offset of the first byte to parse
    * @param len
    *           offset at which parsing stops
    * @return list of parsed quote records
    */
   public static ArrayList parseRecords(byte[] buffer, int start, int len) {
      ArrayList ret = new ArrayList();

      // parsing state
      int offset = start;
      int todo = 0;
      short symbolRank = 0;
      String symbolName = null;
      int active = 0;
      long time = 0;
      int decimal = 0;
      int bid = 0;
      int ask = 0;
      int bidSize = 0;
      int askSize = 0;

      // Clamps the stop offset to the array, so a len past the buffer cannot index out of bounds;
      // a start at or after end yields an empty list.
      int end = Math.min(len, buffer.length);
      if (offset < 0) {
         return ret;
      }

      parse: while (offset < end) {
         // The tag byte is signed, so values 0x80 and above are negative; any tag without a case
         // consumes only its own byte and is skipped.
         int code = buffer[offset++];
         switch (code) {
         case 1:
            // symbol rank
            if (!available(offset, 2, end)) {
               // A field cut off by end stops the whole parse, so a record still being built is
               // dropped while records closed earlier are returned.
               break parse;
            }
            symbolRank = readShort(buffer, offset);
            offset += 2;
            break;
         case 2:
            // symbol name
            if (true) {
               if (!available(offset, 1, end)) {
                  break parse;
               }
               int nameLen = buffer[offset++];
               if (!available(offset, nameLen, end)) {
                  break parse;
               }
               symbolName = readString(buffer, offset, nameLen).trim();
               offset += nameLen;
            }
            break;
         case 3:
            // decimals
            if (!available(offset, 1, end)) {
               break parse;
            }
            decimal = buffer[offset++];
            break;
         case 4:
            // bid
            if (!available(offset, 3, end)) {
               break parse;
            }
            bid = readUInt24(buffer, offset);
            offset += 3;
            break;
         case 5:
            // ask
            if (!available(offset, 3, end)) {
               break parse;
            }
            ask = readUInt24(buffer, offset);
            offset += 3;
            break;
         case 6:
            // time
            if (!available(offset, 8, end)) {
               break parse;
            }
            time = readInt64(buffer, offset);
            offset += 8;
            break;
         case 7:
            // bid size
            if (!available(offset, 3, end)) {
               break parse;
            }
            bidSize = readUInt24(buffer, offset);
            offset += 3;
            break;
         case 8:
            // ask size
            if (!available(offset, 3, end)) {
               break parse;
            }
            askSize = readUInt24(buffer, offset);
            offset += 3;
            break;
         case 9:
            todo = 1;
            active = 1;
            break;
         case 10:
            todo = 1;
            active = 0;
            break;
         }

         if (todo == 1) {
            // records without an ask price are skipped
            if (ask > 0) {
               // Tag 9 gives 'A' and tag 10 gives 'I'; zero sizes become null. With decimal 2, bid
               // 12345, ask 12350 and bidSize 0, the record gets 123.45, 123.50 and a null bid
               // size.
               QuoteRecord rec = new QuoteRecord(symbolName, symbolRank, formatPrice(bid, decimal), formatPrice(ask, decimal), time, bidSize > 0 ? formatPrice(
                           bidSize, decimal) : null, askSize > 0 ? formatPrice(askSize, decimal) : null, active == 1 ? 'A' : 'I');
               ret.add(rec);
            }
            // housekeep; symbol name, decimals and active flag carry over
            todo = ask = bid = bidSize = askSize = 0;
            // Rank and time reset, so a record that omits tag 1 or 6 gets 0 rather than the
            // previous record's value.
            symbolRank = 0;
            time = 0;
         }
      }

      return ret;
   }
}
