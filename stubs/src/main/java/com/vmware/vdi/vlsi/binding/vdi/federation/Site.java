// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.federation;

import com.vmware.vdi.vlsi.binding.vdi.entity.PodId;
import com.vmware.vdi.vlsi.binding.vdi.entity.SiteId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface Site extends ManagedObject {
   void create(@name("base") SiteBase base, Future<SiteId> f);

   void delete(@name("siteId") SiteId siteId, Future<Void> f);

   void get(@name("siteId") SiteId siteId, Future<SiteInfo> f);

   void list(Future<SiteInfo[]> f);

   void update(@name("siteId") SiteId siteId, @name("map") MapEntry[] map, Future<Void> f);

   public static class SiteBase extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String description;
      public String displayName;
      public String siteURL;

      public String getDisplayName() {
         return displayName;
      }

      public String getSiteURL() {
         return siteURL;
      }
   }

   public static class SiteInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public SiteBase base;
      public SiteId id;
      public PodId[] pods;
      public String refId;

      public SiteBase getBase() {
         return base;
      }

      public void setBase(SiteBase base) {
         this.base = base;
      }

      public SiteId getId() {
         return id;
      }

      public PodId[] getPods() {
         return pods;
      }
   }
}
