// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.federation;

import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalAccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.federation.GlobalApplicationEntitlement;
import com.vmware.vdi.vlsi.cname.CName;

public class GlobalApplicationEntitlementCName {
   public static class ExecutionDataCName extends CName<GlobalApplicationEntitlement.ExecutionData> {
      public final CName<String> executablePath;
      public final CName<String> publisher;
      public final CName<String> version;

      public ExecutionDataCName() {
         this("");
      }

      public ExecutionDataCName(String prefix) {
         super(prefix);
         this.executablePath = new CName<>(child("executablePath"));
         this.publisher = new CName<>(child("publisher"));
         this.version = new CName<>(child("version"));
      }
   }

   public static class GlobalApplicationEntitlementBaseCName extends CName<GlobalApplicationEntitlement.GlobalApplicationEntitlementBase> {
      public final CName<String> aliasName;
      public final CName<Boolean> allowUsersToChooseMachine;
      public final CName<Boolean> allowUsersToChooseProtocol;
      public final CName<Boolean> appLaunchLimitEnabled;
      public final CName<GlobalApplicationEntitlementId> backupGAE;
      public final CName<String> categoryFolderName;
      public final CName<Boolean> clientRestrictions;
      public final CName<String[]> connectionServerRestrictions;
      public final CName<String> defaultDisplayProtocol;
      public final CName<String> description;
      public final CName<String> displayName;
      public final CName<Boolean> enablePreLaunch;
      public final CName<Boolean> enabled;
      public final CName<Boolean> fromHome;
      public final CName<GlobalAccessGroupId> globalAccessGroupId;
      public final CName<String> multiSessionMode;
      public final CName<Boolean> multipleSessionAutoClean;
      public final CName<Boolean> requireHomeSite;
      public final CName<String> scope;
      public final CName<String> shortcutLocations;
      public final CName<String[]> supportedDisplayProtocols;

      public GlobalApplicationEntitlementBaseCName() {
         this("");
      }

      public GlobalApplicationEntitlementBaseCName(String prefix) {
         super(prefix);
         this.aliasName = new CName<>(child("aliasName"));
         this.allowUsersToChooseMachine = new CName<>(child("allowUsersToChooseMachine"));
         this.allowUsersToChooseProtocol = new CName<>(child("allowUsersToChooseProtocol"));
         this.appLaunchLimitEnabled = new CName<>(child("appLaunchLimitEnabled"));
         this.backupGAE = new CName<>(child("backupGAE"));
         this.categoryFolderName = new CName<>(child("categoryFolderName"));
         this.clientRestrictions = new CName<>(child("clientRestrictions"));
         this.connectionServerRestrictions = new CName<>(child("connectionServerRestrictions"));
         this.defaultDisplayProtocol = new CName<>(child("defaultDisplayProtocol"));
         this.description = new CName<>(child("description"));
         this.displayName = new CName<>(child("displayName"));
         this.enablePreLaunch = new CName<>(child("enablePreLaunch"));
         this.enabled = new CName<>(child("enabled"));
         this.fromHome = new CName<>(child("fromHome"));
         this.globalAccessGroupId = new CName<>(child("globalAccessGroupId"));
         this.multiSessionMode = new CName<>(child("multiSessionMode"));
         this.multipleSessionAutoClean = new CName<>(child("multipleSessionAutoClean"));
         this.requireHomeSite = new CName<>(child("requireHomeSite"));
         this.scope = new CName<>(child("scope"));
         this.shortcutLocations = new CName<>(child("shortcutLocations"));
         this.supportedDisplayProtocols = new CName<>(child("supportedDisplayProtocols"));
      }
   }

   public static class GlobalApplicationEntitlementInfoCName extends CName<GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo> {
      public final GlobalApplicationEntitlementBaseCName base;
      public final ExecutionDataCName executionData;
      public final CName<String> icons;
      public final CName<String> refId;

      public GlobalApplicationEntitlementInfoCName() {
         this("");
      }

      public GlobalApplicationEntitlementInfoCName(String prefix) {
         super(prefix);
         this.base = new GlobalApplicationEntitlementBaseCName(child("base"));
         this.executionData = new ExecutionDataCName(child("executionData"));
         this.icons = new CName<>(child("icons"));
         this.refId = new CName<>(child("refId"));
      }
   }
}
