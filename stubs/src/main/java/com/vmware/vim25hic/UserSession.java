// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class UserSession {

   protected String key;

   public String getKey() {
      return key;
   }

   public void setKey(String value) {
      this.key = value;
   }
}
