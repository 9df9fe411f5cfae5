// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class CustomizationPassword {

   protected String value;
   protected boolean plainText;

   public String getValue() {
      return value;
   }

   public void setValue(String value) {
      this.value = value;
   }

   public boolean isPlainText() {
      return plainText;
   }

   public void setPlainText(boolean value) {
      this.plainText = value;
   }
}
