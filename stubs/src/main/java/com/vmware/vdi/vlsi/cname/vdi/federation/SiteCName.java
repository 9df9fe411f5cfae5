// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.federation;

import com.vmware.vdi.vlsi.binding.vdi.federation.Site;
import com.vmware.vdi.vlsi.cname.CName;

public class SiteCName {
   public static class SiteBaseCName extends CName<Site.SiteBase> {
      public final CName<String> description;
      public final CName<String> displayName;
      public final CName<String> siteURL;

      public SiteBaseCName() {
         this("");
      }

      public SiteBaseCName(String prefix) {
         super(prefix);
         this.description = new CName<>(child("description"));
         this.displayName = new CName<>(child("displayName"));
         this.siteURL = new CName<>(child("siteURL"));
      }
   }

   public static class SiteInfoCName extends CName<Site.SiteInfo> {
      public final SiteBaseCName base;

      public SiteInfoCName() {
         this("");
      }

      public SiteInfoCName(String prefix) {
         super(prefix);
         this.base = new SiteBaseCName(child("base"));
      }
   }
}
