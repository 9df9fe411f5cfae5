/*
 * Exposes Active Directory container lookups as a managed object, and every operation has the same
 * shape. It reads the caller's ViewAPIContext, builds a fresh ADContainerManager around it, and
 * completes the supplied Future with the manager's result. No state is kept between calls, since
 * each method creates its own manager. Any Throwable is handed to FaultUtil.setExceptionInFuture,
 * so callers see failures through the future rather than as exceptions thrown from these methods.
 */
package com.vmware.vdi.vlsi.server.utils;

import com.vmware.vdi.adamwrapper.exceptions.DirectoryQueryException;
import com.vmware.vdi.vlsi.binding.vdi.entity.ADContainerId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ADDomainId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ViewComposerDomainAdministratorId;
import com.vmware.vdi.vlsi.binding.vdi.utils.ADContainer;
import com.vmware.vdi.vlsi.rest.internal.ad.ADContainerInternal;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class ADContainerServer extends ManagedObjectBase implements ADContainer, ADContainerInternal {

   /**
    * Only forwards the managed-object id and adapter server to ManagedObjectBase; the class keeps
    * no fields of its own.
    */
   public ADContainerServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void listByDomain(ADDomainId domain, Future<ADContainerInfo[]> f) {
      // Catching Throwable rather than Exception routes errors as well as exceptions into the
      // future instead of letting them escape the method.
      try {
         // The context is read at call time, so the manager works against the request currently
         // being served.
         ViewAPIContext ctx = ViewAPIContext.get();
         ADContainerManager mgr = new ADContainerManager(ctx);
         f.set(mgr.listByDomain(domain));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void findContainersByDomain(ADDomainId domain, String containerName,
            Future<ADContainerInfo[]> future) throws DirectoryQueryException {
      // The method declares DirectoryQueryException, but its whole body sits in this try, so a
      // directory failure reaches the caller through the future, not as a thrown exception.
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         ADContainerManager mgr = new ADContainerManager(ctx);
         future.set(mgr.findContainersByDomain(domain, containerName));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);

      }
   }

   @Override
   public void findContainerRDNByDomain(ADDomainId domain, String containerRDN,
            Future<ADContainerInfo[]> future) throws DirectoryQueryException {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         ADContainerManager mgr = new ADContainerManager(ctx);
         // Passing false is the only difference from findContainersByRDNContext, which calls the
         // same manager method with true.
         future.set(mgr.findContainerRDNByDomain(domain, containerRDN, false));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);

      }

   }

   @Override
   public void findContainersByRDNContext(ADDomainId domain, String containerRDN,
            Future<ADContainerInfo[]> future) throws DirectoryQueryException {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         ADContainerManager mgr = new ADContainerManager(ctx);
         // Same manager call as findContainerRDNByDomain above, with the final flag set to true.
         future.set(mgr.findContainerRDNByDomain(domain, containerRDN, true));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);

      }

   }

   @Override
   public void getContainerByDomain(ADDomainId domain, ADContainerId containerId,
            Future<ADContainerInfo> future) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         ADContainerManager mgr = new ADContainerManager(ctx);
         future.set(mgr.getContainerByDomain(domain, containerId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void getDefaultADContainer(ADDomainId domain, Future<ADContainerInfo> future) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         ADContainerManager mgr = new ADContainerManager(ctx);
         // The domain id is passed through without checks here, so handling of a null or unknown
         // domain is left to the manager.
         future.set(mgr.getDefaultADContainer(domain));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void listByViewComposerDomainAdministrator(
            ViewComposerDomainAdministratorId domainAdministrator,
            Future<ADContainerInfo[]> future) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         ADContainerManager mgr = new ADContainerManager(ctx);
         // Unlike the other lookups, this one is keyed by a View Composer domain administrator id
         // rather than an AD domain id.
         future.set(mgr.listByViewComposerDomainAdministrator(domainAdministrator));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }
}
