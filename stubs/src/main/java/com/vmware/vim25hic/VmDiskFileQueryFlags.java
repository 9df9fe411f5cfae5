// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class VmDiskFileQueryFlags {

   protected Boolean controllerType;

   public Boolean isControllerType() {
      return controllerType;
   }

   public void setControllerType(Boolean value) {
      this.controllerType = value;
   }
}
