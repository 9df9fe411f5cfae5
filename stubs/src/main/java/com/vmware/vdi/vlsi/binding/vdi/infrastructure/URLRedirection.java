// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.URLRedirectionId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface URLRedirection extends ManagedObject {
   void create(@name("urlRedirectionSpec") URLRedirectionSpec urlRedirectionSpec, Future<URLRedirectionId> f);

   void delete(@name("urlRedirectionid") URLRedirectionId urlRedirectionid, Future<Void> f);

   void get(@name("urlRedirectionid") URLRedirectionId urlRedirectionid, Future<URLRedirectionInfo> f);

   void list(Future<URLRedirectionInfo[]> f);

   void update(@name("urlRedirectionid") URLRedirectionId urlRedirectionid, @name("updateMap") MapEntry[] updateMap,
         Future<Void> f);

   public static class GlobalURLSchemeAndHandler extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public GlobalApplicationEntitlementId gaeSchemeHandler;
      public GlobalEntitlementId geSchemeHandler;
      public String type;
      public String urlScheme;
   }

   public static class URLRedirectionData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String description;
      public String displayName;
      public Boolean enabled;
      public GlobalURLSchemeAndHandler[] globalURLSchemeAndHandlers;
      public String scope;
      public String[] urlAgentPatterns;
      public String[] urlClientPatterns;
      public URLSchemeAndHandler[] urlSchemeAndHandlers;

      public String getDisplayName() {
         return displayName;
      }
   }

   public static class URLRedirectionInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public URLRedirectionId id;
      public URLRedirectionData urlRedirectionData;

      public void setId(URLRedirectionId id) {
         this.id = id;
      }
   }

   public static class URLRedirectionSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public URLRedirectionData urlRedirectionData;
   }

   public static class URLSchemeAndHandler extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public DesktopId desktopSchemeHandler;
      public String type;
      public String urlScheme;
      public ApplicationId urlSchemeHandler;
   }
}
