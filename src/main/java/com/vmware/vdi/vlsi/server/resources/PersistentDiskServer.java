/*
 * Managed object for persistent disks in which every operation behaves the same way: it throws
 * UnsupportedOperationException inside a try, catches it as Throwable and hands it to
 * FaultUtil.setExceptionInFuture. The result future therefore always completes with that fault and
 * never with a value. No argument is read, so null or empty ids, specs and arrays lead to the same
 * outcome.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.vlsi.binding.vdi.entity.MachineId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PersistentDiskId;
import com.vmware.vdi.vlsi.binding.vdi.resources.PersistentDisk;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

/**
 * Server for persistent disk. Every operation fails as unsupported.
 *
 */
public class PersistentDiskServer extends ManagedObjectBase implements PersistentDisk {

   /**
    * Both arguments go straight to ManagedObjectBase; the class keeps no state of its own.
    */
   public PersistentDiskServer(String objectId, AdapterServer adapterServer) {
      super(objectId, adapterServer);
   }

   /**
    * The spec is ignored, and the future never receives a PersistentDiskId.
    */
   @Override
   public void create(PersistentDiskSpec spec, Future<PersistentDiskId> result) {
      try {
         throw new UnsupportedOperationException("Create operation failed. View Composer is no longer supported from 8.1 onwards.");
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(result, t);
      }
   }

   /**
    * The id is not looked up; the caller gets a fault instead of a PersistentDiskInfo.
    */
   @Override
   public void get(PersistentDiskId persistentDiskId, Future<PersistentDiskInfo> result) {
      try {
          throw new UnsupportedOperationException("Get operation failed. View Composer is no longer supported from 8.1 onwards.");
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(result, t);
      }
   }

   /**
    * The command map is never inspected, so no attribute is changed.
    */
   @Override
   public void update(PersistentDiskId persistentDiskId, MapEntry[] commandMap, Future<Void> result) {
      try {
         throw new UnsupportedOperationException("Update operation failed. View Composer is no longer supported from 8.1 onwards.");
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(result, t);
      }
   }

   /**
    * The delete spec is not read, so nothing is deleted whatever it asks for.
    */
   @Override
   public void delete(PersistentDiskId persistentDiskId, DeleteSpec deleteSpec, Future<Void> result) {
      try {
         throw new UnsupportedOperationException("Delete operation failed. View Composer is no longer supported from 8.1 onwards.");
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(result, t);
      }
   }

   /**
    * The MachineId future always carries the fault, never a machine.
    */
   @Override
   public void recreateMachine(PersistentDiskId persistentDiskId, RecreateMachineSpec spec, Future<MachineId> result) {
      try {
         throw new UnsupportedOperationException("RecreateMachine operation failed. View Composer is no longer supported from 8.1 onwards.");
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(result, t);
      }
   }

   /**
    * Attach, detach and replace all reject the call without reading the disk id or spec.
    */
   @Override
   public void attach(PersistentDiskId persistentDiskId, AttachSpec spec, Future<Void> result) {
      try {
         throw new UnsupportedOperationException("Attach operation failed. View Composer is no longer supported from 8.1 onwards.");
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(result, t);
      }
   }

   @Override
   public void detach(PersistentDiskId persistentDiskId, DetachSpec spec, Future<Void> result) {
      try {
         throw new UnsupportedOperationException("Detach operation failed. View Composer is no longer supported from 8.1 onwards.");
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(result, t);
      }
   }

   @Override
   public void replace(PersistentDiskId persistentDiskId, ReplaceSpec spec, Future<Void> result) {
      try {
         throw new UnsupportedOperationException("Replace operation failed. View Composer is no longer supported from 8.1 onwards.");
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(result, t);
      }
   }

   /**
    * The whole array is rejected at once rather than element by element, so an empty array also
    * gives the fault.
    */
   @Override
   public void previewRecreateMachines(RecreateMachineSpec[] spec,
         Future<PersistentDiskIncompatibleReasons[]> result) {
      try {
         throw new UnsupportedOperationException("PreviewRecreateMachines operation failed. View Composer is no longer supported from 8.1 onwards.");
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(result, t);
      }
   }

   /**
    * Like the preview, no per-spec results are built; the array future only receives the
    * exception.
    */
   @Override
   public void recreateMachines(RecreateMachineSpec[] spec,
         Future<PersistentDiskRecreateMachineInfo[]> result) {
       try {
           throw new UnsupportedOperationException("RecreateMachines operation failed. View Composer is no longer supported from 8.1 onwards.");
        } catch (Throwable t) {
           FaultUtil.setExceptionInFuture(result, t);
        }
   }
}
