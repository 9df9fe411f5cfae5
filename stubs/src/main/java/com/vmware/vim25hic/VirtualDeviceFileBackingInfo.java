// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class VirtualDeviceFileBackingInfo extends VirtualDeviceBackingInfo {

   protected String fileName;
   protected ManagedObjectReference datastore;

   public String getFileName() {
      return fileName;
   }

   public void setFileName(String value) {
      this.fileName = value;
   }

   public ManagedObjectReference getDatastore() {
      return datastore;
   }

   public void setDatastore(ManagedObjectReference value) {
      this.datastore = value;
   }
}
