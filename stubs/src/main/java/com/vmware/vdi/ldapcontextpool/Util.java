// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.ldapcontextpool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 * Helpers for directory names, attribute values and settings maps.
 */
public final class Util {
   private Util() {
   }

   /** A DN in the form used for comparison: lower case, no blanks around "," and "=". */
   public static String normaliseDN(String dn) {
      return dn == null ? null : dn.trim().replaceAll("\\s*([,=])\\s*", "$1").toLowerCase();
   }

   public static boolean getBooleanNVP(Map<String, String> nvps, String name, boolean defaultValue) {
      String v = nvps == null ? null : nvps.get(name);
      return v == null ? defaultValue : Boolean.parseBoolean(v.trim()) || "1".equals(v.trim());
   }

   /** The first value of an attribute; null (or, when required, an error) when it has none. */
   public static String processStringAttr(Attributes attributes, Object log, String name, boolean required) {
      List<String> values = processMultiStringAttr(attributes, log, name, required);
      return values.isEmpty() ? null : values.get(0);
   }

   public static List<String> processMultiStringAttr(Attributes attributes, Object log, String name, boolean required) {
      List<String> values = new ArrayList<String>();
      Attribute a = attributes == null ? null : attributes.get(name);
      try {
         if (a != null) {
            NamingEnumeration<?> e = a.getAll();
            while (e.hasMore()) {
               values.add(String.valueOf(e.next()));
            }
         }
      } catch (NamingException e) {
         throw new IllegalStateException("Cannot read attribute " + name, e);
      }
      if (required && values.isEmpty()) {
         throw new IllegalStateException("Attribute " + name + " has no value");
      }
      return values;
   }
}
