// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.resources;

import com.vmware.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.resources.PersistentDisk;
import com.vmware.vdi.vlsi.cname.CName;

import java.util.Calendar;

public class PersistentDiskCName {
   public static class PersistentDiskGeneralCName extends CName<PersistentDisk.PersistentDiskGeneral> {
      public final CName<AccessGroupId> accessGroup;
      public final CName<DesktopId> desktop;
      public final CName<Calendar> lastAttachedTime;
      public final CName<String> machine;
      public final CName<String> name;
      public final CName<String> status;
      public final CName<String> usage;
      public final CName<String> user;

      public PersistentDiskGeneralCName() {
         this("");
      }

      public PersistentDiskGeneralCName(String prefix) {
         super(prefix);
         this.accessGroup = new CName<>(child("accessGroup"));
         this.desktop = new CName<>(child("desktop"));
         this.lastAttachedTime = new CName<>(child("lastAttachedTime"));
         this.machine = new CName<>(child("machine"));
         this.name = new CName<>(child("name"));
         this.status = new CName<>(child("status"));
         this.usage = new CName<>(child("usage"));
         this.user = new CName<>(child("user"));
      }
   }

   public static class PersistentDiskInfoCName extends CName<PersistentDisk.PersistentDiskInfo> {
      public final PersistentDiskGeneralCName general;
      public final StorageCName storage;

      public PersistentDiskInfoCName() {
         this("");
      }

      public PersistentDiskInfoCName(String prefix) {
         super(prefix);
         this.general = new PersistentDiskGeneralCName(child("general"));
         this.storage = new StorageCName(child("storage"));
      }
   }

   public static class StorageCName extends CName<PersistentDisk.Storage> {
      public final CName<String> datastoreName;
      public final CName<String> virtualCenter;

      public StorageCName() {
         this("");
      }

      public StorageCName(String prefix) {
         super(prefix);
         this.datastoreName = new CName<>(child("datastoreName"));
         this.virtualCenter = new CName<>(child("virtualCenter"));
      }
   }
}
