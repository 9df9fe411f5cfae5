// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.linkedmode;

public class CPAKeyPairRotationManager {

   public static Object getInstance() { return null; }
}
