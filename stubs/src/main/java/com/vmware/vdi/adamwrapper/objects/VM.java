// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.objects;

/**
 * Machine states and image kinds.
 */
public class VM {
   public enum VmState {
      UNDEFINED, PRE_PROVISIONED, CLONING, CLONINGERROR, CUSTOMIZING, READY, ERROR, LOGOUT, MAINTENANCE, MAINTENANCE_ADMIN, DELETING
   }
   /** Which image of its pool a machine is built from, with the code stored for it. */
   public enum ImageType {
      UNSET_IMAGE(0), DEFAULT_IMAGE(1), PENDING_IMAGE(2);

      private final int type;

      ImageType(int type) {
         this.type = type;
      }

      public Integer getType() {
         return type;
      }
   }
}
