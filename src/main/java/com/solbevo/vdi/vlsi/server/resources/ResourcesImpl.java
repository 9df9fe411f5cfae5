/*
 * Acts as a root managed object that hands out references to nine resource services: desktop,
 * machine, registered physical machine, application icon, application, RDS server, farm,
 * persistent disk and persistent disk query service. The constructor receives each service once
 * and keeps only its managed object reference. Every getter completes the supplied future with the
 * matching stored reference, so no getter does a lookup, and each returns the same reference on
 * every call.
 */
package com.solbevo.vdi.vlsi.server.resources;

import com.solbevo.vdi.vlsi.binding.vdi.resources.Application;
import com.solbevo.vdi.vlsi.binding.vdi.resources.ApplicationIcon;
import com.solbevo.vdi.vlsi.binding.vdi.resources.Desktop;
import com.solbevo.vdi.vlsi.binding.vdi.resources.Farm;
import com.solbevo.vdi.vlsi.binding.vdi.resources.Machine;
import com.solbevo.vdi.vlsi.binding.vdi.resources.PersistentDisk;
import com.solbevo.vdi.vlsi.binding.vdi.resources.PersistentDiskQueryService;
import com.solbevo.vdi.vlsi.binding.vdi.resources.RDSServer;
import com.solbevo.vdi.vlsi.binding.vdi.resources.RegisteredPhysicalMachine;
import com.solbevo.vdi.vlsi.binding.vdi.resources.Resources;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class ResourcesImpl
      extends ManagedObjectBase
      implements Resources {

   /**
    * Each is set once in the constructor and never reassigned, so each getter's answer is fixed
    * for the life of this object.
    */
   private final ManagedObjectReference desktop;
   private final ManagedObjectReference machine;
   private final ManagedObjectReference registeredPhysicalMachine;
   private final ManagedObjectReference applicationIcon;
   private final ManagedObjectReference application;
   private final ManagedObjectReference rdsServer;
   private final ManagedObjectReference farm;
   private final ManagedObjectReference persistentDisk;
   private final ManagedObjectReference persistentDiskQueryService;

   public ResourcesImpl(
         String moId, AdapterServer server,
         Desktop desktop,
         Machine machine,
         RegisteredPhysicalMachine registeredPhysicalMachine,
         ApplicationIcon applicationIcon,
         Application application,
         RDSServer rdsServer,
         Farm farm,
         PersistentDisk persistentDisk,
         PersistentDiskQueryService persistentDiskQueryService) {
      // The base class gets the moId and adapter server before the references are taken; each
      // service argument must be non-null, since _getRef is called on it directly.
      super(moId, server);
      this.desktop = desktop._getRef();
      this.machine = machine._getRef();
      this.registeredPhysicalMachine = registeredPhysicalMachine._getRef();
      this.applicationIcon = applicationIcon._getRef();
      this.application = application._getRef();
      this.rdsServer = rdsServer._getRef();
      this.farm = farm._getRef();
      this.persistentDisk = persistentDisk._getRef();
      this.persistentDiskQueryService = persistentDiskQueryService._getRef();
   }

   @Override
   public void getDesktop(Future<ManagedObjectReference> f) {
      // The future is set within the call itself; the getter does nothing else with it.
      f.set(desktop);
   }

   @Override
   public void getMachine(Future<ManagedObjectReference> f) {
      f.set(machine);
   }

   @Override
   public void getRegisteredPhysicalMachine(Future<ManagedObjectReference> f) {
      f.set(registeredPhysicalMachine);
   }

   @Override
   public void getApplication(Future<ManagedObjectReference> f) {
      f.set(application);
   }

   @Override
   public void getRdsServer(Future<ManagedObjectReference> f) {
      f.set(rdsServer);
   }

   @Override
   public void getFarm(Future<ManagedObjectReference> f) {
      f.set(farm);
   }

   @Override
   public void getApplicationIcon(Future<ManagedObjectReference> f) {
      f.set(applicationIcon);
   }

   @Override
   public void getPersistentDisk(Future<ManagedObjectReference> f) {
      f.set(persistentDisk);
   }

   @Override
   public void getPersistentDiskQueryService(Future<ManagedObjectReference> f) {
      // Same pattern as every other getter: the stored reference is set on the future unchanged.
      f.set(persistentDiskQueryService);
   }

}
