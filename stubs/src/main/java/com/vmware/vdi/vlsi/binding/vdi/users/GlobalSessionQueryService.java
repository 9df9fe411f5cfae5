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
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface GlobalSessionQueryService extends ManagedObject {
   void getCount(@name("user") UserOrGroupId user, @name("pod") PodId pod, @name("brokeringPod") PodId brokeringPod, @name("globalEntitlement") GlobalEntitlementId globalEntitlement, Future<PodSessionCounter[]> f);

   void getCountWithSpec(@name("countSpec") CountSpec countSpec, Future<PodSessionCounter[]> f);

   void queryByBrokeringPod(@name("brokeringPod") PodId brokeringPod, @name("globalEntitlement") GlobalEntitlementId globalEntitlement, @name("sortBy") String sortBy, @name("sortDescending") Boolean sortDescending, @name("maxPageSize") Integer maxPageSize, Future<QueryResults> f);

   void queryByDesktop(@name("desktop") DesktopId desktop, @name("globalEntitlement") GlobalEntitlementId globalEntitlement, @name("sortBy") String sortBy, @name("sortDescending") Boolean sortDescending, @name("maxPageSize") Integer maxPageSize, Future<QueryResults> f);

   void queryByPod(@name("podId") PodId podId, @name("globalEntitlement") GlobalEntitlementId globalEntitlement, @name("sortBy") String sortBy, @name("sortDescending") Boolean sortDescending, @name("maxPageSize") Integer maxPageSize, Future<QueryResults> f);

   void queryByUser(@name("user") UserOrGroupId user, @name("globalEntitlement") GlobalEntitlementId globalEntitlement, @name("sortBy") String sortBy, @name("sortDescending") Boolean sortDescending, @name("maxPageSize") Integer maxPageSize, Future<QueryResults> f);

   void queryWithSpec(@name("querySpec") QuerySpec querySpec, Future<QueryResults> f);

   public static class CountSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public PodId brokeringPod;
      public String clientName;
      public DesktopId desktop;
      public GlobalApplicationEntitlementId globalApplicationEntitlement;
      public GlobalEntitlementId globalEntitlement;
      public PodId pod;
      public UserOrGroupId user;
   }

   public static class PodSessionCounter extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer count;
      public ViewServerFault fault;
      public PodId id;
      public Boolean success;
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
   }
}
