/*
 * Encodes and decodes byte arrays with the JDK's basic Base64 coder; decode throws
 * IllegalArgumentException on malformed input.
 */
package com.vmware.daas.cloneprep.common.util;

/**
 * Base64 of bytes to bytes, as the obfuscation and checksum code uses it.
 */
public final class Base64 {

   private Base64() {
   }

   public static byte[] encode(final byte[] data) {
      return java.util.Base64.getEncoder().encode(data);
   }

   public static byte[] decode(final byte[] data) {
      return java.util.Base64.getDecoder().decode(data);
   }
}
