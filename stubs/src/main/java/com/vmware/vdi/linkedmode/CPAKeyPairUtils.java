// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.linkedmode;

public class CPAKeyPairUtils {

   public static void publishToGlobalLdap(boolean arg0) { }
   public static void stopPublishToGlobalLdapThread() { }
}
