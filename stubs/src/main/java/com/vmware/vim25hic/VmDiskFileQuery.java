// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class VmDiskFileQuery extends FileQuery {

   protected VmDiskFileQueryFlags details;

   public VmDiskFileQueryFlags getDetails() {
      return details;
   }

   public void setDetails(VmDiskFileQueryFlags value) {
      this.details = value;
   }
}
