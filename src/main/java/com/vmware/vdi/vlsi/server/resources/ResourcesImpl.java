/*
 * Hands out fixed references to nine resource services through asynchronous getters. The
 * constructor takes each service once and keeps only its managed object reference. Each getter
 * then completes the caller's future with the matching stored reference, so the values never
 * change after construction and no lookup happens per call.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.vlsi.binding.vdi.resources.Application;
import com.vmware.vdi.vlsi.binding.vdi.resources.ApplicationIcon;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop;
import com.vmware.vdi.vlsi.binding.vdi.resources.Farm;
import com.vmware.vdi.vlsi.binding.vdi.resources.Machine;
import com.vmware.vdi.vlsi.binding.vdi.resources.PersistentDisk;
import com.vmware.vdi.vlsi.binding.vdi.resources.PersistentDiskQueryService;
import com.vmware.vdi.vlsi.binding.vdi.resources.RDSServer;
import com.vmware.vdi.vlsi.binding.vdi.resources.RegisteredPhysicalMachine;
import com.vmware.vdi.vlsi.binding.vdi.resources.Resources;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class ResourcesImpl extends ManagedObjectBase implements Resources {

   /**
    * Each field is final and holds only the reference taken from the service passed to the
    * constructor, not the service object itself, so callers get a handle to the service rather
    * than the implementation.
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

   /**
    * Every service argument must be non-null, because _getRef is called on each one at once; a
    * null argument throws NullPointerException and the object is never built.
    */
   public ResourcesImpl(final String moId,
                        final AdapterServer server,
                        final Desktop desktop,
                        final Machine machine,
                        final RegisteredPhysicalMachine registeredPhysicalMachine,
                        final ApplicationIcon applicationIcon,
                        final Application application,
                        final RDSServer rdsServer,
                        final Farm farm,
                        final PersistentDisk persistentDisk,
                        final PersistentDiskQueryService persistentDiskQueryService) {
      // The moId and adapter server go to ManagedObjectBase; this class keeps no state beyond the
      // nine references.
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

   /**
    * Sets the future synchronously with the stored desktop reference instead of returning it, so
    * the answer is ready as soon as the method returns.
    */
   public void getDesktop(final Future<ManagedObjectReference> f) {
      f.set(this.desktop);
   }

   public void getMachine(final Future<ManagedObjectReference> f) {
      f.set(this.machine);
   }

   public void getRegisteredPhysicalMachine(final Future<ManagedObjectReference> f) {
      f.set(this.registeredPhysicalMachine);
   }

   public void getApplication(final Future<ManagedObjectReference> f) {
      f.set(this.application);
   }

   public void getRdsServer(final Future<ManagedObjectReference> f) {
      f.set(this.rdsServer);
   }

   public void getFarm(final Future<ManagedObjectReference> f) {
      f.set(this.farm);
   }

   /**
    * The icon reference is served the same way as the others, even though its getter sits apart
    * from the constructor order.
    */
   public void getApplicationIcon(final Future<ManagedObjectReference> f) {
      f.set(this.applicationIcon);
   }

   public void getPersistentDisk(final Future<ManagedObjectReference> f) {
      f.set(this.persistentDisk);
   }

   /**
    * Follows the same pattern: f is set with the reference captured at construction.
    */
   public void getPersistentDiskQueryService(final Future<ManagedObjectReference> f) {
      f.set(this.persistentDiskQueryService);
   }
}
