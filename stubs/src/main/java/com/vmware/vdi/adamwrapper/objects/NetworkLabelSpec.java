// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.objects;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A network label given to a NIC of provisioned machines, with its use limit.
 */
public class NetworkLabelSpec {
   private final String labelName;
   private final String nicName;
   private final boolean enabled;
   private final int maxVM;
   private String networkType;
   private String hostOrClusterId;

   public NetworkLabelSpec(String labelName, String nicName, boolean enabled, int maxVM) {
      this.labelName = labelName;
      this.nicName = nicName;
      this.enabled = enabled;
      this.maxVM = maxVM;
   }

   public NetworkLabelSpec(String stored) {
      Map<String, String> m = SpecString.parse(stored);
      labelName = m.get("label");
      nicName = m.get("nic");
      enabled = Boolean.parseBoolean(m.get("enabled"));
      maxVM = m.get("maxVM") == null ? 0 : Integer.parseInt(m.get("maxVM"));
      networkType = m.get("networkType");
      hostOrClusterId = m.get("hostOrCluster");
   }

   public String getLabelName() {
      return labelName;
   }

   /** The label name as compared and stored in lists (lower case). */
   public String getADAMNormalizedLabelName() {
      return labelName == null ? null : labelName.toLowerCase();
   }

   public String getNicName() {
      return nicName;
   }

   public boolean isEnabled() {
      return enabled;
   }

   public int getMaxVM() {
      return maxVM;
   }

   public String getNetworkType() {
      return networkType;
   }

   public String getHostOrClusterId() {
      return hostOrClusterId;
   }

   public String getADAMStringRepresentation() {
      Map<String, Object> m = new LinkedHashMap<String, Object>();
      m.put("label", labelName);
      m.put("nic", nicName);
      m.put("enabled", enabled);
      m.put("maxVM", maxVM);
      m.put("networkType", networkType);
      m.put("hostOrCluster", hostOrClusterId);
      return SpecString.format(m);
   }
}
