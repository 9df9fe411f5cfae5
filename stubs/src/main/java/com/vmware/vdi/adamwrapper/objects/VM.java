// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.objects;

public class VM {
   public enum VmState {
      UNDEFINED, PRE_PROVISIONED, CLONING, CLONINGERROR, CUSTOMIZING, READY, ERROR, LOGOUT, MAINTENANCE, MAINTENANCE_ADMIN, DELETING
   }
   public enum ImageType {
      UNSET_IMAGE, DEFAULT_IMAGE, PENDING_IMAGE
   }
}
