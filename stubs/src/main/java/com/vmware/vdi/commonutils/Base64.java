// Stand-in for the product's common utilities (no registry serves it): written from its callers.
package com.vmware.vdi.commonutils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Standard Base64 over the JDK codec. */
public class Base64 {

   public static String encodeToString(byte[] data) {
      return java.util.Base64.getEncoder().encodeToString(data);
   }

   public static byte[] encode(byte[] data) {
      return java.util.Base64.getEncoder().encode(data);
   }

   public static String encode(String text) {
      return encode(text, StandardCharsets.UTF_8.name());
   }

   public static String encode(String text, String charset) {
      return encodeToString(text.getBytes(Charset.forName(charset)));
   }

   public static byte[] decodeFromString(String data) {
      return java.util.Base64.getDecoder().decode(data);
   }

   public static String decode(String data) {
      return decode(data, StandardCharsets.UTF_8.name());
   }

   public static String decode(String data, String charset) {
      return new String(decodeFromString(data), Charset.forName(charset));
   }
}
