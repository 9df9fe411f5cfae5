// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.federation;

import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationIconId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalAccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PodId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface GlobalApplicationEntitlement extends ManagedObject {
   void addApplicationsToGAE(@name("id") GlobalApplicationEntitlementId id, @name("applications") ApplicationId[] applications, Future<Void> f);

   void create(@name("baseData") GlobalApplicationEntitlementBase baseData, Future<GlobalApplicationEntitlementId> f);

   void delete(@name("geId") GlobalApplicationEntitlementId geId, Future<Void> f);

   void get(@name("geId") GlobalApplicationEntitlementId geId, Future<GlobalApplicationEntitlementInfo> f);

   void listCompatibleBackupGAEs(@name("id") GlobalApplicationEntitlementId id, Future<GlobalApplicationEntitlementInfo[]> f);

   void update(@name("geId") GlobalApplicationEntitlementId geId, @name("map") MapEntry[] map, Future<Void> f);

   public static class ExecutionData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String executablePath;
      public String publisher;
      public String version;
   }

   public static class GlobalApplicationEntitlementBase extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String aliasName;
      public Boolean allowUsersToChooseMachine;
      public Boolean allowUsersToChooseProtocol;
      public Boolean appLaunchLimitEnabled;
      public GlobalApplicationEntitlementId backupGAE;
      public String categoryFolderName;
      public Boolean clientRestrictions;
      public String[] connectionServerRestrictions;
      public String defaultDisplayProtocol;
      public String description;
      public String displayName;
      public Boolean enableHTMLAccess;
      public Boolean enablePreLaunch;
      public Boolean enabled;
      public Boolean fromHome;
      public GlobalAccessGroupId globalAccessGroupId;
      public String multiSessionMode;
      public Boolean multipleSessionAutoClean;
      public Boolean requireHomeSite;
      public String scope;
      public String[] shortcutLocations;
      public String[] supportedDisplayProtocols;

      public Boolean getAllowUsersToChooseMachine() {
         return allowUsersToChooseMachine;
      }

      public Boolean isAllowUsersToChooseProtocol() {
         return allowUsersToChooseProtocol;
      }

      public Boolean getAppLaunchLimitEnabled() {
         return appLaunchLimitEnabled;
      }

      public String[] getConnectionServerRestrictions() {
         return connectionServerRestrictions;
      }

      public String getDefaultDisplayProtocol() {
         return defaultDisplayProtocol;
      }

      public String getDisplayName() {
         return displayName;
      }

      public Boolean isEnableHTMLAccess() {
         return enableHTMLAccess;
      }

      public String getMultiSessionMode() {
         return multiSessionMode;
      }

      public String getScope() {
         return scope;
      }

      public String[] getSupportedDisplayProtocols() {
         return supportedDisplayProtocols;
      }

      public void setSupportedDisplayProtocols(String[] supportedDisplayProtocols) {
         this.supportedDisplayProtocols = supportedDisplayProtocols;
      }
   }

   public static class GlobalApplicationEntitlementData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public int localApplicationCount;
      public PodId[] memberPods;
      public int remoteApplicationCount;
      public int userCount;
      public int userGroupCount;
      public Integer userGroupSiteOverrideCount;
   }

   public static class GlobalApplicationEntitlementInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public GlobalApplicationEntitlementBase base;
      public GlobalApplicationEntitlementData data;
      public ExecutionData executionData;
      public ApplicationIconId[] icons;
      public GlobalApplicationEntitlementId id;
      public GlobalApplicationEntitlementId primaryGAE;
      public String refId;

      public GlobalApplicationEntitlementBase getBase() {
         return base;
      }

      public void setBase(GlobalApplicationEntitlementBase base) {
         this.base = base;
      }

      public void setData(GlobalApplicationEntitlementData data) {
         this.data = data;
      }

      public void setId(GlobalApplicationEntitlementId id) {
         this.id = id;
      }

      public void setPrimaryGAE(GlobalApplicationEntitlementId primaryGAE) {
         this.primaryGAE = primaryGAE;
      }
   }
}
