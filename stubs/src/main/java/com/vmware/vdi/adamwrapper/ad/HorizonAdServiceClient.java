// Stand-in for the domain directory service (sign-in and user lookup host, not rebuilt): written from its callers.
package com.vmware.vdi.adamwrapper.ad;

/**
 * The domain service client. The service is not present, so its feature is off and it finds no
 * domain SID beyond those of the domains already known.
 */
public class HorizonAdServiceClient {
   private static final HorizonAdServiceClient INSTANCE = new HorizonAdServiceClient();

   public static HorizonAdServiceClient getInstance() {
      return INSTANCE;
   }

   public boolean isFeatureEnabled() {
      return false;
   }

   public String getDomainSid(String netBiosName) {
      DomainInfo info = DirectoryQueryManager.Factory.getInstance().getDomainInfoByNetbiosOrDnsName(netBiosName);
      return info == null ? null : info.getDomainSID();
   }
}
