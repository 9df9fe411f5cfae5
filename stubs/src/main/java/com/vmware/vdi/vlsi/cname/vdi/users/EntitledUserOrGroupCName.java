// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.users;

import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.MachineId;
import com.vmware.vdi.vlsi.binding.vdi.entity.URLRedirectionId;
import com.vmware.vdi.vlsi.binding.vdi.users.EntitledUserOrGroup;
import com.vmware.vdi.vlsi.cname.CName;

public class EntitledUserOrGroupCName {
   public static class EntitledUserOrGroupInfoCName extends CName<EntitledUserOrGroup.EntitledUserOrGroupInfo> {
      public final ADUserOrGroupCName.ADUserOrGroupBaseCName base;
      public final GloballyEntitledDataCName globalData;
      public final LocallyEntitledDataCName localData;

      public EntitledUserOrGroupInfoCName() {
         this("");
      }

      public EntitledUserOrGroupInfoCName(String prefix) {
         super(prefix);
         this.base = new ADUserOrGroupCName.ADUserOrGroupBaseCName(child("base"));
         this.globalData = new GloballyEntitledDataCName(child("globalData"));
         this.localData = new LocallyEntitledDataCName(child("localData"));
      }
   }

   public static class GloballyEntitledDataCName extends CName<EntitledUserOrGroup.GloballyEntitledData> {
      public final CName<GlobalApplicationEntitlementId[]> globalApplicationEntitlements;
      public final CName<GlobalEntitlementId[]> globalEntitlements;
      public final CName<URLRedirectionId[]> urlRedirectionSettings;

      public GloballyEntitledDataCName() {
         this("");
      }

      public GloballyEntitledDataCName(String prefix) {
         super(prefix);
         this.globalApplicationEntitlements = new CName<>(child("globalApplicationEntitlements"));
         this.globalEntitlements = new CName<>(child("globalEntitlements"));
         this.urlRedirectionSettings = new CName<>(child("urlRedirectionSettings"));
      }
   }

   public static class LocallyEntitledDataCName extends CName<EntitledUserOrGroup.LocallyEntitledData> {
      public final CName<ApplicationId[]> applications;
      public final CName<DesktopId[]> desktops;
      public final CName<MachineId[]> machines;
      public final CName<String[]> persistentDiskRefIds;
      public final CName<String> persistentDisks;
      public final CName<URLRedirectionId[]> urlRedirectionSettings;

      public LocallyEntitledDataCName() {
         this("");
      }

      public LocallyEntitledDataCName(String prefix) {
         super(prefix);
         this.applications = new CName<>(child("applications"));
         this.desktops = new CName<>(child("desktops"));
         this.machines = new CName<>(child("machines"));
         this.persistentDiskRefIds = new CName<>(child("persistentDiskRefIds"));
         this.persistentDisks = new CName<>(child("persistentDisks"));
         this.urlRedirectionSettings = new CName<>(child("urlRedirectionSettings"));
      }
   }
}
