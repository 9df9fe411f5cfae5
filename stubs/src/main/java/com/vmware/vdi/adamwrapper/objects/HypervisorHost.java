// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.objects;

/**
 * A host of a VC server with its own host cache size.
 */
public class HypervisorHost {
   private final String id;
   private final String vcDN;
   private final String hostPath;
   private final int cbrcRequiredCacheSize;

   public HypervisorHost(String id, String vcDN, String hostPath, int cbrcRequiredCacheSize) {
      this.id = id;
      this.vcDN = vcDN;
      this.hostPath = hostPath;
      this.cbrcRequiredCacheSize = cbrcRequiredCacheSize;
   }

   public String getId() {
      return id;
   }

   public String getVcDN() {
      return vcDN;
   }

   public String getHostPath() {
      return hostPath;
   }

   public int getCBRCRequiredCacheSize() {
      return cbrcRequiredCacheSize;
   }
}
