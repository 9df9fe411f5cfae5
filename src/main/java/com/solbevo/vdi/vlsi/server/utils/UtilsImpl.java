/*
 * Acts as a root object that hands out references to fourteen sub-objects, from advanced settings
 * to cluster. The constructor turns each supplied object into a ManagedObjectReference once and
 * stores it in a final field. Every getter then sets the stored reference into its future, with no
 * lookup, permission check or error handling per call, so a caller first asks this object for a
 * reference and then calls the sub-object it names.
 */
package com.solbevo.vdi.vlsi.server.utils;

import com.solbevo.vdi.vlsi.binding.vdi.utils.ADContainer;
import com.solbevo.vdi.vlsi.binding.vdi.utils.ADDomain;
import com.solbevo.vdi.vlsi.binding.vdi.utils.AdvancedSettings;
import com.solbevo.vdi.vlsi.binding.vdi.utils.CategoryFolder;
import com.solbevo.vdi.vlsi.binding.vdi.utils.Certificate;
import com.solbevo.vdi.vlsi.binding.vdi.utils.Cluster;
import com.solbevo.vdi.vlsi.binding.vdi.utils.InstantCloneEngineDomainAdministrator;
import com.solbevo.vdi.vlsi.binding.vdi.utils.MessageClient;
import com.solbevo.vdi.vlsi.binding.vdi.utils.ResourceSettings;
import com.solbevo.vdi.vlsi.binding.vdi.utils.Utils;
import com.solbevo.vdi.vlsi.binding.vdi.utils.Validator;
import com.solbevo.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagement;
import com.solbevo.vdi.vlsi.binding.vdi.utils.logcollector.LogCollector;
import com.solbevo.vdi.vlsi.binding.vdi.utils.viewcomposer.ViewComposer;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.VirtualCenter;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class UtilsImpl extends ManagedObjectBase implements Utils {
   /**
    * All reference fields are final and set only in the constructor, so each getter always returns
    * the same reference for this object's lifetime.
    */
   private final ManagedObjectReference advancedSettings;
   private final ManagedObjectReference virtualCenter;
   private final ManagedObjectReference viewComposer;
   private final ManagedObjectReference certificate;
   private final ManagedObjectReference adDomain;
   private final ManagedObjectReference adContainer;
   private final ManagedObjectReference instantCloneEngineDomainAdministrator;
   private final ManagedObjectReference categoryFolder;
   private final ManagedObjectReference resourceSettings;
   private final ManagedObjectReference messageClient;
   private final ManagedObjectReference validator;
   private final ManagedObjectReference logCollectorService;
   private final ManagedObjectReference imageManagement;
   private final ManagedObjectReference cluster;

   /**
    * Every argument must be non-null, because _getRef is called on each one; a null argument
    * throws NullPointerException and no object is built.
    */
   public UtilsImpl(String moId, AdapterServer server, AdvancedSettings advancedSettings,
                    VirtualCenter virtualCenter, ViewComposer viewComposer,
                    Certificate certificate, ADDomain adDomain, ADContainer adContainer,
                    InstantCloneEngineDomainAdministrator instantCloneEngineDomainAdministrator,
                    CategoryFolder categoryFolder, ResourceSettings resourceSettings,
                    MessageClient messageClient, Validator validator, ImageManagement imageManagement,
                    LogCollector logCollectorService, Cluster cluster) {
      // The moId and server go to ManagedObjectBase before the references are taken.
      super(moId, server);
      // Only the reference is kept, not the sub-object itself, so the getters hand out references
      // rather than live objects.
      this.advancedSettings = advancedSettings._getRef();
      this.virtualCenter = virtualCenter._getRef();
      this.viewComposer = viewComposer._getRef();
      this.certificate = certificate._getRef();
      this.adDomain = adDomain._getRef();
      this.adContainer = adContainer._getRef();
      this.instantCloneEngineDomainAdministrator = instantCloneEngineDomainAdministrator._getRef();
      this.categoryFolder = categoryFolder._getRef();
      this.resourceSettings = resourceSettings._getRef();
      this.messageClient = messageClient._getRef();
      this.validator = validator._getRef();
      this.logCollectorService = logCollectorService._getRef();
      this.imageManagement = imageManagement._getRef();
      this.cluster = cluster._getRef();
   }

   /**
    * Getters set the future directly and have no try block, since returning a stored field cannot
    * fail.
    */
   @Override
   public void getAdvancedSettings(Future<ManagedObjectReference> f) {
      f.set(this.advancedSettings);
   }

   @Override
   public void getVirtualCenter(Future<ManagedObjectReference> f) {
      f.set(this.virtualCenter);
   }

   @Override
   public void getViewComposer(Future<ManagedObjectReference> f) {
      f.set(this.viewComposer);
   }

   @Override
   public void getCertificate(Future<ManagedObjectReference> f) {
      f.set(this.certificate);
   }

   @Override
   public void getAdDomain(Future<ManagedObjectReference> f) {
      f.set(this.adDomain);
   }

   @Override
   public void getAdContainer(Future<ManagedObjectReference> f) {
      f.set(this.adContainer);
   }

   /**
    * Same pattern as the other getters, split across lines only for length.
    */
   @Override
   public void
      getInstantCloneEngineDomainAdministrator(Future<ManagedObjectReference> f) {
      f.set(this.instantCloneEngineDomainAdministrator);
   }

   @Override
   public void getCategoryFolder(Future<ManagedObjectReference> f) {
      f.set(this.categoryFolder);
   }

   @Override
   public void getResourceSettings(Future<ManagedObjectReference> f) {
      f.set(this.resourceSettings);
   }

   @Override
   public void getMessageClient(Future<ManagedObjectReference> f) {
      f.set(this.messageClient);
   }

   @Override
   public void getValidator(Future<ManagedObjectReference> f) {
      f.set(this.validator);
   }

   /**
    * The parameter is named future here rather than f, but it is handled exactly like the other
    * getters.
    */
   @Override
   public void getLogCollectorService(Future<ManagedObjectReference> future) {
      future.set(this.logCollectorService);
   }

   @Override
   public void getImageManagement(Future<ManagedObjectReference> f) {
      f.set(this.imageManagement);
   }

   /**
    * Last of the fourteen getters; adding a new sub-object needs a constructor parameter, a final
    * field, its assignment and a matching getter like this one.
    */
   @Override
   public void getCluster(Future<ManagedObjectReference> f) {
      f.set(this.cluster);
   }
}
