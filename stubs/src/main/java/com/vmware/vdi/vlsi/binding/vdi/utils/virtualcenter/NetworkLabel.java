// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter;

import com.vmware.vdi.vlsi.binding.vdi.entity.HostOrClusterId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface NetworkLabel extends ManagedObject {
   void listByHostOrCluster(HostOrClusterId clusterId, Future<NetworkLabelInfo[]> fut);

   void listByNetworkLabelSpec(NetworkLabelSpec spec, Future<NetworkLabelInfo[]> fut);

   public static class NetworkLabelData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public int availablePorts;
      public NetworkLabelIncompatibleReasons incompatibleReasons;
      public Object labelType;
      public Object maxNumOfPort;
      public Object name;
      public String switchType;

      public int getAvailablePorts() {
         return availablePorts;
      }

      public void setAvailablePorts(int availablePorts) {
         this.availablePorts = availablePorts;
      }

      public NetworkLabelIncompatibleReasons getIncompatibleReasons() {
         return incompatibleReasons;
      }

      public void setIncompatibleReasons(NetworkLabelIncompatibleReasons incompatibleReasons) {
         this.incompatibleReasons = incompatibleReasons;
      }

      public Object getLabelType() {
         return labelType;
      }

      public void setLabelType(Object labelType) {
         this.labelType = labelType;
      }

      public Object getMaxNumOfPort() {
         return maxNumOfPort;
      }

      public void setMaxNumOfPort(Object maxNumOfPort) {
         this.maxNumOfPort = maxNumOfPort;
      }

      public Object getName() {
         return name;
      }

      public void setName(Object name) {
         this.name = name;
      }

      public String getSwitchType() {
         return switchType;
      }

      public void setSwitchType(String switchType) {
         this.switchType = switchType;
      }
   }

   public static class NetworkLabelIncompatibleReasons extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public boolean dvsUplinkPort;
      public boolean notConfiguredOnAllHosts;
      public boolean vmcNetworks;

      public boolean getDvsUplinkPort() {
         return dvsUplinkPort;
      }

      public void setDvsUplinkPort(boolean dvsUplinkPort) {
         this.dvsUplinkPort = dvsUplinkPort;
      }

      public boolean getNotConfiguredOnAllHosts() {
         return notConfiguredOnAllHosts;
      }

      public void setNotConfiguredOnAllHosts(boolean notConfiguredOnAllHosts) {
         this.notConfiguredOnAllHosts = notConfiguredOnAllHosts;
      }

      public boolean getVmcNetworks() {
         return vmcNetworks;
      }

      public void setVmcNetworks(boolean vmcNetworks) {
         this.vmcNetworks = vmcNetworks;
      }
   }

   public static class NetworkLabelInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public NetworkLabelData data;

      public NetworkLabelData getData() {
         return data;
      }

      public void setData(NetworkLabelData data) {
         this.data = data;
      }
   }

   public static class NetworkLabelSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public HostOrClusterId hostOrClusterId;
      public String networkType;

      public HostOrClusterId getHostOrClusterId() {
         return hostOrClusterId;
      }

      public void setHostOrClusterId(HostOrClusterId hostOrClusterId) {
         this.hostOrClusterId = hostOrClusterId;
      }

      public String getNetworkType() {
         return networkType;
      }

      public void setNetworkType(String networkType) {
         this.networkType = networkType;
      }
   }
}
