// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter;

import com.vmware.vdi.vlsi.binding.vdi.entity.BaseImageSnapshotId;
import com.vmware.vdi.vlsi.binding.vdi.entity.BaseImageVmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.NetworkInterfaceCardId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VmTemplateId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface NetworkInterfaceCard extends ManagedObject {
   void listByBaseImageVm(@name("baseImageVmId") BaseImageVmId baseImageVmId, Future<NetworkInterfaceCardInfo[]> fut);

   void listBySnapshot(@name("baseSnapshotId") BaseImageSnapshotId baseSnapshotId, Future<NetworkInterfaceCardInfo[]> fut);

   void listByTemplate(@name("vmTemplateId") VmTemplateId vmTemplateId, Future<NetworkInterfaceCardInfo[]> fut);

   public static class NetworkInterfaceCardData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String macAddress;
      public String name;
      public String networkType;

      public void setMacAddress(String macAddress) {
         this.macAddress = macAddress;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public void setNetworkType(String networkType) {
         this.networkType = networkType;
      }
   }

   public static class NetworkInterfaceCardInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public NetworkInterfaceCardData data;
      public NetworkInterfaceCardId id;
      public String refId;

      public NetworkInterfaceCardData getData() {
         return data;
      }

      public void setData(NetworkInterfaceCardData data) {
         this.data = data;
      }

      public void setId(NetworkInterfaceCardId id) {
         this.id = id;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }
   }
}
