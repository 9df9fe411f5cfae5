// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.federation;

import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalAccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.federation.GlobalEntitlement;
import com.vmware.vdi.vlsi.cname.CName;

public class GlobalEntitlementCName {
   public static class GlobalEntitlementBaseCName extends CName<GlobalEntitlement.GlobalEntitlementBase> {
      public final CName<String> aliasName;
      public final CName<Boolean> allowMultipleSessionsPerUser;
      public final CName<Boolean> allowUsersToChooseProtocol;
      public final CName<Boolean> allowUsersToResetMachines;
      public final CName<GlobalEntitlementId> backupGE;
      public final CName<String> categoryFolderName;
      public final CName<Boolean> clientRestrictions;
      public final CName<Boolean> cloudManaged;
      public final CName<String[]> connectionServerRestrictions;
      public final CName<Boolean> dedicated;
      public final CName<String> defaultDisplayProtocol;
      public final CName<String> description;
      public final CName<Boolean> displayAssignedMachineName;
      public final CName<Boolean> displayMachineAlias;
      public final CName<String> displayName;
      public final CName<Boolean> enableCollaboration;
      public final CName<Boolean> enablePcoipUltraProtocol;
      public final CName<Boolean> enabled;
      public final CName<Boolean> fromHome;
      public final CName<GlobalAccessGroupId> globalAccessGroupId;
      public final CName<Boolean> multipleSessionAutoClean;
      public final CName<Boolean> requireHomeSite;
      public final CName<String> scope;
      public final CName<String> sessionDistributionPolicy;
      public final CName<String> shortcutLocations;
      public final CName<String[]> supportedDisplayProtocols;

      public GlobalEntitlementBaseCName() {
         this("");
      }

      public GlobalEntitlementBaseCName(String prefix) {
         super(prefix);
         this.aliasName = new CName<>(child("aliasName"));
         this.allowMultipleSessionsPerUser = new CName<>(child("allowMultipleSessionsPerUser"));
         this.allowUsersToChooseProtocol = new CName<>(child("allowUsersToChooseProtocol"));
         this.allowUsersToResetMachines = new CName<>(child("allowUsersToResetMachines"));
         this.backupGE = new CName<>(child("backupGE"));
         this.categoryFolderName = new CName<>(child("categoryFolderName"));
         this.clientRestrictions = new CName<>(child("clientRestrictions"));
         this.cloudManaged = new CName<>(child("cloudManaged"));
         this.connectionServerRestrictions = new CName<>(child("connectionServerRestrictions"));
         this.dedicated = new CName<>(child("dedicated"));
         this.defaultDisplayProtocol = new CName<>(child("defaultDisplayProtocol"));
         this.description = new CName<>(child("description"));
         this.displayAssignedMachineName = new CName<>(child("displayAssignedMachineName"));
         this.displayMachineAlias = new CName<>(child("displayMachineAlias"));
         this.displayName = new CName<>(child("displayName"));
         this.enableCollaboration = new CName<>(child("enableCollaboration"));
         this.enablePcoipUltraProtocol = new CName<>(child("enablePcoipUltraProtocol"));
         this.enabled = new CName<>(child("enabled"));
         this.fromHome = new CName<>(child("fromHome"));
         this.globalAccessGroupId = new CName<>(child("globalAccessGroupId"));
         this.multipleSessionAutoClean = new CName<>(child("multipleSessionAutoClean"));
         this.requireHomeSite = new CName<>(child("requireHomeSite"));
         this.scope = new CName<>(child("scope"));
         this.sessionDistributionPolicy = new CName<>(child("sessionDistributionPolicy"));
         this.shortcutLocations = new CName<>(child("shortcutLocations"));
         this.supportedDisplayProtocols = new CName<>(child("supportedDisplayProtocols"));
      }
   }

   public static class GlobalEntitlementInfoCName extends CName<GlobalEntitlement.GlobalEntitlementInfo> {
      public final GlobalEntitlementBaseCName base;

      public GlobalEntitlementInfoCName() {
         this("");
      }

      public GlobalEntitlementInfoCName(String prefix) {
         super(prefix);
         this.base = new GlobalEntitlementBaseCName(child("base"));
      }
   }

   public static class GlobalEntitlementSummaryViewCName extends CName<GlobalEntitlement.GlobalEntitlementSummaryView> {
      public final GlobalEntitlementBaseCName base;
      public final CName<String> refId;

      public GlobalEntitlementSummaryViewCName() {
         this("");
      }

      public GlobalEntitlementSummaryViewCName(String prefix) {
         super(prefix);
         this.base = new GlobalEntitlementBaseCName(child("base"));
         this.refId = new CName<>(child("refId"));
      }
   }
}
