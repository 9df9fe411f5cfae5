// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.vcsupport25;

public class VCUtils {

   public static int compareVersions(String arg0, String arg1) { return 0; }
}
