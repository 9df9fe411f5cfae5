// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.federation;

import com.vmware.vdi.vlsi.binding.vdi.entity.PodAssignmentId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface PodAssignment extends ManagedObject {
   void delete(PodAssignmentId userHomeSiteId, Future<Void> f);

   void deletePodAssignments(PodAssignmentId[] entityIds, Future<Void> f);

   void get(PodAssignmentId entityId, Future<PodAssignmentInfo> f);

   void getInfos(PodAssignmentId[] entityIds, Future<PodAssignmentInfo[]> f);

   public static class PodAssignmentData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String globalEntitlement;
      public String pod;
      public String user;

      public String getGlobalEntitlement() {
         return globalEntitlement;
      }

      public void setGlobalEntitlement(String globalEntitlement) {
         this.globalEntitlement = globalEntitlement;
      }

      public String getPod() {
         return pod;
      }

      public void setPod(String pod) {
         this.pod = pod;
      }

      public String getUser() {
         return user;
      }

      public void setUser(String user) {
         this.user = user;
      }
   }

   public static class PodAssignmentInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public PodAssignmentData data;
      public PodAssignmentId id;
      public String refId;

      public PodAssignmentData getData() {
         return data;
      }

      public void setData(PodAssignmentData data) {
         this.data = data;
      }

      public PodAssignmentId getId() {
         return id;
      }

      public void setId(PodAssignmentId id) {
         this.id = id;
      }

      public String getRefId() {
         return refId;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }
   }
}
