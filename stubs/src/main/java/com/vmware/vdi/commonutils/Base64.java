// Stand-in for the product's common utilities (no registry serves it): written from its callers.
package com.vmware.vdi.commonutils;

import java.io.UnsupportedEncodingException;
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
      return encodeToString(text.getBytes(StandardCharsets.UTF_8));
   }

   public static String encode(String text, String charset) throws UnsupportedEncodingException {
      return encodeToString(text.getBytes(charset));
   }

   public static byte[] decodeFromString(String data) {
      return java.util.Base64.getDecoder().decode(data);
   }

   public static String decode(String data) {
      return new String(decodeFromString(data), StandardCharsets.UTF_8);
   }

   public static String decode(String data, String charset) throws UnsupportedEncodingException {
      return new String(decodeFromString(data), charset);
   }
}
