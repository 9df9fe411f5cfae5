// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class ManagedObjectNotFound extends RuntimeFault {

   protected ManagedObjectReference obj;

   public ManagedObjectReference getObj() {
      return obj;
   }

   public void setObj(ManagedObjectReference value) {
      this.obj = value;
   }
}
