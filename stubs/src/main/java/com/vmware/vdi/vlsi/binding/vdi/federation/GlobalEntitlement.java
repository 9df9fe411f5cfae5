// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.federation;

import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalAccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PodId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface GlobalEntitlement extends ManagedObject {
   void addDesktopsToGE(GlobalEntitlementId id, DesktopId[] desktops, Future<Void> f);

   void create(GlobalEntitlementBase baseData, Future<GlobalEntitlementId> f);

   void delete(GlobalEntitlementId geId, Future<Void> f);

   void get(GlobalEntitlementId geId, Future<GlobalEntitlementInfo> f);

   void getSummaryView(GlobalEntitlementId geId, Future<GlobalEntitlementSummaryView> f);

   void getSummaryViews(GlobalEntitlementId[] geIds, Future<GlobalEntitlementSummaryView[]> f);

   void listCompatibleBackupGEs(GlobalEntitlementId id, Future<GlobalEntitlementInfo[]> f);

   void removeDesktopsFromGE(GlobalEntitlementId id, DesktopId[] desktops, Future<Void> f);

   void update(GlobalEntitlementId geId, MapEntry[] map, Future<Void> f);

   public static class GlobalEntitlementBase extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String aliasName;
      public Boolean allowMultipleSessionsPerUser;
      public Boolean allowUsersToChooseMachine;
      public Boolean allowUsersToChooseProtocol;
      public Boolean allowUsersToResetMachines;
      public GlobalEntitlementId backupGE;
      public String categoryFolderName;
      public Boolean clientRestrictions;
      public Boolean cloudManaged;
      public String[] connectionServerRestrictions;
      public Boolean dedicated;
      public String defaultDisplayProtocol;
      public String description;
      public Boolean displayAssignedMachineName;
      public Boolean displayMachineAlias;
      public String displayName;
      public Boolean enableCollaboration;
      public Boolean enableHTMLAccess;
      public Boolean enablePcoipUltraProtocol;
      public Boolean enabled;
      public Boolean fromHome;
      public GlobalAccessGroupId globalAccessGroupId;
      public Boolean multipleSessionAutoClean;
      public Boolean requireHomeSite;
      public String scope;
      public String sessionDistributionPolicy;
      public String shortcutLocations;
      public String[] supportedDisplayProtocols;

      public String getAliasName() {
         return aliasName;
      }

      public void setAliasName(String aliasName) {
         this.aliasName = aliasName;
      }

      public Boolean getAllowMultipleSessionsPerUser() {
         return allowMultipleSessionsPerUser;
      }

      public void setAllowMultipleSessionsPerUser(Boolean allowMultipleSessionsPerUser) {
         this.allowMultipleSessionsPerUser = allowMultipleSessionsPerUser;
      }

      public Boolean getAllowUsersToChooseMachine() {
         return allowUsersToChooseMachine;
      }

      public void setAllowUsersToChooseMachine(Boolean allowUsersToChooseMachine) {
         this.allowUsersToChooseMachine = allowUsersToChooseMachine;
      }

      public Boolean getAllowUsersToChooseProtocol() {
         return allowUsersToChooseProtocol;
      }

      public void setAllowUsersToChooseProtocol(Boolean allowUsersToChooseProtocol) {
         this.allowUsersToChooseProtocol = allowUsersToChooseProtocol;
      }

      public Boolean getAllowUsersToResetMachines() {
         return allowUsersToResetMachines;
      }

      public void setAllowUsersToResetMachines(Boolean allowUsersToResetMachines) {
         this.allowUsersToResetMachines = allowUsersToResetMachines;
      }

      public GlobalEntitlementId getBackupGE() {
         return backupGE;
      }

      public void setBackupGE(GlobalEntitlementId backupGE) {
         this.backupGE = backupGE;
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

      public Boolean getCloudManaged() {
         return cloudManaged;
      }

      public void setCloudManaged(Boolean cloudManaged) {
         this.cloudManaged = cloudManaged;
      }

      public String[] getConnectionServerRestrictions() {
         return connectionServerRestrictions;
      }

      public void setConnectionServerRestrictions(String[] connectionServerRestrictions) {
         this.connectionServerRestrictions = connectionServerRestrictions;
      }

      public Boolean isDedicated() {
         return dedicated;
      }

      public void setDedicated(Boolean dedicated) {
         this.dedicated = dedicated;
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

      public Boolean getDisplayAssignedMachineName() {
         return displayAssignedMachineName;
      }

      public void setDisplayAssignedMachineName(Boolean displayAssignedMachineName) {
         this.displayAssignedMachineName = displayAssignedMachineName;
      }

      public Boolean getDisplayMachineAlias() {
         return displayMachineAlias;
      }

      public void setDisplayMachineAlias(Boolean displayMachineAlias) {
         this.displayMachineAlias = displayMachineAlias;
      }

      public String getDisplayName() {
         return displayName;
      }

      public void setDisplayName(String displayName) {
         this.displayName = displayName;
      }

      public Boolean getEnableCollaboration() {
         return enableCollaboration;
      }

      public void setEnableCollaboration(Boolean enableCollaboration) {
         this.enableCollaboration = enableCollaboration;
      }

      public Boolean getEnableHTMLAccess() {
         return enableHTMLAccess;
      }

      public void setEnableHTMLAccess(Boolean enableHTMLAccess) {
         this.enableHTMLAccess = enableHTMLAccess;
      }

      public Boolean getEnablePcoipUltraProtocol() {
         return enablePcoipUltraProtocol;
      }

      public void setEnablePcoipUltraProtocol(Boolean enablePcoipUltraProtocol) {
         this.enablePcoipUltraProtocol = enablePcoipUltraProtocol;
      }

      public Boolean getEnabled() {
         return enabled;
      }

      public void setEnabled(Boolean enabled) {
         this.enabled = enabled;
      }

      public Boolean isFromHome() {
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

      public Boolean isMultipleSessionAutoClean() {
         return multipleSessionAutoClean;
      }

      public void setMultipleSessionAutoClean(Boolean multipleSessionAutoClean) {
         this.multipleSessionAutoClean = multipleSessionAutoClean;
      }

      public Boolean isRequireHomeSite() {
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

      public String getSessionDistributionPolicy() {
         return sessionDistributionPolicy;
      }

      public void setSessionDistributionPolicy(String sessionDistributionPolicy) {
         this.sessionDistributionPolicy = sessionDistributionPolicy;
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

   public static class GlobalEntitlementData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public int localDesktopCount;
      public PodId[] memberPods;
      public int remoteDesktopCount;
      public int userCount;
      public int userGroupCount;
      public Integer userGroupSiteOverrideCount;

      public int getLocalDesktopCount() {
         return localDesktopCount;
      }

      public void setLocalDesktopCount(int localDesktopCount) {
         this.localDesktopCount = localDesktopCount;
      }

      public PodId[] getMemberPods() {
         return memberPods;
      }

      public void setMemberPods(PodId[] memberPods) {
         this.memberPods = memberPods;
      }

      public int getRemoteDesktopCount() {
         return remoteDesktopCount;
      }

      public void setRemoteDesktopCount(int remoteDesktopCount) {
         this.remoteDesktopCount = remoteDesktopCount;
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

   public static class GlobalEntitlementInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public GlobalEntitlementBase base;
      public GlobalEntitlementData data;
      public GlobalEntitlementId id;
      public GlobalEntitlementId primaryGE;

      public GlobalEntitlementBase getBase() {
         return base;
      }

      public void setBase(GlobalEntitlementBase base) {
         this.base = base;
      }

      public GlobalEntitlementData getData() {
         return data;
      }

      public void setData(GlobalEntitlementData data) {
         this.data = data;
      }

      public GlobalEntitlementId getId() {
         return id;
      }

      public void setId(GlobalEntitlementId id) {
         this.id = id;
      }

      public GlobalEntitlementId getPrimaryGE() {
         return primaryGE;
      }

      public void setPrimaryGE(GlobalEntitlementId primaryGE) {
         this.primaryGE = primaryGE;
      }
   }

   public static class GlobalEntitlementSummaryView extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public GlobalEntitlementBase base;
      public GlobalEntitlementId id;
      public String refId;

      public GlobalEntitlementBase getBase() {
         return base;
      }

      public void setBase(GlobalEntitlementBase base) {
         this.base = base;
      }

      public GlobalEntitlementId getId() {
         return id;
      }

      public void setId(GlobalEntitlementId id) {
         this.id = id;
      }

      public String getRefId() {
         return refId;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }
   }
}
