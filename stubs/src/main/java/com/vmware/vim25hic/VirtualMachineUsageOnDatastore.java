// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class VirtualMachineUsageOnDatastore {

   protected ManagedObjectReference datastore;
   protected long committed;

   public ManagedObjectReference getDatastore() {
      return datastore;
   }

   public void setDatastore(ManagedObjectReference value) {
      this.datastore = value;
   }

   public long getCommitted() {
      return committed;
   }

   public void setCommitted(long value) {
      this.committed = value;
   }
}
