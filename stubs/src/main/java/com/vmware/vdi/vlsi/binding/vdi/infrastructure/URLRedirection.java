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
import com.vmware.vim.vmomi.core.Future;

public interface URLRedirection extends ManagedObject {
   void create(URLRedirectionSpec urlRedirectionSpec, Future<URLRedirectionId> f);

   void delete(URLRedirectionId urlRedirectionid, Future<Void> f);

   void get(URLRedirectionId urlRedirectionid, Future<URLRedirectionInfo> f);

   void list(Future<URLRedirectionInfo[]> f);

   void update(URLRedirectionId urlRedirectionid, MapEntry[] updateMap, Future<Void> f);

   public static class GlobalURLSchemeAndHandler extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public GlobalApplicationEntitlementId gaeSchemeHandler;
      public GlobalEntitlementId geSchemeHandler;
      public String type;
      public String urlScheme;

      public GlobalApplicationEntitlementId getGaeSchemeHandler() {
         return gaeSchemeHandler;
      }

      public void setGaeSchemeHandler(GlobalApplicationEntitlementId gaeSchemeHandler) {
         this.gaeSchemeHandler = gaeSchemeHandler;
      }

      public GlobalEntitlementId getGeSchemeHandler() {
         return geSchemeHandler;
      }

      public void setGeSchemeHandler(GlobalEntitlementId geSchemeHandler) {
         this.geSchemeHandler = geSchemeHandler;
      }

      public String getType() {
         return type;
      }

      public void setType(String type) {
         this.type = type;
      }

      public String getUrlScheme() {
         return urlScheme;
      }

      public void setUrlScheme(String urlScheme) {
         this.urlScheme = urlScheme;
      }
   }

   public static class URLRedirectionData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String description;
      public String displayName;
      public Boolean enabled;
      public GlobalURLSchemeAndHandler[] globalURLSchemeAndHandlers;
      public String scope;
      public String urlAgentPatterns;
      public String urlClientPatterns;
      public URLSchemeAndHandler[] urlSchemeAndHandlers;

      public String getDescription() {
         return description;
      }

      public void setDescription(String description) {
         this.description = description;
      }

      public String getDisplayName() {
         return displayName;
      }

      public void setDisplayName(String displayName) {
         this.displayName = displayName;
      }

      public Boolean getEnabled() {
         return enabled;
      }

      public void setEnabled(Boolean enabled) {
         this.enabled = enabled;
      }

      public GlobalURLSchemeAndHandler[] getGlobalURLSchemeAndHandlers() {
         return globalURLSchemeAndHandlers;
      }

      public void setGlobalURLSchemeAndHandlers(GlobalURLSchemeAndHandler[] globalURLSchemeAndHandlers) {
         this.globalURLSchemeAndHandlers = globalURLSchemeAndHandlers;
      }

      public String getScope() {
         return scope;
      }

      public void setScope(String scope) {
         this.scope = scope;
      }

      public String getUrlAgentPatterns() {
         return urlAgentPatterns;
      }

      public void setUrlAgentPatterns(String urlAgentPatterns) {
         this.urlAgentPatterns = urlAgentPatterns;
      }

      public String getUrlClientPatterns() {
         return urlClientPatterns;
      }

      public void setUrlClientPatterns(String urlClientPatterns) {
         this.urlClientPatterns = urlClientPatterns;
      }

      public URLSchemeAndHandler[] getUrlSchemeAndHandlers() {
         return urlSchemeAndHandlers;
      }

      public void setUrlSchemeAndHandlers(URLSchemeAndHandler[] urlSchemeAndHandlers) {
         this.urlSchemeAndHandlers = urlSchemeAndHandlers;
      }
   }

   public static class URLRedirectionInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public URLRedirectionId id;
      public URLRedirectionData urlRedirectionData;

      public URLRedirectionId getId() {
         return id;
      }

      public void setId(URLRedirectionId id) {
         this.id = id;
      }

      public URLRedirectionData getUrlRedirectionData() {
         return urlRedirectionData;
      }

      public void setUrlRedirectionData(URLRedirectionData urlRedirectionData) {
         this.urlRedirectionData = urlRedirectionData;
      }
   }

   public static class URLRedirectionSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public URLRedirectionData urlRedirectionData;

      public URLRedirectionData getUrlRedirectionData() {
         return urlRedirectionData;
      }

      public void setUrlRedirectionData(URLRedirectionData urlRedirectionData) {
         this.urlRedirectionData = urlRedirectionData;
      }
   }

   public static class URLSchemeAndHandler extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public DesktopId desktopSchemeHandler;
      public String type;
      public String urlScheme;
      public ApplicationId urlSchemeHandler;

      public DesktopId getDesktopSchemeHandler() {
         return desktopSchemeHandler;
      }

      public void setDesktopSchemeHandler(DesktopId desktopSchemeHandler) {
         this.desktopSchemeHandler = desktopSchemeHandler;
      }

      public String getType() {
         return type;
      }

      public void setType(String type) {
         this.type = type;
      }

      public String getUrlScheme() {
         return urlScheme;
      }

      public void setUrlScheme(String urlScheme) {
         this.urlScheme = urlScheme;
      }

      public ApplicationId getUrlSchemeHandler() {
         return urlSchemeHandler;
      }

      public void setUrlSchemeHandler(ApplicationId urlSchemeHandler) {
         this.urlSchemeHandler = urlSchemeHandler;
      }
   }
}
