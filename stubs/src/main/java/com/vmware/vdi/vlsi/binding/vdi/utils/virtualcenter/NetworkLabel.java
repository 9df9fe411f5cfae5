// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter;

import com.vmware.vdi.vlsi.binding.vdi.entity.HostOrClusterId;
import com.vmware.vdi.vlsi.binding.vdi.entity.NetworkLabelId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface NetworkLabel extends ManagedObject {
   void listByHostOrCluster(@name("clusterId") HostOrClusterId clusterId, Future<NetworkLabelInfo[]> fut);

   void listByNetworkLabelSpec(@name("spec") NetworkLabelSpec spec, Future<NetworkLabelInfo[]> fut);

   public static class NetworkLabelData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer availablePorts;
      public NetworkLabelIncompatibleReasons incompatibleReasons;
      public String labelType;
      public Integer maxNumOfPort;
      public String name;
      public String switchType;

      public void setAvailablePorts(Integer availablePorts) {
         this.availablePorts = availablePorts;
      }

      public NetworkLabelIncompatibleReasons getIncompatibleReasons() {
         return incompatibleReasons;
      }

      public void setIncompatibleReasons(NetworkLabelIncompatibleReasons incompatibleReasons) {
         this.incompatibleReasons = incompatibleReasons;
      }

      public void setLabelType(String labelType) {
         this.labelType = labelType;
      }

      public void setMaxNumOfPort(Integer maxNumOfPort) {
         this.maxNumOfPort = maxNumOfPort;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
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

      public Boolean dvsUplinkPort;
      public Boolean notConfiguredOnAllHosts;
      public Boolean vmcNetworks;
   }

   public static class NetworkLabelInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public NetworkLabelData data;
      public NetworkLabelId id;
      public String refId;

      public NetworkLabelData getData() {
         return data;
      }

      public void setData(NetworkLabelData data) {
         this.data = data;
      }

      public void setId(NetworkLabelId id) {
         this.id = id;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }
   }

   public static class NetworkLabelSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public HostOrClusterId hostOrClusterId;
      public String networkType;

      public HostOrClusterId getHostOrClusterId() {
         return hostOrClusterId;
      }

      public String getNetworkType() {
         return networkType;
      }
   }
}
