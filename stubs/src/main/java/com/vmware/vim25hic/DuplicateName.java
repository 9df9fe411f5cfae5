// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

/**
 * This stub keeps only object, while the vim API fault also carries the duplicated name.
 */
public class DuplicateName extends MethodFault {

   protected ManagedObjectReference object;

   public ManagedObjectReference getObject() {
      return object;
   }

   public void setObject(ManagedObjectReference value) {
      this.object = value;
   }
}
