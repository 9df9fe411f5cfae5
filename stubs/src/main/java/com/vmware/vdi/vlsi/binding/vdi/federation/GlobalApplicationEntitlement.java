// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.federation;

import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalAccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PodId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface GlobalApplicationEntitlement extends ManagedObject {
   void addApplicationsToGAE(GlobalApplicationEntitlementId id, ApplicationId[] applications, Future<Void> f);

   void create(GlobalApplicationEntitlementBase baseData, Future<GlobalApplicationEntitlementId> f);

   void delete(GlobalApplicationEntitlementId geId, Future<Void> f);

   void get(GlobalApplicationEntitlementId geId, Future<GlobalApplicationEntitlementInfo> f);

   void listCompatibleBackupGAEs(GlobalApplicationEntitlementId id, Future<GlobalApplicationEntitlementInfo[]> f);

   void update(GlobalApplicationEntitlementId geId, MapEntry[] map, Future<Void> f);

   public static class ExecutionData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String executablePath;
      public String publisher;
      public String version;

      public String getExecutablePath() {
         return executablePath;
      }

      public void setExecutablePath(String executablePath) {
         this.executablePath = executablePath;
      }

      public String getPublisher() {
         return publisher;
      }

      public void setPublisher(String publisher) {
         this.publisher = publisher;
      }

      public String getVersion() {
         return version;
      }

      public void setVersion(String version) {
         this.version = version;
      }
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
      public String shortcutLocations;
      public String[] supportedDisplayProtocols;

      public String getAliasName() {
         return aliasName;
      }

      public void setAliasName(String aliasName) {
         this.aliasName = aliasName;
      }

      public Boolean getAllowUsersToChooseMachine() {
         return allowUsersToChooseMachine;
      }

      public void setAllowUsersToChooseMachine(Boolean allowUsersToChooseMachine) {
         this.allowUsersToChooseMachine = allowUsersToChooseMachine;
      }

      public Boolean isAllowUsersToChooseProtocol() {
         return allowUsersToChooseProtocol;
      }

      public void setAllowUsersToChooseProtocol(Boolean allowUsersToChooseProtocol) {
         this.allowUsersToChooseProtocol = allowUsersToChooseProtocol;
      }

      public Boolean getAppLaunchLimitEnabled() {
         return appLaunchLimitEnabled;
      }

      public void setAppLaunchLimitEnabled(Boolean appLaunchLimitEnabled) {
         this.appLaunchLimitEnabled = appLaunchLimitEnabled;
      }

      public GlobalApplicationEntitlementId getBackupGAE() {
         return backupGAE;
      }

      public void setBackupGAE(GlobalApplicationEntitlementId backupGAE) {
         this.backupGAE = backupGAE;
      }

      public String getCategoryFolderName() {
         return categoryFolderName;
      }

      public void setCategoryFolderName(String categoryFolderName) {
         this.categoryFolderName = categoryFolderName;
      }

      public Boolean getClientRestrictions() {
         return clientRestrictions;
      }

      public void setClientRestrictions(Boolean clientRestrictions) {
         this.clientRestrictions = clientRestrictions;
      }

      public String[] getConnectionServerRestrictions() {
         return connectionServerRestrictions;
      }

      public void setConnectionServerRestrictions(String[] connectionServerRestrictions) {
         this.connectionServerRestrictions = connectionServerRestrictions;
      }

      public String getDefaultDisplayProtocol() {
         return defaultDisplayProtocol;
      }

      public void setDefaultDisplayProtocol(String defaultDisplayProtocol) {
         this.defaultDisplayProtocol = defaultDisplayProtocol;
      }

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

      public Boolean isEnableHTMLAccess() {
         return enableHTMLAccess;
      }

      public void setEnableHTMLAccess(Boolean enableHTMLAccess) {
         this.enableHTMLAccess = enableHTMLAccess;
      }

      public Boolean getEnablePreLaunch() {
         return enablePreLaunch;
      }

      public void setEnablePreLaunch(Boolean enablePreLaunch) {
         this.enablePreLaunch = enablePreLaunch;
      }

      public Boolean getEnabled() {
         return enabled;
      }

      public void setEnabled(Boolean enabled) {
         this.enabled = enabled;
      }

      public Boolean getFromHome() {
         return fromHome;
      }

      public void setFromHome(Boolean fromHome) {
         this.fromHome = fromHome;
      }

      public GlobalAccessGroupId getGlobalAccessGroupId() {
         return globalAccessGroupId;
      }

      public void setGlobalAccessGroupId(GlobalAccessGroupId globalAccessGroupId) {
         this.globalAccessGroupId = globalAccessGroupId;
      }

      public String getMultiSessionMode() {
         return multiSessionMode;
      }

      public void setMultiSessionMode(String multiSessionMode) {
         this.multiSessionMode = multiSessionMode;
      }

      public Boolean getMultipleSessionAutoClean() {
         return multipleSessionAutoClean;
      }

      public void setMultipleSessionAutoClean(Boolean multipleSessionAutoClean) {
         this.multipleSessionAutoClean = multipleSessionAutoClean;
      }

      public Boolean getRequireHomeSite() {
         return requireHomeSite;
      }

      public void setRequireHomeSite(Boolean requireHomeSite) {
         this.requireHomeSite = requireHomeSite;
      }

      public String getScope() {
         return scope;
      }

      public void setScope(String scope) {
         this.scope = scope;
      }

      public String getShortcutLocations() {
         return shortcutLocations;
      }

      public void setShortcutLocations(String shortcutLocations) {
         this.shortcutLocations = shortcutLocations;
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

      public int getLocalApplicationCount() {
         return localApplicationCount;
      }

      public void setLocalApplicationCount(int localApplicationCount) {
         this.localApplicationCount = localApplicationCount;
      }

      public PodId[] getMemberPods() {
         return memberPods;
      }

      public void setMemberPods(PodId[] memberPods) {
         this.memberPods = memberPods;
      }

      public int getRemoteApplicationCount() {
         return remoteApplicationCount;
      }

      public void setRemoteApplicationCount(int remoteApplicationCount) {
         this.remoteApplicationCount = remoteApplicationCount;
      }

      public int getUserCount() {
         return userCount;
      }

      public void setUserCount(int userCount) {
         this.userCount = userCount;
      }

      public int getUserGroupCount() {
         return userGroupCount;
      }

      public void setUserGroupCount(int userGroupCount) {
         this.userGroupCount = userGroupCount;
      }

      public Integer getUserGroupSiteOverrideCount() {
         return userGroupSiteOverrideCount;
      }

      public void setUserGroupSiteOverrideCount(Integer userGroupSiteOverrideCount) {
         this.userGroupSiteOverrideCount = userGroupSiteOverrideCount;
      }
   }

   public static class GlobalApplicationEntitlementInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public GlobalApplicationEntitlementBase base;
      public GlobalApplicationEntitlementData data;
      public ExecutionData executionData;
      public String icons;
      public GlobalApplicationEntitlementId id;
      public GlobalApplicationEntitlementId primaryGAE;
      public String refId;

      public GlobalApplicationEntitlementBase getBase() {
         return base;
      }

      public void setBase(GlobalApplicationEntitlementBase base) {
         this.base = base;
      }

      public GlobalApplicationEntitlementData getData() {
         return data;
      }

      public void setData(GlobalApplicationEntitlementData data) {
         this.data = data;
      }

      public ExecutionData getExecutionData() {
         return executionData;
      }

      public void setExecutionData(ExecutionData executionData) {
         this.executionData = executionData;
      }

      public String getIcons() {
         return icons;
      }

      public void setIcons(String icons) {
         this.icons = icons;
      }

      public GlobalApplicationEntitlementId getId() {
         return id;
      }

      public void setId(GlobalApplicationEntitlementId id) {
         this.id = id;
      }

      public GlobalApplicationEntitlementId getPrimaryGAE() {
         return primaryGAE;
      }

      public void setPrimaryGAE(GlobalApplicationEntitlementId primaryGAE) {
         this.primaryGAE = primaryGAE;
      }

      public String getRefId() {
         return refId;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }
   }
}
