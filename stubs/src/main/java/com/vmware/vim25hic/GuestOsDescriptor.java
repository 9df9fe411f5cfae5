// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class GuestOsDescriptor {

   protected String id;

   public String getId() {
      return id;
   }

   public void setId(String value) {
      this.id = value;
   }
}
