/*
 * Managed-object server for persistent-disk operations where every method fails in the same way.
 * Each one throws UnsupportedOperationException with an operation-specific message inside a try
 * block, and the catch passes it to FaultUtil.setExceptionInFuture. The call itself therefore
 * returns normally, and the caller learns of the failure only by waiting on its Future. The class
 * declares no fields, so any state lives in ManagedObjectBase from the constructor.
 */
package com.solbevo.vdi.vlsi.server.resources;

import com.solbevo.vdi.vlsi.binding.vdi.entity.MachineId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.PersistentDiskId;
import com.solbevo.vdi.vlsi.binding.vdi.resources.PersistentDisk;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class PersistentDiskServer
      extends ManagedObjectBase
      implements PersistentDisk {

   /**
    * The moId and adapter go to ManagedObjectBase unchanged.
    */
   public PersistentDiskServer(String moId, AdapterServer adapter) {
      super(moId, adapter);
   }

   /**
    * Neither self nor spec is read, and no MachineId is ever completed.
    */
   @Override
   public void recreateMachine(PersistentDiskId self, RecreateMachineSpec spec, Future<MachineId> future) {
      try {
         throw new UnsupportedOperationException("RecreateMachine operation failed. View Composer is no longer supported from 8.1 onwards.");
      } catch (Throwable e) {
         FaultUtil.setExceptionInFuture(future, e);
      }
   }

   /**
    * No disk is created; the PersistentDiskId future receives the exception.
    */
   @Override
   public void create(PersistentDiskSpec spec, Future<PersistentDiskId> future) {
      try {
         throw new UnsupportedOperationException("Create operation failed. View Composer is no longer supported from 8.1 onwards.");
      } catch (Throwable e) {
         FaultUtil.setExceptionInFuture(future, e);
      }
   }

   /**
    * The disk named by self is left untouched; the Void future carries only the failure.
    */
   @Override
   public void delete(PersistentDiskId self, DeleteSpec spec, Future<Void> future) {
      try {
         throw new UnsupportedOperationException("Delete operation failed. View Composer is no longer supported from 8.1 onwards.");
      } catch (Throwable e) {
         FaultUtil.setExceptionInFuture(future, e);
      }
   }

   /**
    * No PersistentDiskInfo is built, so a caller waiting on get always gets the exception.
    */
   @Override
   public void get(PersistentDiskId self, Future<PersistentDiskInfo> future) {
      try {
         throw new UnsupportedOperationException("Get operation failed. View Composer is no longer supported from 8.1 onwards.");
      } catch (Throwable e) {
         FaultUtil.setExceptionInFuture(future, e);
      }
   }

   /**
    * The properties array is neither read nor applied.
    */
   @Override
   public void update(PersistentDiskId self, MapEntry[] properties, Future<Void> future) {
      try {
         throw new UnsupportedOperationException("Update operation failed. View Composer is no longer supported from 8.1 onwards.");
      } catch (Throwable e) {
         FaultUtil.setExceptionInFuture(future, e);
      }
   }

   /**
    * Nothing is attached; spec is ignored and the future fails.
    */
   @Override
   public void attach(PersistentDiskId self, AttachSpec spec, Future<Void> future) {
      try {
         throw new UnsupportedOperationException("Attach operation failed. View Composer is no longer supported from 8.1 onwards.");
      } catch (Throwable e) {
         FaultUtil.setExceptionInFuture(future, e);
      }
   }

   /**
    * Nothing is detached; the exception is routed to the future, not thrown to the caller.
    */
   @Override
   public void detach(PersistentDiskId self, DetachSpec spec, Future<Void> future) {
      try {
        throw new UnsupportedOperationException("Detach operation failed. View Composer is no longer supported from 8.1 onwards.");
      } catch (Throwable e) {
         FaultUtil.setExceptionInFuture(future, e);
      }
   }

   /**
    * No replacement takes place; the failure goes through the future.
    */
   @Override
   public void replace(PersistentDiskId self, ReplaceSpec spec, Future<Void> future) {
      try {
        throw new UnsupportedOperationException("Replace operation failed. View Composer is no longer supported from 8.1 onwards.");
      } catch (Throwable e) {
         FaultUtil.setExceptionInFuture(future, e);
      }
   }

   /**
    * No incompatibility reasons are computed for any spec in the array.
    */
   @Override
   public void previewRecreateMachines(RecreateMachineSpec[] spec, Future<PersistentDiskIncompatibleReasons[]> future) {
      try {
         throw new UnsupportedOperationException("PreviewRecreateMachines operation failed. View Composer is no longer supported from 8.1 onwards.");
      } catch (Throwable e) {
         FaultUtil.setExceptionInFuture(future, e);
      }
   }

   /**
    * The whole batch fails as one through a single future, not per spec.
    */
   @Override
   public void recreateMachines(RecreateMachineSpec[] spec, Future<PersistentDiskRecreateMachineInfo[]> future) {
      try {
         throw new UnsupportedOperationException("RecreateMachines operation failed. View Composer is no longer supported from 8.1 onwards.");
      } catch (Throwable e) {
         FaultUtil.setExceptionInFuture(future, e);
      }
   }
}
