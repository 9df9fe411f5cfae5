// Stand-in for the VC storage-policy support library's exception (no registry serves it): written from its callers.
package com.vmware.vdi.vlsivc.vsansupport;

public class PBMException extends Exception {
   private static final long serialVersionUID = 1L;
}
