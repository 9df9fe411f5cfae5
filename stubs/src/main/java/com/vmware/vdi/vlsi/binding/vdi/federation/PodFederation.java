// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.federation;

import com.vmware.vdi.vlsi.binding.vdi.entity.ConnectionServerId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PodId;
import com.vmware.vdi.vlsi.binding.vdi.entity.SiteId;
import com.vmware.vdi.vlsi.binding.vdi.task.Task;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.binding.vdi.util.SecureString;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface PodFederation extends ManagedObject {
   void eject(@name("podId") PodId podId, Future<Void> f);

   void get(Future<PodFederationInfo> f);

   void initialize(Future<Task.TaskInfo> f);

   void join(@name("remotePodAddress") String remotePodAddress, @name("userName") String userName, @name("password") SecureString password, Future<Task.TaskInfo> f);

   void rotateKeypair(@name("retainLatestKeyPair") int retainLatestKeyPair, Future<Void> f);

   void uninitialize(Future<Task.TaskInfo> f);

   void unjoin(Future<Task.TaskInfo> f);

   void update(@name("changes") MapEntry[] changes, Future<Void> f);

   public static class LocalConnectionServerStatus extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String errorMessage;
      public String errorMessageId;
      public MapEntry[] errorMessageValues;
      public ConnectionServerId id;
      public String name;
      public Integer pendingPercentage;
      public String status;

      public void setErrorMessage(String errorMessage) {
         this.errorMessage = errorMessage;
      }

      public void setErrorMessageId(String errorMessageId) {
         this.errorMessageId = errorMessageId;
      }

      public void setErrorMessageValues(MapEntry[] errorMessageValues) {
         this.errorMessageValues = errorMessageValues;
      }

      public ConnectionServerId getId() {
         return id;
      }

      public void setId(ConnectionServerId id) {
         this.id = id;
      }

      public void setName(String name) {
         this.name = name;
      }

      public void setPendingPercentage(Integer pendingPercentage) {
         this.pendingPercentage = pendingPercentage;
      }

      public String getStatus() {
         return status;
      }

      public void setStatus(String status) {
         this.status = status;
      }
   }

   public static class LocalPodStatus extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public LocalConnectionServerStatus[] localConnectionServerStatuses;
      public String status;

      public void setLocalConnectionServerStatuses(LocalConnectionServerStatus[] localConnectionServerStatuses) {
         this.localConnectionServerStatuses = localConnectionServerStatuses;
      }

      public void setStatus(String status) {
         this.status = status;
      }
   }

   public static class PodFederationData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String displayName;
      public String guid;
      public SiteId[] sites;

      public void setDisplayName(String displayName) {
         this.displayName = displayName;
      }

      public void setGuid(String guid) {
         this.guid = guid;
      }

      public void setSites(SiteId[] sites) {
         this.sites = sites;
      }
   }

   public static class PodFederationInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public PodFederationData data;
      public LocalPodStatus localPodStatus;

      public void setData(PodFederationData data) {
         this.data = data;
      }

      public void setLocalPodStatus(LocalPodStatus localPodStatus) {
         this.localPodStatus = localPodStatus;
      }
   }
}
