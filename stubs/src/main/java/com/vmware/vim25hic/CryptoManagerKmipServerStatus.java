// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class CryptoManagerKmipServerStatus {

   protected String name;
   protected ManagedEntityStatus status;

   public String getName() {
      return name;
   }

   public void setName(String value) {
      this.name = value;
   }

   public ManagedEntityStatus getStatus() {
      return status;
   }

   public void setStatus(ManagedEntityStatus value) {
      this.status = value;
   }
}
