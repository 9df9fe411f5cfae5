/*
 * Holds ServerUtil subclasses for the URLRedirection info and spec types. Neither adds members,
 * and each hands its own class literal to the superclass.
 */
package com.vmware.vdi.vlsi.server.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.infrastructure.URLRedirection;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the URLRedirection data objects onto the directory through their entity definitions.
 */
public class URLRedirectionUtil {
   public static class URLRedirectionInfoUtil extends ServerUtil<URLRedirection.URLRedirectionInfo> {
      public URLRedirectionInfoUtil() {
         super(URLRedirection.URLRedirectionInfo.class);
      }
   }

   public static class URLRedirectionSpecUtil extends ServerUtil<URLRedirection.URLRedirectionSpec> {
      public URLRedirectionSpecUtil() {
         super(URLRedirection.URLRedirectionSpec.class);
      }
   }
}
