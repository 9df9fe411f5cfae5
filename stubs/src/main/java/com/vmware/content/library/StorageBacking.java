// Stand-in for the vapi content library type (no registry serves it): written from its callers.
package com.vmware.content.library;

public class StorageBacking {
   public enum Type {
      /**
       * The vapi type also has OTHER.
       */
      DATASTORE
   }

   private String datastoreId;
   private Type type;

   public void setDatastoreId(String datastoreId) {
      this.datastoreId = datastoreId;
   }

   public void setType(Type type) {
      this.type = type;
   }
}
