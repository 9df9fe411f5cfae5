// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.users;

import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PodId;
import com.vmware.vdi.vlsi.binding.vdi.entity.SessionId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.fault.ViewServerFault;
import com.vmware.vdi.vlsi.binding.vdi.query.QueryResults;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface GlobalSessionQueryService extends ManagedObject {
   void getCount(UserOrGroupId user, PodId pod, PodId brokeringPod, GlobalEntitlementId globalEntitlement, Future<PodSessionCounter[]> f);

   void getCountWithSpec(CountSpec countSpec, Future<PodSessionCounter[]> f);

   void queryByBrokeringPod(PodId brokeringPod, GlobalEntitlementId globalEntitlement, String sortBy, Boolean sortDescending, Integer maxPageSize, Future<QueryResults> f);

   void queryByDesktop(DesktopId desktop, GlobalEntitlementId globalEntitlement, String sortBy, Boolean sortDescending, Integer maxPageSize, Future<QueryResults> f);

   void queryByPod(PodId podId, GlobalEntitlementId globalEntitlement, String sortBy, Boolean sortDescending, Integer maxPageSize, Future<QueryResults> f);

   void queryByUser(UserOrGroupId user, GlobalEntitlementId globalEntitlement, String sortBy, Boolean sortDescending, Integer maxPageSize, Future<QueryResults> f);

   void queryWithSpec(QuerySpec querySpec, Future<QueryResults> f);

   public static class CountSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public PodId brokeringPod;
      public String clientName;
      public DesktopId desktop;
      public GlobalApplicationEntitlementId globalApplicationEntitlement;
      public GlobalEntitlementId globalEntitlement;
      public PodId pod;
      public UserOrGroupId user;

      public PodId getBrokeringPod() {
         return brokeringPod;
      }

      public void setBrokeringPod(PodId brokeringPod) {
         this.brokeringPod = brokeringPod;
      }

      public String getClientName() {
         return clientName;
      }

      public void setClientName(String clientName) {
         this.clientName = clientName;
      }

      public DesktopId getDesktop() {
         return desktop;
      }

      public void setDesktop(DesktopId desktop) {
         this.desktop = desktop;
      }

      public GlobalApplicationEntitlementId getGlobalApplicationEntitlement() {
         return globalApplicationEntitlement;
      }

      public void setGlobalApplicationEntitlement(GlobalApplicationEntitlementId globalApplicationEntitlement) {
         this.globalApplicationEntitlement = globalApplicationEntitlement;
      }

      public GlobalEntitlementId getGlobalEntitlement() {
         return globalEntitlement;
      }

      public void setGlobalEntitlement(GlobalEntitlementId globalEntitlement) {
         this.globalEntitlement = globalEntitlement;
      }

      public PodId getPod() {
         return pod;
      }

      public void setPod(PodId pod) {
         this.pod = pod;
      }

      public UserOrGroupId getUser() {
         return user;
      }

      public void setUser(UserOrGroupId user) {
         this.user = user;
      }
   }

   public static class PodSessionCounter extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer count;
      public ViewServerFault fault;
      public PodId id;
      public Boolean success;

      public Integer getCount() {
         return count;
      }

      public void setCount(Integer count) {
         this.count = count;
      }

      public ViewServerFault getFault() {
         return fault;
      }

      public void setFault(ViewServerFault fault) {
         this.fault = fault;
      }

      public PodId getId() {
         return id;
      }

      public void setId(PodId id) {
         this.id = id;
      }

      public Boolean getSuccess() {
         return success;
      }

      public void setSuccess(Boolean success) {
         this.success = success;
      }
   }

   public static class QuerySpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public PodId brokeringPod;
      public String clientName;
      public DesktopId desktop;
      public GlobalApplicationEntitlementId globalApplicationEntitlement;
      public GlobalEntitlementId globalEntitlement;
      public Integer maxPageSize;
      public PodId pod;
      public SessionId session;
      public String sortBy;
      public Boolean sortDescending;
      public UserOrGroupId user;

      public PodId getBrokeringPod() {
         return brokeringPod;
      }

      public void setBrokeringPod(PodId brokeringPod) {
         this.brokeringPod = brokeringPod;
      }

      public String getClientName() {
         return clientName;
      }

      public void setClientName(String clientName) {
         this.clientName = clientName;
      }

      public DesktopId getDesktop() {
         return desktop;
      }

      public void setDesktop(DesktopId desktop) {
         this.desktop = desktop;
      }

      public GlobalApplicationEntitlementId getGlobalApplicationEntitlement() {
         return globalApplicationEntitlement;
      }

      public void setGlobalApplicationEntitlement(GlobalApplicationEntitlementId globalApplicationEntitlement) {
         this.globalApplicationEntitlement = globalApplicationEntitlement;
      }

      public GlobalEntitlementId getGlobalEntitlement() {
         return globalEntitlement;
      }

      public void setGlobalEntitlement(GlobalEntitlementId globalEntitlement) {
         this.globalEntitlement = globalEntitlement;
      }

      public Integer getMaxPageSize() {
         return maxPageSize;
      }

      public void setMaxPageSize(Integer maxPageSize) {
         this.maxPageSize = maxPageSize;
      }

      public PodId getPod() {
         return pod;
      }

      public void setPod(PodId pod) {
         this.pod = pod;
      }

      public SessionId getSession() {
         return session;
      }

      public void setSession(SessionId session) {
         this.session = session;
      }

      public String getSortBy() {
         return sortBy;
      }

      public void setSortBy(String sortBy) {
         this.sortBy = sortBy;
      }

      public Boolean getSortDescending() {
         return sortDescending;
      }

      public void setSortDescending(Boolean sortDescending) {
         this.sortDescending = sortDescending;
      }

      public UserOrGroupId getUser() {
         return user;
      }

      public void setUser(UserOrGroupId user) {
         this.user = user;
      }
   }
}
