// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class VmDiskFileInfo extends FileInfo {

   protected String controllerType;

   public String getControllerType() {
      return controllerType;
   }

   public void setControllerType(String value) {
      this.controllerType = value;
   }
}
