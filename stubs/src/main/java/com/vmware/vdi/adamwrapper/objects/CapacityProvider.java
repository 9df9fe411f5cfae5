// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.objects;

/**
 * A cloud capacity provider entry.
 */
public class CapacityProvider {
   private final String cn;
   private final String providerType;
   private final String region;
   private final String objectGUID;

   public CapacityProvider(String cn, String providerType, String region, String objectGUID) {
      this.cn = cn;
      this.providerType = providerType;
      this.region = region;
      this.objectGUID = objectGUID;
   }

   public String getCn() {
      return cn;
   }

   public String getProviderType() {
      return providerType;
   }

   public String getRegion() {
      return region;
   }

   public String getObjectGUID() {
      return objectGUID;
   }
}
