// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.infrastructure.URLRedirection;
import com.vmware.vdi.vlsi.cname.CName;

public class URLRedirectionCName {
   public static class GlobalURLSchemeAndHandlerCName extends CName<URLRedirection.GlobalURLSchemeAndHandler> {
      public GlobalURLSchemeAndHandlerCName() {
         this("");
      }

      public GlobalURLSchemeAndHandlerCName(String prefix) {
         super(prefix);
      }
   }

   public static class URLRedirectionDataCName extends CName<URLRedirection.URLRedirectionData> {
      public final CName<String> description;
      public final CName<String> displayName;
      public final CName<Boolean> enabled;
      public final GlobalURLSchemeAndHandlerCName globalURLSchemeAndHandlers;
      public final CName<String> scope;
      public final CName<String> urlAgentPatterns;
      public final CName<String> urlClientPatterns;
      public final URLSchemeAndHandlerCName urlSchemeAndHandlers;

      public URLRedirectionDataCName() {
         this("");
      }

      public URLRedirectionDataCName(String prefix) {
         super(prefix);
         this.description = new CName<>(child("description"));
         this.displayName = new CName<>(child("displayName"));
         this.enabled = new CName<>(child("enabled"));
         this.globalURLSchemeAndHandlers = new GlobalURLSchemeAndHandlerCName(child("globalURLSchemeAndHandlers"));
         this.scope = new CName<>(child("scope"));
         this.urlAgentPatterns = new CName<>(child("urlAgentPatterns"));
         this.urlClientPatterns = new CName<>(child("urlClientPatterns"));
         this.urlSchemeAndHandlers = new URLSchemeAndHandlerCName(child("urlSchemeAndHandlers"));
      }
   }

   public static class URLRedirectionInfoCName extends CName<URLRedirection.URLRedirectionInfo> {
      public final URLRedirectionDataCName urlRedirectionData;

      public URLRedirectionInfoCName() {
         this("");
      }

      public URLRedirectionInfoCName(String prefix) {
         super(prefix);
         this.urlRedirectionData = new URLRedirectionDataCName(child("urlRedirectionData"));
      }
   }

   public static class URLSchemeAndHandlerCName extends CName<URLRedirection.URLSchemeAndHandler> {
      public URLSchemeAndHandlerCName() {
         this("");
      }

      public URLSchemeAndHandlerCName(String prefix) {
         super(prefix);
      }
   }
}
