// Stand-in for the product's VC support library (no registry serves it): written from its callers.
package com.vmware.vdi.vcsupport25;

import com.vmware.vim25.SelectionSpec;

public class VCUtils {

   /**
    * Compares dotted version numbers part by part as numbers; a missing part counts as 0 and the
    * non-digit tail of a part is ignored ("6.7.0" = "6.7" > "6.5.0b").
    */
   public static int compareVersions(String a, String b) {
      String[] pa = a == null ? new String[0] : a.split("\\.");
      String[] pb = b == null ? new String[0] : b.split("\\.");
      for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
         int c = Integer.compare(number(pa, i), number(pb, i));
         if (c != 0) {
            return c;
         }
      }
      return 0;
   }

   /** The leading number of a VM hardware version such as "vmx-19"; 0 when there is none. */
   public static int getVmVersionInt(String version) {
      if (version == null) {
         return 0;
      }
      String digits = version.replaceAll("^\\D*", "").replaceAll("\\D.*$", "");
      return digits.isEmpty() ? 0 : Integer.parseInt(digits);
   }

   /** A selection spec that refers to the traversal spec of the given name. */
   public static SelectionSpec newSelectionSpec(String name) {
      SelectionSpec spec = new SelectionSpec();
      spec.setName(name);
      return spec;
   }

   private static int number(String[] parts, int i) {
      if (i >= parts.length) {
         return 0;
      }
      String digits = parts[i].replaceAll("\\D.*$", "");
      return digits.isEmpty() ? 0 : Integer.parseInt(digits);
   }
}
