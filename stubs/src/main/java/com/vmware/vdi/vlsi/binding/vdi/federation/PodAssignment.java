// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.federation;

import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PodAssignmentId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PodId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface PodAssignment extends ManagedObject {
   void delete(@name("userHomeSiteId") PodAssignmentId userHomeSiteId, Future<Void> f);

   void deletePodAssignments(@name("entityIds") PodAssignmentId[] entityIds, Future<Void> f);

   void get(@name("entityId") PodAssignmentId entityId, Future<PodAssignmentInfo> f);

   void getInfos(@name("entityIds") PodAssignmentId[] entityIds, Future<PodAssignmentInfo[]> f);

   public static class PodAssignmentData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public GlobalEntitlementId globalEntitlement;
      public PodId pod;
      public String user;
   }

   public static class PodAssignmentInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public PodAssignmentData data;
      public PodAssignmentId id;
      public String refId;

      public void setId(PodAssignmentId id) {
         this.id = id;
      }
   }
}
