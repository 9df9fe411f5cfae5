// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.users;

import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.MachineId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PodAssignmentId;
import com.vmware.vdi.vlsi.binding.vdi.entity.SessionId;
import com.vmware.vdi.vlsi.binding.vdi.entity.URLRedirectionId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserHomeSiteId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface EntitledUserOrGroup extends ManagedObject {
   void get(@name("entityId") UserOrGroupId entityId, Future<EntitledUserOrGroupInfo> f);

   void getGlobalSummaryView(@name("entityId") UserOrGroupId entityId, Future<EntitledUserOrGroupGlobalSummaryView> f);

   void getGlobalSummaryViews(@name("entityIds") UserOrGroupId[] entityIds, Future<EntitledUserOrGroupGlobalSummaryView[]> f);

   void getInfos(@name("entityIds") UserOrGroupId[] entityIds, Future<EntitledUserOrGroupInfo[]> f);

   void getLocalSummaryView(@name("entityId") UserOrGroupId entityId, Future<EntitledUserOrGroupLocalSummaryView> f);

   void getLocalSummaryViews(@name("entityIds") UserOrGroupId[] entityIds, Future<EntitledUserOrGroupLocalSummaryView[]> f);

   public static class EntitledUserOrGroupGlobalSummaryView extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ADUserOrGroup.ADUserOrGroupBase base;
      public GloballyEntitledData globalData;
      public UserOrGroupId id;
      public UserSessionData sessionData;

      public ADUserOrGroup.ADUserOrGroupBase getBase() {
         return base;
      }

      public void setBase(ADUserOrGroup.ADUserOrGroupBase base) {
         this.base = base;
      }

      public GloballyEntitledData getGlobalData() {
         return globalData;
      }

      public void setGlobalData(GloballyEntitledData globalData) {
         this.globalData = globalData;
      }

      public void setId(UserOrGroupId id) {
         this.id = id;
      }

      public void setSessionData(UserSessionData sessionData) {
         this.sessionData = sessionData;
      }
   }

   public static class EntitledUserOrGroupInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ADUserOrGroup.ADUserOrGroupBase base;
      public GloballyEntitledData globalData;
      public UserOrGroupId id;
      public LocallyEntitledData localData;
      public UserSessionData sessionData;

      public ADUserOrGroup.ADUserOrGroupBase getBase() {
         return base;
      }

      public void setBase(ADUserOrGroup.ADUserOrGroupBase base) {
         this.base = base;
      }

      public void setGlobalData(GloballyEntitledData globalData) {
         this.globalData = globalData;
      }

      public void setId(UserOrGroupId id) {
         this.id = id;
      }

      public void setLocalData(LocallyEntitledData localData) {
         this.localData = localData;
      }

      public void setSessionData(UserSessionData sessionData) {
         this.sessionData = sessionData;
      }
   }

   public static class EntitledUserOrGroupLocalSummaryView extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ADUserOrGroup.ADUserOrGroupBase base;
      public UserOrGroupId id;
      public LocallyEntitledData localData;
      public UserSessionData sessionData;

      public ADUserOrGroup.ADUserOrGroupBase getBase() {
         return base;
      }

      public void setBase(ADUserOrGroup.ADUserOrGroupBase base) {
         this.base = base;
      }

      public void setId(UserOrGroupId id) {
         this.id = id;
      }

      public LocallyEntitledData getLocalData() {
         return localData;
      }

      public void setLocalData(LocallyEntitledData localData) {
         this.localData = localData;
      }

      public void setSessionData(UserSessionData sessionData) {
         this.sessionData = sessionData;
      }
   }

   public static class GloballyEntitledData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public GlobalApplicationEntitlementId[] globalApplicationEntitlements;
      public GlobalEntitlementId[] globalEntitlements;
      public UserEntitlementId[] globalUserApplicationEntitlements;
      public UserEntitlementId[] globalUserEntitlements;
      public PodAssignmentId[] podAssignments;
      public URLRedirectionId[] urlRedirectionSettings;
      public UserEntitlementId[] urlRedirectionUserEntitlements;
      public UserHomeSiteId[] userHomeSites;

      public GlobalApplicationEntitlementId[] getGlobalApplicationEntitlements() {
         return globalApplicationEntitlements;
      }

      public void setGlobalApplicationEntitlements(GlobalApplicationEntitlementId[] globalApplicationEntitlements) {
         this.globalApplicationEntitlements = globalApplicationEntitlements;
      }

      public GlobalEntitlementId[] getGlobalEntitlements() {
         return globalEntitlements;
      }

      public void setGlobalEntitlements(GlobalEntitlementId[] globalEntitlements) {
         this.globalEntitlements = globalEntitlements;
      }

      public void setGlobalUserApplicationEntitlements(UserEntitlementId[] globalUserApplicationEntitlements) {
         this.globalUserApplicationEntitlements = globalUserApplicationEntitlements;
      }

      public void setGlobalUserEntitlements(UserEntitlementId[] globalUserEntitlements) {
         this.globalUserEntitlements = globalUserEntitlements;
      }

      public void setPodAssignments(PodAssignmentId[] podAssignments) {
         this.podAssignments = podAssignments;
      }

      public void setUrlRedirectionSettings(URLRedirectionId[] urlRedirectionSettings) {
         this.urlRedirectionSettings = urlRedirectionSettings;
      }

      public void setUrlRedirectionUserEntitlements(UserEntitlementId[] urlRedirectionUserEntitlements) {
         this.urlRedirectionUserEntitlements = urlRedirectionUserEntitlements;
      }

      public void setUserHomeSites(UserHomeSiteId[] userHomeSites) {
         this.userHomeSites = userHomeSites;
      }
   }

   public static class LocallyEntitledData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public UserEntitlementId[] applicationUserEntitlements;
      public ApplicationId[] applications;
      public UserEntitlementId[] desktopUserEntitlements;
      public DesktopId[] desktops;
      public MachineId[] machines;
      public String[] persistentDiskRefIds;
      public String persistentDisks;
      public URLRedirectionId[] urlRedirectionSettings;
      public UserEntitlementId[] urlRedirectionUserEntitlements;

      public void setApplicationUserEntitlements(UserEntitlementId[] applicationUserEntitlements) {
         this.applicationUserEntitlements = applicationUserEntitlements;
      }

      public ApplicationId[] getApplications() {
         return applications;
      }

      public void setApplications(ApplicationId[] applications) {
         this.applications = applications;
      }

      public void setDesktopUserEntitlements(UserEntitlementId[] desktopUserEntitlements) {
         this.desktopUserEntitlements = desktopUserEntitlements;
      }

      public DesktopId[] getDesktops() {
         return desktops;
      }

      public void setDesktops(DesktopId[] desktops) {
         this.desktops = desktops;
      }

      public MachineId[] getMachines() {
         return machines;
      }

      public void setMachines(MachineId[] machines) {
         this.machines = machines;
      }

      public String[] getPersistentDiskRefIds() {
         return persistentDiskRefIds;
      }

      public void setPersistentDiskRefIds(String[] persistentDiskRefIds) {
         this.persistentDiskRefIds = persistentDiskRefIds;
      }

      public URLRedirectionId[] getUrlRedirectionSettings() {
         return urlRedirectionSettings;
      }

      public void setUrlRedirectionSettings(URLRedirectionId[] urlRedirectionSettings) {
         this.urlRedirectionSettings = urlRedirectionSettings;
      }

      public void setUrlRedirectionUserEntitlements(UserEntitlementId[] urlRedirectionUserEntitlements) {
         this.urlRedirectionUserEntitlements = urlRedirectionUserEntitlements;
      }
   }

   public static class UserSessionData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer applicationLocalSessionCount;
      public SessionId[] applicationLocalSessions;
      public Integer desktopLocalSessionCount;
      public SessionId[] desktopLocalSessions;
   }
}
