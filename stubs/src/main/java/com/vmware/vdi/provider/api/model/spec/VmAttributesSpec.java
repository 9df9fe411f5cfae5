// Stand-in for the provider API type (no registry serves it): written from its callers.
package com.vmware.vdi.provider.api.model.spec;

public class VmAttributesSpec {
   private boolean vTpmEnabled;

   public boolean isVTpmEnabled() {
      return vTpmEnabled;
   }

   public void setVTpmEnabled(boolean vTpmEnabled) {
      this.vTpmEnabled = vTpmEnabled;
   }
}
