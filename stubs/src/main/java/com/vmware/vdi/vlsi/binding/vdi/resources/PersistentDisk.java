// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.resources;

import com.vmware.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.MachineId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PersistentDiskId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

import java.util.Calendar;

public interface PersistentDisk extends ManagedObject {
   void attach(PersistentDiskId persistentDiskId, AttachSpec spec, Future<Void> result);

   void create(PersistentDiskSpec spec, Future<PersistentDiskId> result);

   void delete(PersistentDiskId persistentDiskId, DeleteSpec deleteSpec, Future<Void> result);

   void detach(PersistentDiskId persistentDiskId, DetachSpec spec, Future<Void> result);

   void get(PersistentDiskId persistentDiskId, Future<PersistentDiskInfo> result);

   void previewRecreateMachines(RecreateMachineSpec[] spec, Future<PersistentDiskIncompatibleReasons[]> result);

   void recreateMachine(PersistentDiskId persistentDiskId, RecreateMachineSpec spec, Future<MachineId> result);

   void recreateMachines(RecreateMachineSpec[] spec, Future<PersistentDiskRecreateMachineInfo[]> result);

   void replace(PersistentDiskId persistentDiskId, ReplaceSpec spec, Future<Void> result);

   void update(PersistentDiskId persistentDiskId, MapEntry[] commandMap, Future<Void> result);

   public static class AttachSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

   }

   public static class DeleteSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

   }

   public static class DetachSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

   }

   public static class PersistentDiskGeneral extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public AccessGroupId accessGroup;
      public DesktopId desktop;
      public Calendar lastAttachedTime;
      public String machine;
      public String name;
      public String status;
      public String usage;
      public String user;

      public AccessGroupId getAccessGroup() {
         return accessGroup;
      }

      public void setAccessGroup(AccessGroupId accessGroup) {
         this.accessGroup = accessGroup;
      }

      public DesktopId getDesktop() {
         return desktop;
      }

      public void setDesktop(DesktopId desktop) {
         this.desktop = desktop;
      }

      public Calendar getLastAttachedTime() {
         return lastAttachedTime;
      }

      public void setLastAttachedTime(Calendar lastAttachedTime) {
         this.lastAttachedTime = lastAttachedTime;
      }

      public String getMachine() {
         return machine;
      }

      public void setMachine(String machine) {
         this.machine = machine;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public String getStatus() {
         return status;
      }

      public void setStatus(String status) {
         this.status = status;
      }

      public String getUsage() {
         return usage;
      }

      public void setUsage(String usage) {
         this.usage = usage;
      }

      public String getUser() {
         return user;
      }

      public void setUser(String user) {
         this.user = user;
      }
   }

   public static class PersistentDiskIncompatibleReasons extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

   }

   public static class PersistentDiskInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public PersistentDiskGeneral general;
      public Storage storage;

      public PersistentDiskGeneral getGeneral() {
         return general;
      }

      public void setGeneral(PersistentDiskGeneral general) {
         this.general = general;
      }

      public Storage getStorage() {
         return storage;
      }

      public void setStorage(Storage storage) {
         this.storage = storage;
      }
   }

   public static class PersistentDiskRecreateMachineInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

   }

   public static class PersistentDiskSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

   }

   public static class RecreateMachineSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

   }

   public static class ReplaceSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

   }

   public static class Storage extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String datastoreName;
      public String virtualCenter;

      public String getDatastoreName() {
         return datastoreName;
      }

      public void setDatastoreName(String datastoreName) {
         this.datastoreName = datastoreName;
      }

      public String getVirtualCenter() {
         return virtualCenter;
      }

      public void setVirtualCenter(String virtualCenter) {
         this.virtualCenter = virtualCenter;
      }
   }
}
