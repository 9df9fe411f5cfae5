// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.resources;

import com.vmware.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.MachineId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PersistentDiskId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

import java.util.Calendar;

/**
 * Declares a managed object whose disk operations return nothing and report their outcome, or just
 * completion, through the Future passed as the last argument. The nested types are serializable
 * DynamicDataImpl records with public fields. PersistentDiskInfo splits a disk's data into a
 * general part (owner, machine, status, usage) and a storage part (datastore and vCenter). The
 * spec, reason and recreate-result types here have no fields at all.
 */
public interface PersistentDisk extends ManagedObject {
   void attach(@name("persistentDiskId") PersistentDiskId persistentDiskId, @name("spec") AttachSpec spec, Future<Void> result);

   void create(PersistentDiskSpec spec, Future<PersistentDiskId> result);

   void delete(@name("persistentDiskId") PersistentDiskId persistentDiskId, @name("deleteSpec") DeleteSpec deleteSpec, Future<Void> result);

   void detach(@name("persistentDiskId") PersistentDiskId persistentDiskId, @name("spec") DetachSpec spec, Future<Void> result);

   void get(PersistentDiskId persistentDiskId, Future<PersistentDiskInfo> result);

   void previewRecreateMachines(RecreateMachineSpec[] spec, Future<PersistentDiskIncompatibleReasons[]> result);

   void recreateMachine(@name("persistentDiskId") PersistentDiskId persistentDiskId, @name("spec") RecreateMachineSpec spec, Future<MachineId> result);

   void recreateMachines(RecreateMachineSpec[] spec, Future<PersistentDiskRecreateMachineInfo[]> result);

   void replace(@name("persistentDiskId") PersistentDiskId persistentDiskId, @name("spec") ReplaceSpec spec, Future<Void> result);

   void update(@name("persistentDiskId") PersistentDiskId persistentDiskId, @name("commandMap") MapEntry[] commandMap, Future<Void> result);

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
      public MachineId machine;
      public String name;
      public String status;
      public String usage;
      public String user;
   }

   public static class PersistentDiskIncompatibleReasons extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;
   }

   public static class PersistentDiskInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public PersistentDiskGeneral general;
      public Storage storage;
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
      public VirtualCenterId virtualCenter;
   }
}
