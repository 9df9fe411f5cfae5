// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.federation;

import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalAccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PodId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface GlobalEntitlement extends ManagedObject {
   void addDesktopsToGE(@name("id") GlobalEntitlementId id, @name("desktops") DesktopId[] desktops, Future<Void> f);

   void create(@name("baseData") GlobalEntitlementBase baseData, Future<GlobalEntitlementId> f);

   void delete(@name("geId") GlobalEntitlementId geId, Future<Void> f);

   void get(@name("geId") GlobalEntitlementId geId, Future<GlobalEntitlementInfo> f);

   void getSummaryView(@name("geId") GlobalEntitlementId geId, Future<GlobalEntitlementSummaryView> f);

   void getSummaryViews(@name("geIds") GlobalEntitlementId[] geIds, Future<GlobalEntitlementSummaryView[]> f);

   void listCompatibleBackupGEs(@name("id") GlobalEntitlementId id, Future<GlobalEntitlementInfo[]> f);

   void removeDesktopsFromGE(@name("id") GlobalEntitlementId id, @name("desktops") DesktopId[] desktops, Future<Void> f);

   void update(@name("geId") GlobalEntitlementId geId, @name("map") MapEntry[] map, Future<Void> f);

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
      public String[] shortcutLocations;
      public String[] supportedDisplayProtocols;

      public Boolean getAllowMultipleSessionsPerUser() {
         return allowMultipleSessionsPerUser;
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

      public Boolean getAllowUsersToResetMachines() {
         return allowUsersToResetMachines;
      }

      public Boolean getCloudManaged() {
         return cloudManaged;
      }

      public String[] getConnectionServerRestrictions() {
         return connectionServerRestrictions;
      }

      public Boolean isDedicated() {
         return dedicated;
      }

      public String getDefaultDisplayProtocol() {
         return defaultDisplayProtocol;
      }

      public Boolean getDisplayAssignedMachineName() {
         return displayAssignedMachineName;
      }

      public String getDisplayName() {
         return displayName;
      }

      public Boolean getEnableCollaboration() {
         return enableCollaboration;
      }

      public Boolean getEnableHTMLAccess() {
         return enableHTMLAccess;
      }

      public Boolean getEnablePcoipUltraProtocol() {
         return enablePcoipUltraProtocol;
      }

      public void setEnablePcoipUltraProtocol(Boolean enablePcoipUltraProtocol) {
         this.enablePcoipUltraProtocol = enablePcoipUltraProtocol;
      }

      public Boolean isFromHome() {
         return fromHome;
      }

      public Boolean isMultipleSessionAutoClean() {
         return multipleSessionAutoClean;
      }

      public Boolean isRequireHomeSite() {
         return requireHomeSite;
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

   public static class GlobalEntitlementData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public int localDesktopCount;
      public PodId[] memberPods;
      public int remoteDesktopCount;
      public int userCount;
      public int userGroupCount;
      public Integer userGroupSiteOverrideCount;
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

      public void setData(GlobalEntitlementData data) {
         this.data = data;
      }

      public GlobalEntitlementId getId() {
         return id;
      }

      public void setId(GlobalEntitlementId id) {
         this.id = id;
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

      public void setId(GlobalEntitlementId id) {
         this.id = id;
      }
   }
}
