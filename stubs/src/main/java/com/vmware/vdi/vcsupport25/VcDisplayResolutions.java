// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.vcsupport25;

public class VcDisplayResolutions {

   public static String findMaxResolution(int arg0, double arg1) { return null; }
}
