package com.jaltatia.asm.datamgr.helpers;

import java.io.UnsupportedEncodingException;

/**
 * Utility for encoding an array of Strings in a byte array (really, sequence of 
 * UTF-8 encoded bytes), supporting NULL Strings and variable-length encoding of
 * Short integers to save space, and minimize byte array construction and copying
 * when modifying the encoded array.
 * 
 * The encoded byte array contains:
 * 1) the number of encoded Strings, (var. len. Short- bit 14 = last String NULL)
 *    only positive Short values from 0 to 16383 can be encoded in the method (else
 *    IllegalArgumentException), although the format potentially supports values
 *    from 0 to 32767 except the value 32767 can't be used as a String length.
 * 2) for each String except the last, the length of the String in bytes (if the
 *    value is 32767, then the String representation is null; an empty String has
 *    length 0)
 * 3) the UTF-8 encoded bytes for each String
 *
 * A Short is stored in 1 byte if the value is below 128, else in 2 bytes: the
 * first holds the low 7 bits with the high bit set, the second holds bits 7 to 14.
 * Hence the maximum encodable Short value is NULL=32767, otherwise 32766.
 */
public class StringArrayBytes {
    static final String charSet = "UTF-8";
  
    /**
     * Reserved length marking a NULL String. Because it is at least 128, it always takes 2 bytes.
     */
    static final short nullLength = 32767;     // NULL length short value
    /**
     * One below nullLength, so a real length is never read as NULL. The limit counts UTF-8 bytes,
     * not characters.
     */
    static final int maxStringLength= 32766;
  
    /**
     * Flag (16384) in the count header, set when the last String is NULL. The last String stores
     * no length, so this bit is the only thing that tells NULL from empty.
     */
    static final short lastNullBit = (1<<14);
    /**
     * 16383, so the count never reaches the flag bit.
     */
    static final int maxNumStrings = lastNullBit - 1;
  
    static final int nullLengthSize = valueLength(nullLength);

    /**
     * Writes value in 1 or 2 bytes and returns how many were written. Only 0 to 32767 round-trip,
     * as the two bytes hold 7 + 8 bits. Example: 300 (0x12C) is written as 0xAC 0x02.
     */
    private static int shortToBytes(short value, byte[] arr, int offset)
    {
        int len = 1;

        arr[offset] = (byte)(value & 0x7F);
      
        if (valueLength(value) == 2) {
            arr[offset] |= 0x80;
            arr[offset+1] = (byte)((value & 0x7F80) >> 7);
            len++;
        }

        return len;
    }

    // requires that the bytes at arr.offset..offset+valueLength(arr,offset)-1
    // encode a Short
    private static short bytesToShort(byte[] arr, int offset)
    {
        // Inverse of shortToBytes: 0xAC 0x02 gives 0x2C | (2 << 7) = 300.
        short value = (short)(arr[offset] & 0x7F);

        if (valueLength(arr,offset) == 2) {
            // The byte is sign-extended before shifting; the 0x7FFF mask drops those bits, so 0xFF
            // 0xFF decodes to 32767, not a negative value.
            value |= (arr[offset+1] << 7) & 0x7FFF;
        }

        return value;
    }

    // requires that the bytes at arr.offset..offset+valueLength(arr,offset)-1
    // encode a Short
    private static int valueLength(byte[] arr, int offset)
    {
        int len = 1;

        // The first byte's high bit alone tells whether a second byte follows.
        if ((arr[offset] & 0x80) != 0) len++;
      
        return len;
    }

    private static int valueLength(short value)
    {
        int len = 1;

        // Any bit above bit 6 means the value is 128 or more and needs 2 bytes.
        if ((value & ~0x7F) != 0) len++;
      
        return len;
    }

    /**
     * Encodes an array of Strings in a byte array (UTF-8 encoded), supporting NULL
     * Strings and variable-length encoding of Short integers to save space.
     * @param strArray Array of Strings to encode, null is encoded as NULL
     * @return Encoding of Strings in a byte array (UTF-8 encoded), using a variable
     *         length for short integers to encode NULL Strings with no overhead, and
     *         compress metadata for all Strings to 2 bytes or 1 byte each when only
     *         small String lengths must be encoded.
     */    
    public static byte[] encode(String... strArray)
    {
        // Example: ("ab", null, "c") encodes as 03 02 61 62 FF FF 63: count, length 2 and "ab", a
        // 2-byte NULL length, then "c" with no length. ("x", null) encodes as 82 80 01 78: count 2
        // with the last-NULL flag set.
        int numStrings = strArray.length;
        boolean lastStringNull = false;
        
        if (numStrings > StringArrayBytes.maxNumStrings) {
          String msg = "number of Strings (" + numStrings + ") exceeds maximum number" +
            			   " of Strings that can be stored (" + StringArrayBytes.maxNumStrings + ").";
          throw new IllegalArgumentException(msg);
        }

        // A first pass sizes everything so the output array is allocated exactly once.
        byte[][] byteArrays = new byte[numStrings][];
        
        int idx = 0;
        int dataLength = 0;
        int sizeLength = 0;
        int lastElem = strArray.length - 1; 
        
        for (String str: strArray) {
              
            // construct array of encoded Strings to be stored, and calculate total length
            if (str != null) {
                try{
                    // UTF-8 must be supported by every Java platform, so this handler is not
                    // reached.
                    byteArrays[idx] = str.getBytes(StringArrayBytes.charSet);
                } catch (UnsupportedEncodingException uee){
                }

                final int len = byteArrays[idx].length;
                              
                if (len > StringArrayBytes.maxStringLength) {
                String msg = "length of encoded String (" + len + ") indexed at " + idx + 
                             " exceeds maximum length of String that can be stored (" +
                             StringArrayBytes.maxStringLength + ").";
                    throw new IllegalArgumentException(msg);
                }

                // size of stored Strings
                dataLength += len;
              
                // size of Lengths saved for Strings; the last String has no length,
                // the number of Strings is counted in its place
                if (idx != lastElem) {
                  sizeLength += valueLength((short)len);
                }
                else {
                  // The last String stores no length; its slot accounts for the count header
                  // instead, so the total still holds exactly one header.
                  sizeLength += valueLength((short)numStrings);
                }
            }
            else {
                byteArrays[idx] = null;
              
                if (idx != lastElem) {
                  sizeLength += StringArrayBytes.nullLengthSize;
                }
                else {
                  lastStringNull = true;                
                  // With the flag set the header is at least 16384, so it always takes 2 bytes.
                  sizeLength += valueLength((short)(StringArrayBytes.lastNullBit | numStrings));                  
                }
            }

            idx++;
        }
        
        if (numStrings == 0) {
            // No last String to account for the count header, so it is counted here.
            sizeLength += valueLength((short)numStrings);
        }

        byte[] bytes = new byte[dataLength + sizeLength];
        int pos = 0;

        // Header first; bit 14 is set only when the last String is NULL.
        pos +=
          shortToBytes((short)(lastStringNull ? StringArrayBytes.lastNullBit | numStrings : numStrings), bytes, pos);
      
        for (idx = 0; idx < numStrings; idx++) {
            if (byteArrays[idx] != null) {
                // array stored in byte array with 2 byte length (var len short) if it is not the last in list
                if (idx < numStrings - 1) {
                    pos += 
                        shortToBytes((short)byteArrays[idx].length, bytes, pos);
                }
              
                System.arraycopy(byteArrays[idx], 0, bytes, pos /*S offset*/,
                    byteArrays[idx].length /*Hint: total size (bytes)*/);
                pos += byteArrays[idx].length;
                byteArrays[idx] = null;
            }
            else {
                // array stored in byte array with a null length if it is not the last in list
                if (idx < numStrings - 1) {
                    pos += shortToBytes(StringArrayBytes.nullLength, bytes, pos);
                }
            }          
        }

        return bytes;
    }

    /**
     * Method to decode an array of Strings encoded in a byte array, supporting NULL Strings
     * and variable-length encoding of Short integers to save space.
     * @param bytes Byte array of UTF-8 encoded Strings as produced by {@link #encode(String...)}.
     * @return array of decoded UTF-8 Strings, null elements mapped to null Strings
     */    
    static String[] decode(byte[] bytes)
    {
        // The count excludes the flag bit; pos then points at the first length.
        int numStrings = getNumStrings(bytes);
        String[] strArray = new String[numStrings];
        int pos = valueLength(bytes, 0);

        for (int idx = 0; idx < numStrings; idx++) {
            short len;
  
            try {
              // last length index is determined by decrease of total size in bytes over total encoded Lengths
              if (idx+1 == numStrings) {
                // The last String's length is whatever bytes remain. Zero remaining bytes means
                // NULL only if the header flag is set, otherwise an empty String.
                len = (short)(bytes.length - pos);
                
                if (len == 0 && isLastStringNull(bytes)) {
                  len = StringArrayBytes.nullLength;
                }
              }
              else {
                len = bytesToShort(bytes, pos);
                // nullLength also takes 2 bytes, so this advances correctly past NULL entries.
                pos += valueLength(len);              
              }
    
              if (len != StringArrayBytes.nullLength) {
                strArray[idx] = new String(bytes, pos, len, StringArrayBytes.charSet);
                pos += len;            
              }
              else {
                strArray[idx] = null;
              }
              
            } catch (UnsupportedEncodingException uee) {
            }
        }

        return strArray;
    }

    
    /**
     * The purpose of this utility method is to efficiently extract a specific String from the
     * array of Strings encoded in bytes.
     * @param bytes Byte array with encoded Strings.
     *              @see #decode(byte[]) for format of encoded array details.
     * @param strIdx The index of the String to be retrieved.
     * @return Decoded UTF-8 String (null mapped to null String).
     */    
    public static String getString(byte[] bytes, int strIdx)
    { 
        final int numStrings = getNumStrings(bytes);
      
        if (strIdx >= numStrings) {
            String msg = "index " + strIdx + " exceeds number of Strings (" + numStrings + ").";
            throw new ArrayIndexOutOfBoundsException(msg);
        }
        
        int pos = valueLength(bytes, 0);
        
        // iterate through encoded String lengths up to index and sum length of unencoded Strings
        for (int i = 0; i < strIdx; i++) {
            // Earlier Strings are skipped by their lengths without decoding; NULL entries have a
            // length but no bytes.
            short len = bytesToShort(bytes, pos);
            pos += valueLength(len);
            if (len != StringArrayBytes.nullLength) {
              pos += len;
            }
        }
  
        String str = null;
        short len;
    
        // last length index is determined by decrease of total size in bytes over total encoded Lengths
        if (strIdx+1 == numStrings) {
            len = (short)(bytes.length - pos);
            
            if (len == 0 && isLastStringNull(bytes)) {
              len = StringArrayBytes.nullLength;
            }
        }
        else {
          len = bytesToShort(bytes, pos);
          pos += valueLength(len);
        }
        
        if (len != StringArrayBytes.nullLength) {
          try {
            str = new String(bytes,
                          pos, len, StringArrayBytes.charSet);
          } catch (UnsupportedEncodingException uee) {
          }
        }
  
        return str;
    }

    /**
     * Sets a String in an array of Strings encoded in a byte array, supporting NULL Strings
     * and variable-length encoding of Short integers to save space.
     * @param bytes Byte array with encoded Strings.
     *              @see #decode(byte[]) for format of encoded array details.
     * @param newStr New String to store at the index (null stores a NULL String).
     * @param strIdx The index of the String to be set.
     * @return The updated byte array; the given array if it could be altered in place,
     *         else a newly allocated one.
     */    
    public static byte[] setString(byte[] bytes, String newStr, int strIdx)
    {  
        // The caller must use the returned array: the input is changed in place when the entry and
        // header keep their encoded sizes, and left unchanged when a new array is built.
        final int numStrings = getNumStrings(bytes);
      
        if (strIdx >= numStrings) {
            String msg = "index " + strIdx + " exceeds number of Strings (" + numStrings + ").";
            throw new ArrayIndexOutOfBoundsException(msg);
        }
      
        byte[] newStrBytes = null;
        int newLen;
  
        if (newStr != null) {
          try {
            newStrBytes = newStr.getBytes(StringArrayBytes.charSet);
          } catch (UnsupportedEncodingException uee) {
          }
          
          newLen = newStrBytes.length;
          if (newLen > StringArrayBytes.maxStringLength) {
              String msg = "length of encoded String (" + newLen + ") exceeds maximum length of" +
                           " String that can be stored (" + StringArrayBytes.maxStringLength + ").";
              throw new IllegalArgumentException(msg);
          }
        }
        else {
          newLen = StringArrayBytes.nullLength;
        }

        int len = 0;
        int pos = valueLength(bytes, 0);
        boolean lastStringNull = isLastStringNull(bytes);
        int adjustNumStringsLen = 0, newNumStrings = 0, startOld = 0, startNew = 0;

        // handling the case where the encoded number of Strings changes, which can
        // only occur if the last element is made null, or if the last null String is set
        // by a non null String; if its length changes the entire array is reallocated
        if (strIdx+1 == numStrings) {
          // Only the last entry can change the header. NULL to non-NULL clears the flag, and a
          // count below 128 then shrinks the header from 2 bytes to 1 (adjust -1). Non-NULL to
          // NULL sets the flag and grows a 1-byte header to 2 (adjust +1). startOld and startNew
          // are where the bytes after the header begin in the old and new arrays.
          if (lastStringNull) {
            if (newStr != null && pos == StringArrayBytes.nullLengthSize) {
              newNumStrings = numStrings;
              startOld = StringArrayBytes.nullLengthSize;
              startNew = valueLength((short)newNumStrings);
              adjustNumStringsLen = startNew - startOld;
            }
          }
          else if (newStr == null) {
            newNumStrings = StringArrayBytes.lastNullBit | numStrings;
            // A count of 128 or more already takes 2 bytes, so only the flag is rewritten, at the
            // same size.
            if (pos != StringArrayBytes.nullLengthSize) {
              startOld = valueLength((short)numStrings);
              startNew = StringArrayBytes.nullLengthSize;
              adjustNumStringsLen = startNew - startOld;
            }
          }
        }
        
        // iterate through encoded String lengths up to index and sum length of unencoded Strings
        for (int i = 0; i < strIdx; i++) {
            len = bytesToShort(bytes, pos);
            pos += valueLength((short)len);
            if (len != StringArrayBytes.nullLength) {
            pos += len;
          }
        }
  
        // if updated String is last element, get String length from last & short lengths of all
        if (strIdx+1 == numStrings) {
            len = bytes.length - pos;
            if (len == 0 && isLastStringNull(bytes)) {
              len = StringArrayBytes.nullLength;
            }
        }
        else {
            // For a non-last entry pos stays on its length prefix, which both branches below
            // rewrite.
            len = bytesToShort(bytes, pos);
        }
          
        int lenSize, newLenSize;

        if (strIdx+1 == numStrings) {
            // The last entry has no length prefix.
            lenSize = newLenSize = 0;
        }
        else {
            lenSize = len == StringArrayBytes.nullLength ?
                          StringArrayBytes.nullLengthSize :
                              valueLength((short)len);

            newLenSize = newLen == StringArrayBytes.nullLength ?
                             StringArrayBytes.nullLengthSize :
                                 valueLength((short)newLen);            
        }
      
        // total sizes is effective length of encoded String in bytes array
        int totalLen = lenSize + (len == StringArrayBytes.nullLength ? 0 : len);
        // Size = prefix + data. Example: replacing a non-last NULL (2 + 0) with "x" (1 + 1) keeps
        // 2 bytes, so it happens in place.
        int totalNewLen = newLenSize + (newLen == StringArrayBytes.nullLength ? 0 : newLen);
        
        // sizes are the same so can alter stored String in place, simply reencoding
        // its Length in its position
        if (totalLen == totalNewLen && adjustNumStringsLen == 0) {
            if (newNumStrings != 0) {
                shortToBytes((short)newNumStrings, bytes, 0);            
            }

            // if necessary, encode new String length, else simply OVERWRITE String, or NULL string
            if (len != newLen) {
                if (strIdx+1 < numStrings) {
                    pos += shortToBytes((short)newLen, bytes, pos);
                }
            }
            else if (strIdx+1 < numStrings) {
                // Length unchanged: skip the existing prefix to reach the data.
                pos += lenSize;
            }
            
            // For a NULL value the 2-byte length written above fills the whole entry.
            if (newStrBytes != null) {
                System.arraycopy(newStrBytes, 0, bytes, pos /*S offset*/, newLen);
            }
    
            return bytes;
        }
        else {
            // else re-allocate and copy
            byte[] newBytes =
                new byte[bytes.length + totalNewLen - totalLen + adjustNumStringsLen];

            // Copies everything before the entry. When the header size changes, the old header is
            // skipped and room is left for the new one written next.
            System.arraycopy(bytes, startOld, newBytes, startNew,
                pos - startOld /*src endpoint length*/);

            if (newNumStrings != 0) {
                shortToBytes((short)newNumStrings, newBytes, 0);            
            }

            // Offsets after the header shift by the header size change.
            int newPos = pos + adjustNumStringsLen;
              
            if (strIdx+1 < numStrings) {
                newPos += shortToBytes((short)newLen, newBytes, newPos);
            }
            
            if (newStrBytes != null) {
                // copy new String
                System.arraycopy(newStrBytes, 0, newBytes, newPos, newLen);
                newPos += newLen;            
            }

            if (strIdx+1 < numStrings) {
                // Entries after the target are copied unchanged; the last entry has nothing after
                // it.
                System.arraycopy(bytes, pos + totalLen, newBytes, newPos,
                    bytes.length - (pos + totalLen) /*src endpoint length*/);    
            }
        
            return newBytes;
        }  
    }

    // get total number of Strings in the array as indicated in byte array encoding
    private static short getNumStrings(byte[] bytes)
    {
        // The flag bit is cleared so only the count remains.
        return
            (short)(bytesToShort(bytes, 0) & ~StringArrayBytes.lastNullBit);
    }

    // get whether the last String of the array is NULL as indicated in byte array encoding
    private static boolean isLastStringNull(byte[] bytes)
    {
        return
            ((bytesToShort(bytes, 0) & StringArrayBytes.lastNullBit) != 0);
    }
    
    /**
     * This method simply compares two byte arrays, taking possible null references.
     * @param lhs The left hand serialized byte array.
     * @param rhs The right hand serialized byte array.
     * @return true if the arrays are equal, else false.
     */
    public static boolean equals(byte[] lhs, byte[] rhs)
    {
        // Two null references are equal; null and non-null are not.
        if (lhs == null) {
            return rhs == null;
        }
        else if (rhs == null) {
            return false;
        }
        else {
            if (lhs.length != rhs.length) {
                return false;
            }
            else {
                for (int i = 0; i < lhs.length; i++) {
                    if (lhs[i] != rhs[i]) {
                        return false;
                    }
                }
            }
        }
        
        return true;
    }
}
