// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class CustomFieldDef {

   protected int key;
   protected String name;

   public int getKey() {
      return key;
   }

   public void setKey(int value) {
      this.key = value;
   }

   public String getName() {
      return name;
   }

   public void setName(String value) {
      this.name = value;
   }
}
