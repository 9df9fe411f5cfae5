/*
 * Holds ServerUtil subclasses for the Site base and info types. They are separate classes, so an
 * instance made for one type cannot handle the other.
 */
package com.vmware.vdi.vlsi.server.vdi.federation;

import com.vmware.vdi.vlsi.binding.vdi.federation.Site;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the Site data objects onto the directory through their entity definitions.
 */
public class SiteUtil {
   public static class SiteBaseUtil extends ServerUtil<Site.SiteBase> {
      public SiteBaseUtil() {
         super(Site.SiteBase.class);
      }
   }

   public static class SiteInfoUtil extends ServerUtil<Site.SiteInfo> {
      public SiteInfoUtil() {
         super(Site.SiteInfo.class);
      }
   }
}
