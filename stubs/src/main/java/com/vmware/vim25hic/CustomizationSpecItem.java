// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class CustomizationSpecItem {

   protected CustomizationSpecInfo info;
   protected CustomizationSpec spec;

   public CustomizationSpecInfo getInfo() {
      return info;
   }

   public void setInfo(CustomizationSpecInfo value) {
      this.info = value;
   }

   public CustomizationSpec getSpec() {
      return spec;
   }

   public void setSpec(CustomizationSpec value) {
      this.spec = value;
   }
}
