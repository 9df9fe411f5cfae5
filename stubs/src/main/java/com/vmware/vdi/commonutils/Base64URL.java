// Stand-in for the product's common utilities (no registry serves it): written from its callers.
package com.vmware.vdi.commonutils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** URL-safe Base64 of UTF-8 text, without padding. */
public class Base64URL {

   public static String encode(String text) {
      return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
   }

   public static String decode(String data) {
      return new String(Base64.getUrlDecoder().decode(data), StandardCharsets.UTF_8);
   }
}
