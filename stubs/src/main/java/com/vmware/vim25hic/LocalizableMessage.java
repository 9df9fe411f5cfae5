// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class LocalizableMessage {

   protected String key;
   protected String message;

   public String getKey() {
      return key;
   }

   public void setKey(String value) {
      this.key = value;
   }

   public String getMessage() {
      return message;
   }

   public void setMessage(String value) {
      this.message = value;
   }
}
