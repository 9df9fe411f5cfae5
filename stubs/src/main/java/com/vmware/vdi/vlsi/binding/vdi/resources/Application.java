// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.resources;

import com.vmware.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationIconId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.FarmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface Application extends ManagedObject {
   void create(ApplicationSpec applicationSpec, Future<ApplicationId> f);

   void delete(ApplicationId applicationId, Future<Void> f);

   void deleteApplications(ApplicationId[] ids, Future<Void> f);

   void get(ApplicationId applicationId, Future<ApplicationInfo> f);

   void getSummaryView(ApplicationId applicationId, Future<ApplicationSummaryView> f);

   void getSummaryViews(ApplicationId[] applicationIds, Future<ApplicationSummaryView[]> f);

   void listGAECompatibleApplications(GlobalApplicationEntitlementId gaeId, Future<ApplicationSummaryView[]> f);

   void update(ApplicationId applicationId, MapEntry[] updateMap, Future<Void> f);

   public static class ApplicationData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean allowUsersToChooseMachine;
      public Integer antiAffinityCount;
      public String antiAffinityPatterns;
      public Boolean appLaunchLimitEnabled;
      public String avApplicationPackageGuid;
      public String categoryFolderName;
      public Boolean clientRestrictions;
      public Boolean cloudBrokered;
      public String connectionServerRestrictions;
      public String description;
      public String displayName;
      public Boolean enableAntiAffinityRules;
      public Boolean enablePreLaunch;
      public Boolean enabled;
      public GlobalApplicationEntitlementId globalApplicationEntitlement;
      public Integer maxMultiSessions;
      public String multiSessionMode;
      public String name;
      public String shortcutLocations;

      public Boolean getAllowUsersToChooseMachine() {
         return allowUsersToChooseMachine;
      }

      public void setAllowUsersToChooseMachine(Boolean allowUsersToChooseMachine) {
         this.allowUsersToChooseMachine = allowUsersToChooseMachine;
      }

      public Integer getAntiAffinityCount() {
         return antiAffinityCount;
      }

      public void setAntiAffinityCount(Integer antiAffinityCount) {
         this.antiAffinityCount = antiAffinityCount;
      }

      public String getAntiAffinityPatterns() {
         return antiAffinityPatterns;
      }

      public void setAntiAffinityPatterns(String antiAffinityPatterns) {
         this.antiAffinityPatterns = antiAffinityPatterns;
      }

      public Boolean getAppLaunchLimitEnabled() {
         return appLaunchLimitEnabled;
      }

      public void setAppLaunchLimitEnabled(Boolean appLaunchLimitEnabled) {
         this.appLaunchLimitEnabled = appLaunchLimitEnabled;
      }

      public String getAvApplicationPackageGuid() {
         return avApplicationPackageGuid;
      }

      public void setAvApplicationPackageGuid(String avApplicationPackageGuid) {
         this.avApplicationPackageGuid = avApplicationPackageGuid;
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

      public Boolean getCloudBrokered() {
         return cloudBrokered;
      }

      public void setCloudBrokered(Boolean cloudBrokered) {
         this.cloudBrokered = cloudBrokered;
      }

      public String getConnectionServerRestrictions() {
         return connectionServerRestrictions;
      }

      public void setConnectionServerRestrictions(String connectionServerRestrictions) {
         this.connectionServerRestrictions = connectionServerRestrictions;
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

      public Boolean getEnableAntiAffinityRules() {
         return enableAntiAffinityRules;
      }

      public void setEnableAntiAffinityRules(Boolean enableAntiAffinityRules) {
         this.enableAntiAffinityRules = enableAntiAffinityRules;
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

      public GlobalApplicationEntitlementId getGlobalApplicationEntitlement() {
         return globalApplicationEntitlement;
      }

      public void setGlobalApplicationEntitlement(GlobalApplicationEntitlementId globalApplicationEntitlement) {
         this.globalApplicationEntitlement = globalApplicationEntitlement;
      }

      public Integer getMaxMultiSessions() {
         return maxMultiSessions;
      }

      public void setMaxMultiSessions(Integer maxMultiSessions) {
         this.maxMultiSessions = maxMultiSessions;
      }

      public String getMultiSessionMode() {
         return multiSessionMode;
      }

      public void setMultiSessionMode(String multiSessionMode) {
         this.multiSessionMode = multiSessionMode;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public String getShortcutLocations() {
         return shortcutLocations;
      }

      public void setShortcutLocations(String shortcutLocations) {
         this.shortcutLocations = shortcutLocations;
      }
   }

   public static class ApplicationDiscoveryData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ApplicationExecutionData executionData;
      public String name;

      public ApplicationExecutionData getExecutionData() {
         return executionData;
      }

      public void setExecutionData(ApplicationExecutionData executionData) {
         this.executionData = executionData;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }
   }

   public static class ApplicationExecutionData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String args;
      public Boolean autoUpdateFileTypes;
      public Boolean autoUpdateOtherFileTypes;
      public DesktopId desktop;
      public String executablePath;
      public FarmId farm;
      public FileTypeData[] fileTypes;
      public OtherFileTypeData[] otherFileTypes;
      public String publisher;
      public String startFolder;
      public String version;

      public String getArgs() {
         return args;
      }

      public void setArgs(String args) {
         this.args = args;
      }

      public Boolean getAutoUpdateFileTypes() {
         return autoUpdateFileTypes;
      }

      public void setAutoUpdateFileTypes(Boolean autoUpdateFileTypes) {
         this.autoUpdateFileTypes = autoUpdateFileTypes;
      }

      public Boolean getAutoUpdateOtherFileTypes() {
         return autoUpdateOtherFileTypes;
      }

      public void setAutoUpdateOtherFileTypes(Boolean autoUpdateOtherFileTypes) {
         this.autoUpdateOtherFileTypes = autoUpdateOtherFileTypes;
      }

      public DesktopId getDesktop() {
         return desktop;
      }

      public void setDesktop(DesktopId desktop) {
         this.desktop = desktop;
      }

      public String getExecutablePath() {
         return executablePath;
      }

      public void setExecutablePath(String executablePath) {
         this.executablePath = executablePath;
      }

      public FarmId getFarm() {
         return farm;
      }

      public void setFarm(FarmId farm) {
         this.farm = farm;
      }

      public FileTypeData[] getFileTypes() {
         return fileTypes;
      }

      public void setFileTypes(FileTypeData[] fileTypes) {
         this.fileTypes = fileTypes;
      }

      public OtherFileTypeData[] getOtherFileTypes() {
         return otherFileTypes;
      }

      public void setOtherFileTypes(OtherFileTypeData[] otherFileTypes) {
         this.otherFileTypes = otherFileTypes;
      }

      public String getPublisher() {
         return publisher;
      }

      public void setPublisher(String publisher) {
         this.publisher = publisher;
      }

      public String getStartFolder() {
         return startFolder;
      }

      public void setStartFolder(String startFolder) {
         this.startFolder = startFolder;
      }

      public String getVersion() {
         return version;
      }

      public void setVersion(String version) {
         this.version = version;
      }
   }

   public static class ApplicationInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public AccessGroupId accessGroup;
      public ApplicationIconId[] customizedIcons;
      public ApplicationData data;
      public ApplicationExecutionData executionData;
      public String icons;
      public ApplicationId id;
      public ApplicationRuntimeData runtimeData;

      public AccessGroupId getAccessGroup() {
         return accessGroup;
      }

      public void setAccessGroup(AccessGroupId accessGroup) {
         this.accessGroup = accessGroup;
      }

      public ApplicationIconId[] getCustomizedIcons() {
         return customizedIcons;
      }

      public void setCustomizedIcons(ApplicationIconId[] customizedIcons) {
         this.customizedIcons = customizedIcons;
      }

      public ApplicationData getData() {
         return data;
      }

      public void setData(ApplicationData data) {
         this.data = data;
      }

      public ApplicationExecutionData getExecutionData() {
         return executionData;
      }

      public void setExecutionData(ApplicationExecutionData executionData) {
         this.executionData = executionData;
      }

      public String getIcons() {
         return icons;
      }

      public void setIcons(String icons) {
         this.icons = icons;
      }

      public ApplicationId getId() {
         return id;
      }

      public void setId(ApplicationId id) {
         this.id = id;
      }

      public ApplicationRuntimeData getRuntimeData() {
         return runtimeData;
      }

      public void setRuntimeData(ApplicationRuntimeData runtimeData) {
         this.runtimeData = runtimeData;
      }
   }

   public static class ApplicationRuntimeData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public int userCount;

      public int getUserCount() {
         return userCount;
      }

      public void setUserCount(int userCount) {
         this.userCount = userCount;
      }
   }

   public static class ApplicationSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ApplicationData data;
      public ApplicationExecutionData executionData;

      public ApplicationData getData() {
         return data;
      }

      public void setData(ApplicationData data) {
         this.data = data;
      }

      public ApplicationExecutionData getExecutionData() {
         return executionData;
      }

      public void setExecutionData(ApplicationExecutionData executionData) {
         this.executionData = executionData;
      }
   }

   public static class ApplicationSummaryData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public AccessGroupId accessGroup;
      public Boolean appLaunchLimitEnabled;
      public Boolean cloudBrokered;
      public String description;
      public DesktopId desktop;
      public String displayName;
      public Boolean enabled;
      public FarmId farm;
      public GlobalApplicationEntitlementId globalApplicationEntitlement;
      public String name;
      public String publisher;
      public String version;

      public ApplicationSummaryData() {
      }

      public ApplicationSummaryData(String name, String displayName, String description, Boolean enabled, String version, String publisher, FarmId farm, DesktopId desktop, GlobalApplicationEntitlementId globalApplicationEntitlement, AccessGroupId accessGroup, Boolean appLaunchLimitEnabled) {
         this.name = name;
         this.displayName = displayName;
         this.description = description;
         this.enabled = enabled;
         this.version = version;
         this.publisher = publisher;
         this.farm = farm;
         this.desktop = desktop;
         this.globalApplicationEntitlement = globalApplicationEntitlement;
         this.accessGroup = accessGroup;
         this.appLaunchLimitEnabled = appLaunchLimitEnabled;
      }

      public AccessGroupId getAccessGroup() {
         return accessGroup;
      }

      public void setAccessGroup(AccessGroupId accessGroup) {
         this.accessGroup = accessGroup;
      }

      public Boolean getAppLaunchLimitEnabled() {
         return appLaunchLimitEnabled;
      }

      public void setAppLaunchLimitEnabled(Boolean appLaunchLimitEnabled) {
         this.appLaunchLimitEnabled = appLaunchLimitEnabled;
      }

      public Boolean getCloudBrokered() {
         return cloudBrokered;
      }

      public void setCloudBrokered(Boolean cloudBrokered) {
         this.cloudBrokered = cloudBrokered;
      }

      public String getDescription() {
         return description;
      }

      public void setDescription(String description) {
         this.description = description;
      }

      public DesktopId getDesktop() {
         return desktop;
      }

      public void setDesktop(DesktopId desktop) {
         this.desktop = desktop;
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

      public FarmId getFarm() {
         return farm;
      }

      public void setFarm(FarmId farm) {
         this.farm = farm;
      }

      public GlobalApplicationEntitlementId getGlobalApplicationEntitlement() {
         return globalApplicationEntitlement;
      }

      public void setGlobalApplicationEntitlement(GlobalApplicationEntitlementId globalApplicationEntitlement) {
         this.globalApplicationEntitlement = globalApplicationEntitlement;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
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

   public static class ApplicationSummaryView extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ApplicationSummaryData applicationSummaryData;
      public ApplicationId id;
      public String refId;

      public ApplicationSummaryData getApplicationSummaryData() {
         return applicationSummaryData;
      }

      public void setApplicationSummaryData(ApplicationSummaryData applicationSummaryData) {
         this.applicationSummaryData = applicationSummaryData;
      }

      public ApplicationId getId() {
         return id;
      }

      public void setId(ApplicationId id) {
         this.id = id;
      }

      public String getRefId() {
         return refId;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }
   }

   public static class FileTypeData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String description;
      public String fileType;

      public String getDescription() {
         return description;
      }

      public void setDescription(String description) {
         this.description = description;
      }

      public String getFileType() {
         return fileType;
      }

      public void setFileType(String fileType) {
         this.fileType = fileType;
      }
   }

   public static class OtherFileTypeData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String description;
      public String name;
      public String type;

      public String getDescription() {
         return description;
      }

      public void setDescription(String description) {
         this.description = description;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public String getType() {
         return type;
      }

      public void setType(String type) {
         this.type = type;
      }
   }
}
