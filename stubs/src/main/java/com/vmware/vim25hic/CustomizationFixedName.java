// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class CustomizationFixedName extends CustomizationName {

   protected String name;

   public String getName() {
      return name;
   }

   public void setName(String value) {
      this.name = value;
   }
}
