/*
 * Removes the characters XML 1.0 forbids, so any text can be embedded in XML.
 */
package com.vmware.daas.cloneprep.common.util;

public final class XmlUtils {

   private XmlUtils() {
   }

   /**
    * Drops the characters that XML 1.0 does not allow, so the text can travel in a fault.
    */
   public static String excludeInvalidXMLChars(final String text) {
      if (text == null) {
         return null;
      }
      StringBuilder sb = new StringBuilder(text.length());
      // The loop runs over code points, so a surrogate pair is kept as one character, while a lone
      // surrogate falls outside every range and is dropped.
      text.codePoints().forEach(c -> {
         if (c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF)
               || (c >= 0xE000 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0x10FFFF)) {
            sb.appendCodePoint(c);
         }
      });
      return sb.toString();
   }
}
