/*
 * Converts a byte array to an uppercase hexadecimal string with two characters per byte.
 */
package com.vmware.daas.cloneprep.common.util;

public class ByteUtil {

   public static String byteArrayToHexString(byte[] bytes) {
      char[] symbols = "0123456789ABCDEF".toCharArray();
      char[] hexValue = new char[bytes.length * 2];

      for (int i = 0; i < bytes.length; i++) {
         // Masking with 0xff stops sign extension, so byte -1 becomes 255 and renders as "FF".
         int current = bytes[i] & 0xff;
         hexValue[i * 2 + 1] = symbols[current & 0xf];
         // The high nibble goes first, so 0x0A renders as "0A".
         hexValue[i * 2] = symbols[current >> 4];
      }

      return String.valueOf(hexValue);
   }
}
