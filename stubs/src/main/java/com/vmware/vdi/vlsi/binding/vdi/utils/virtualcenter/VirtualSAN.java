// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter;

import com.vmware.vdi.vlsi.binding.vdi.entity.HostOrClusterId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface VirtualSAN extends ManagedObject {
   void getVsanDatastoreCostForFullClone(@name("id") VirtualCenterId id, @name("isPersistent") boolean isPersistent, Future<VsanDatastoreCost> f);

   void getVsanDatastoreCostForInstantClone(@name("id") VirtualCenterId id, @name("isPersistent") boolean isPersistent, Future<VsanDatastoreCost> f);

   void getVsanDatastoreCostForLinkedClone(@name("id") VirtualCenterId id, @name("isPersistent") boolean isPersistent, Future<VsanDatastoreCost> f);

   void isSupportedByHostOrCluster(@name("id") HostOrClusterId id, Future<String> f);

   void isSupportedByVirtualCenter(@name("id") VirtualCenterId id, Future<String> f);

   public static class VsanDatastoreCost extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer fullCloneFactor;
      public Integer osFactor;
      public Integer replicaFactor;
      public Integer userDataFactor;

      public VsanDatastoreCost() {
      }

      public VsanDatastoreCost(Integer osFactor, Integer replicaFactor, Integer userDataFactor, Integer fullCloneFactor) {
         this.osFactor = osFactor;
         this.replicaFactor = replicaFactor;
         this.userDataFactor = userDataFactor;
         this.fullCloneFactor = fullCloneFactor;
      }

      public Integer getFullCloneFactor() {
         return fullCloneFactor;
      }

      public Integer getOsFactor() {
         return osFactor;
      }

      public Integer getReplicaFactor() {
         return replicaFactor;
      }

      public Integer getUserDataFactor() {
         return userDataFactor;
      }
   }
}
