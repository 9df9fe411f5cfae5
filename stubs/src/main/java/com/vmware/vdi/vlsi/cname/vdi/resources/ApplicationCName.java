// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.resources;

import com.vmware.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.FarmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.resources.Application;
import com.vmware.vdi.vlsi.cname.CName;

public class ApplicationCName {
   public static class ApplicationDataCName extends CName<Application.ApplicationData> {
      public final CName<Boolean> allowUsersToChooseMachine;
      public final CName<Integer> antiAffinityCount;
      public final CName<String> antiAffinityPatterns;
      public final CName<Boolean> appLaunchLimitEnabled;
      public final CName<String> categoryFolderName;
      public final CName<Boolean> clientRestrictions;
      public final CName<Boolean> cloudBrokered;
      public final CName<String> connectionServerRestrictions;
      public final CName<String> description;
      public final CName<String> displayName;
      public final CName<Boolean> enableAntiAffinityRules;
      public final CName<Boolean> enablePreLaunch;
      public final CName<Boolean> enabled;
      public final CName<GlobalApplicationEntitlementId> globalApplicationEntitlement;
      public final CName<Integer> maxMultiSessions;
      public final CName<String> multiSessionMode;
      public final CName<String> name;
      public final CName<String> shortcutLocations;

      public ApplicationDataCName() {
         this("");
      }

      public ApplicationDataCName(String prefix) {
         super(prefix);
         this.allowUsersToChooseMachine = new CName<>(child("allowUsersToChooseMachine"));
         this.antiAffinityCount = new CName<>(child("antiAffinityCount"));
         this.antiAffinityPatterns = new CName<>(child("antiAffinityPatterns"));
         this.appLaunchLimitEnabled = new CName<>(child("appLaunchLimitEnabled"));
         this.categoryFolderName = new CName<>(child("categoryFolderName"));
         this.clientRestrictions = new CName<>(child("clientRestrictions"));
         this.cloudBrokered = new CName<>(child("cloudBrokered"));
         this.connectionServerRestrictions = new CName<>(child("connectionServerRestrictions"));
         this.description = new CName<>(child("description"));
         this.displayName = new CName<>(child("displayName"));
         this.enableAntiAffinityRules = new CName<>(child("enableAntiAffinityRules"));
         this.enablePreLaunch = new CName<>(child("enablePreLaunch"));
         this.enabled = new CName<>(child("enabled"));
         this.globalApplicationEntitlement = new CName<>(child("globalApplicationEntitlement"));
         this.maxMultiSessions = new CName<>(child("maxMultiSessions"));
         this.multiSessionMode = new CName<>(child("multiSessionMode"));
         this.name = new CName<>(child("name"));
         this.shortcutLocations = new CName<>(child("shortcutLocations"));
      }
   }

   public static class ApplicationExecutionDataCName extends CName<Application.ApplicationExecutionData> {
      public final CName<String> args;
      public final CName<Boolean> autoUpdateFileTypes;
      public final CName<Boolean> autoUpdateOtherFileTypes;
      public final CName<DesktopId> desktop;
      public final CName<String> executablePath;
      public final CName<FarmId> farm;
      public final FileTypeDataCName fileTypes;
      public final OtherFileTypeDataCName otherFileTypes;
      public final CName<String> publisher;
      public final CName<String> startFolder;
      public final CName<String> version;

      public ApplicationExecutionDataCName() {
         this("");
      }

      public ApplicationExecutionDataCName(String prefix) {
         super(prefix);
         this.args = new CName<>(child("args"));
         this.autoUpdateFileTypes = new CName<>(child("autoUpdateFileTypes"));
         this.autoUpdateOtherFileTypes = new CName<>(child("autoUpdateOtherFileTypes"));
         this.desktop = new CName<>(child("desktop"));
         this.executablePath = new CName<>(child("executablePath"));
         this.farm = new CName<>(child("farm"));
         this.fileTypes = new FileTypeDataCName(child("fileTypes"));
         this.otherFileTypes = new OtherFileTypeDataCName(child("otherFileTypes"));
         this.publisher = new CName<>(child("publisher"));
         this.startFolder = new CName<>(child("startFolder"));
         this.version = new CName<>(child("version"));
      }
   }

   public static class ApplicationInfoCName extends CName<Application.ApplicationInfo> {
      public final CName<AccessGroupId> accessGroup;
      public final ApplicationDataCName data;
      public final ApplicationExecutionDataCName executionData;
      public final CName<String> icons;

      public ApplicationInfoCName() {
         this("");
      }

      public ApplicationInfoCName(String prefix) {
         super(prefix);
         this.accessGroup = new CName<>(child("accessGroup"));
         this.data = new ApplicationDataCName(child("data"));
         this.executionData = new ApplicationExecutionDataCName(child("executionData"));
         this.icons = new CName<>(child("icons"));
      }
   }

   public static class ApplicationSummaryDataCName extends CName<Application.ApplicationSummaryData> {
      public final CName<Boolean> appLaunchLimitEnabled;
      public final CName<Boolean> cloudBrokered;
      public final CName<String> description;
      public final CName<DesktopId> desktop;
      public final CName<String> displayName;
      public final CName<Boolean> enabled;
      public final CName<FarmId> farm;
      public final CName<GlobalApplicationEntitlementId> globalApplicationEntitlement;
      public final CName<String> name;
      public final CName<String> publisher;
      public final CName<String> version;

      public ApplicationSummaryDataCName() {
         this("");
      }

      public ApplicationSummaryDataCName(String prefix) {
         super(prefix);
         this.appLaunchLimitEnabled = new CName<>(child("appLaunchLimitEnabled"));
         this.cloudBrokered = new CName<>(child("cloudBrokered"));
         this.description = new CName<>(child("description"));
         this.desktop = new CName<>(child("desktop"));
         this.displayName = new CName<>(child("displayName"));
         this.enabled = new CName<>(child("enabled"));
         this.farm = new CName<>(child("farm"));
         this.globalApplicationEntitlement = new CName<>(child("globalApplicationEntitlement"));
         this.name = new CName<>(child("name"));
         this.publisher = new CName<>(child("publisher"));
         this.version = new CName<>(child("version"));
      }
   }

   public static class ApplicationSummaryViewCName extends CName<Application.ApplicationSummaryView> {
      public final ApplicationSummaryDataCName applicationSummaryData;

      public ApplicationSummaryViewCName() {
         this("");
      }

      public ApplicationSummaryViewCName(String prefix) {
         super(prefix);
         this.applicationSummaryData = new ApplicationSummaryDataCName(child("applicationSummaryData"));
      }
   }

   public static class FileTypeDataCName extends CName<Application.FileTypeData> {
      public FileTypeDataCName() {
         this("");
      }

      public FileTypeDataCName(String prefix) {
         super(prefix);
      }
   }

   public static class OtherFileTypeDataCName extends CName<Application.OtherFileTypeData> {
      public OtherFileTypeDataCName() {
         this("");
      }

      public OtherFileTypeDataCName(String prefix) {
         super(prefix);
      }
   }
}
