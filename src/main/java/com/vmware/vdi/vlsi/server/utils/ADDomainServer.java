/*
 * Publishes Active Directory domain management as a managed object: listing, binding, unbinding
 * and updating domains, and adding, deleting or updating their auxiliary accounts. Each method
 * reads the current ViewAPIContext, creates a new ADDomainManager for that call and delegates to
 * it. It then completes the Future, while any Throwable goes to FaultUtil.setExceptionInFuture
 * instead of escaping.
 */
package com.vmware.vdi.vlsi.server.utils;

import com.vmware.vdi.vlsi.binding.vdi.entity.ADDomainId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ServiceAccountCredentialsId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.binding.vdi.utils.ADDomain;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class ADDomainServer extends ManagedObjectBase implements ADDomain {

   public ADDomainServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void list(Future<ADDomainInfo[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         ADDomainManager mgr = new ADDomainManager(ctx);
         f.set(mgr.list());
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void bind(ADDomainSpec adDomainSpec, Future<ADDomainId> f) {
      try {
         ViewAPIContext apiCtx = ViewAPIContext.get();
         ADDomainManager mgr = new ADDomainManager(apiCtx);
         // bind returns the new domain's id through the future; the other write operations
         // complete with no value.
         f.set(mgr.bind(adDomainSpec));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void unbind(ADDomainId adDomainId, Future<Void> f) {
      try {
         ViewAPIContext apiCtx = ViewAPIContext.get();
         ADDomainManager mgr = new ADDomainManager(apiCtx);
         // f.set() is reached only after unbind returns normally, so a completed future means the
         // manager finished without throwing; a failure skips it and the catch reports the error
         // instead.
         mgr.unbind(adDomainId);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void update(ADDomainId adDomainId, MapEntry[] updateAttributes, Future<Void> f) {
      try {
         ViewAPIContext apiCtx = ViewAPIContext.get();
         ADDomainManager mgr = new ADDomainManager(apiCtx);
         // updateAttributes is forwarded as given, an array of MapEntry pairs; it is not inspected
         // here, so a null or empty array is left for the manager to accept or reject.
         mgr.update(adDomainId, updateAttributes);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void addAuxiliaryAccounts(ADDomainAuxiliaryAccountSpec spec, Future<Void> f) {
      try {
         ViewAPIContext apiCtx = ViewAPIContext.get();
         ADDomainManager mgr = new ADDomainManager(apiCtx);
         mgr.addAuxiliaryAccounts(spec);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }

   }

   @Override
   public void deleteAuxiliaryAccounts(ADDomainId adDomainId, ServiceAccountCredentialsId[] ids, Future<Void> f) {
      try {
         ViewAPIContext apiCtx = ViewAPIContext.get();
         ADDomainManager mgr = new ADDomainManager(apiCtx);
         // Deletion takes the domain id and the account ids as separate arguments; whether an
         // unknown id is skipped or fails is decided by the manager.
         mgr.deleteAuxiliaryAccounts(adDomainId, ids);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void updateAuxiliaryAccounts(ADDomainAuxiliaryAccountUpdateSpec updateSpec, Future<Void> f) {
      try {
         ViewAPIContext apiCtx = ViewAPIContext.get();
         ADDomainManager mgr = new ADDomainManager(apiCtx);
         mgr.updateAuxiliaryAccounts(updateSpec);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

}
