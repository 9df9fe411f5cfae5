/*
 * Root utilities managed object that hands out references to fourteen sub-service managed objects.
 * The constructor takes each service object and keeps only its ManagedObjectReference. Every
 * getter then completes its future with the stored reference. The set of references is fixed at
 * construction, since all fields are final.
 */
package com.vmware.vdi.vlsi.server.utils;

import com.vmware.vdi.vlsi.binding.vdi.utils.ADContainer;
import com.vmware.vdi.vlsi.binding.vdi.utils.ADDomain;
import com.vmware.vdi.vlsi.binding.vdi.utils.AdvancedSettings;
import com.vmware.vdi.vlsi.binding.vdi.utils.CategoryFolder;
import com.vmware.vdi.vlsi.binding.vdi.utils.Certificate;
import com.vmware.vdi.vlsi.binding.vdi.utils.Cluster;
import com.vmware.vdi.vlsi.binding.vdi.utils.InstantCloneEngineDomainAdministrator;
import com.vmware.vdi.vlsi.binding.vdi.utils.MessageClient;
import com.vmware.vdi.vlsi.binding.vdi.utils.ResourceSettings;
import com.vmware.vdi.vlsi.binding.vdi.utils.Utils;
import com.vmware.vdi.vlsi.binding.vdi.utils.Validator;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagement;
import com.vmware.vdi.vlsi.binding.vdi.utils.logcollector.LogCollector;
import com.vmware.vdi.vlsi.binding.vdi.utils.viewcomposer.ViewComposer;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.VirtualCenter;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class UtilsImpl extends ManagedObjectBase implements Utils {
   /**
    * Each field holds only the reference taken from the matching constructor argument, not the
    * service object itself.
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
    * Arguments are positional and do not follow the field order at the end: imageManagement comes
    * before logCollectorService, so callers must follow the parameter list. Every service argument
    * must be non-null, since _getRef is called on each one.
    */
   public UtilsImpl(final String moId, final AdapterServer server, final AdvancedSettings advancedSettings,
            final VirtualCenter virtualCenter, final ViewComposer viewComposer, final Certificate certificate,
            final ADDomain adDomain, final ADContainer adContainer,
            final InstantCloneEngineDomainAdministrator instantCloneEngineDomainAdministrator,
            final CategoryFolder categoryFolder,
            final ResourceSettings resourceSettings, final MessageClient messageClient,
            final Validator validator, final ImageManagement imageManagement,
            final LogCollector logCollectorService, final Cluster cluster) {
      // The base object is set up with this object's ID and adapter server before any reference is
      // taken.
      super(moId, server);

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

   @Override
   public void getAdvancedSettings(final Future<ManagedObjectReference> f) {
      // Completes immediately with the stored reference, with no request context, permission check
      // or lookup, so repeated calls return the same reference.
      f.set(advancedSettings);
   }

   @Override
   public void getVirtualCenter(final Future<ManagedObjectReference> f) {
      f.set(virtualCenter);
   }

   @Override
   public void getViewComposer(final Future<ManagedObjectReference> f) {
      f.set(viewComposer);
   }

   @Override
   public void getCertificate(final Future<ManagedObjectReference> f) {
      f.set(certificate);
   }

   @Override
   public void getAdDomain(final Future<ManagedObjectReference> f) {
      f.set(adDomain);
   }

   @Override
   public void getAdContainer(final Future<ManagedObjectReference> f) {
      f.set(adContainer);
   }

   @Override
   public void getInstantCloneEngineDomainAdministrator(
            final Future<ManagedObjectReference> f) {
      // Returns the reference taken from the instantCloneEngineDomainAdministrator argument at
      // construction.
      f.set(instantCloneEngineDomainAdministrator);
   }

   @Override
   public void getCategoryFolder(final Future<ManagedObjectReference> f) {
      f.set(categoryFolder);
   }

   @Override
   public void getResourceSettings(final Future<ManagedObjectReference> f) {
      // The reference comes from the object passed as resourceSettings, whichever implementation
      // the caller supplied.
      f.set(resourceSettings);
   }

   @Override
   public void getMessageClient(final Future<ManagedObjectReference> f) {
      f.set(messageClient);
   }

   @Override
   public void getValidator(final Future<ManagedObjectReference> f) {
      f.set(validator);
   }

   @Override
   public void getLogCollectorService(final Future<ManagedObjectReference> future) {
      // Stored from the logCollectorService argument, which comes after imageManagement in the
      // constructor even though its field is declared first.
      future.set(logCollectorService);
   }

   @Override
   public void getImageManagement(final Future<ManagedObjectReference> f) {
      // Stored from the imageManagement argument, the one just before logCollectorService in the
      // constructor.
      f.set(imageManagement);
   }

   @Override
   public void getCluster(final Future<ManagedObjectReference> f) {
      // Returns the reference from the last constructor argument.
      f.set(cluster);
   }
}
