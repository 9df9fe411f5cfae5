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
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface Application extends ManagedObject {
   void create(ApplicationSpec applicationSpec, Future<ApplicationId> f);

   void delete(ApplicationId applicationId, Future<Void> f);

   void deleteApplications(ApplicationId[] ids, Future<Void> f);

   void get(ApplicationId applicationId, Future<ApplicationInfo> f);

   void getSummaryView(ApplicationId applicationId, Future<ApplicationSummaryView> f);

   void getSummaryViews(ApplicationId[] applicationIds, Future<ApplicationSummaryView[]> f);

   void listGAECompatibleApplications(GlobalApplicationEntitlementId gaeId, Future<ApplicationSummaryView[]> f);

   void update(@name("applicationId") ApplicationId applicationId, @name("updateMap") MapEntry[] updateMap, Future<Void> f);

   public static class ApplicationData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean allowUsersToChooseMachine;
      public Integer antiAffinityCount;
      public String[] antiAffinityPatterns;
      public Boolean appLaunchLimitEnabled;
      public String avApplicationPackageGuid;
      public String categoryFolderName;
      public Boolean clientRestrictions;
      public Boolean cloudBrokered;
      public String[] connectionServerRestrictions;
      public String description;
      public String displayName;
      public Boolean enableAntiAffinityRules;
      public Boolean enablePreLaunch;
      public Boolean enabled;
      public GlobalApplicationEntitlementId globalApplicationEntitlement;
      public Integer maxMultiSessions;
      public String multiSessionMode;
      public String name;
      public String[] shortcutLocations;

      public Boolean getAllowUsersToChooseMachine() {
         return allowUsersToChooseMachine;
      }

      public Boolean getAppLaunchLimitEnabled() {
         return appLaunchLimitEnabled;
      }

      public GlobalApplicationEntitlementId getGlobalApplicationEntitlement() {
         return globalApplicationEntitlement;
      }

      public String getMultiSessionMode() {
         return multiSessionMode;
      }
   }

   public static class ApplicationDiscoveryData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ApplicationExecutionData executionData;
      public String name;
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

      public DesktopId getDesktop() {
         return desktop;
      }

      public FarmId getFarm() {
         return farm;
      }
   }

   public static class ApplicationInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public AccessGroupId accessGroup;
      public ApplicationIconId[] customizedIcons;
      public ApplicationData data;
      public ApplicationExecutionData executionData;
      public ApplicationIconId[] icons;
      public ApplicationId id;
      public ApplicationRuntimeData runtimeData;

      public ApplicationData getData() {
         return data;
      }

      public ApplicationExecutionData getExecutionData() {
         return executionData;
      }

      public ApplicationId getId() {
         return id;
      }

      public void setId(ApplicationId id) {
         this.id = id;
      }
   }

   public static class ApplicationRuntimeData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public int userCount;
   }

   public static class ApplicationSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ApplicationData data;
      public ApplicationExecutionData executionData;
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
   }

   public static class ApplicationSummaryView extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ApplicationSummaryData applicationSummaryData;
      public ApplicationId id;
      public String refId;

      public void setApplicationSummaryData(ApplicationSummaryData applicationSummaryData) {
         this.applicationSummaryData = applicationSummaryData;
      }

      public void setId(ApplicationId id) {
         this.id = id;
      }
   }

   public static class FileTypeData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String description;
      public String fileType;

      public String getDescription() {
         return description;
      }

      public String getFileType() {
         return fileType;
      }
   }

   public static class OtherFileTypeData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String description;
      public String name;
      public String type;
   }
}
