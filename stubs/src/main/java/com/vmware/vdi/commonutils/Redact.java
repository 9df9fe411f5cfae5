// Stand-in for the product's common utilities (no registry serves it): written from its callers.
package com.vmware.vdi.commonutils;

/** Shortens identifiers for logs so a log reader cannot reuse them. */
public class Redact {

   public static String renderID(String id) {
      if (id == null) {
         return null;
      }
      return id.length() <= 4 ? "****" : id.substring(0, 4) + "****";
   }
}
