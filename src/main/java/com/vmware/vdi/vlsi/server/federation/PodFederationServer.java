/*
 * Exposes the pod federation API as a managed object. Each method takes the ViewAPIContext of the
 * current call, creates a fresh PodFederationManager and runs one operation. It then completes the
 * Future with the result, or stores any Throwable in the Future, so no exception leaves these
 * methods.
 */
package com.vmware.vdi.vlsi.server.federation;

import com.vmware.vdi.vlsi.binding.vdi.entity.PodId;
import com.vmware.vdi.vlsi.binding.vdi.federation.PodFederation;
import com.vmware.vdi.vlsi.binding.vdi.task.Task;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.binding.vdi.util.SecureString;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

/**
 * Holds no state of its own; all per-request data lives in the context and manager created inside
 * each call.
 */
public class PodFederationServer extends ManagedObjectBase implements PodFederation {
   public PodFederationServer(String moid, AdapterServer server) {
	   super(moid, server);
   }

   @Override
   public void eject(PodId podId, Future<Void> f)
   {
      try {
         // Fetched inside the try, so a failure to get the context is also delivered through the
         // Future.
         final ViewAPIContext ctx = ViewAPIContext.get();
         PodFederationManager manager = new PodFederationManager(ctx);
         manager.eject(podId);
         // Void futures are completed only after the manager call returns without throwing.
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void get(Future<PodFederationInfo> f)
   {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         PodFederationManager manager = new PodFederationManager(ctx);
         // Also completes with a null result when the manager returns null.
         f.set(manager.get());
      } catch(Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void initialize(Future<Task.TaskInfo> f)
   {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         PodFederationManager manager = new PodFederationManager(ctx);
         f.set(manager.initialize());
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void join(String remotePodAddress, String userName, SecureString password, Future<Task.TaskInfo> f)
   {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         PodFederationManager manager = new PodFederationManager(ctx);
         // The SecureString is passed through unchanged; the manager unpacks it.
         f.set(manager.join(remotePodAddress, userName, password));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void uninitialize(Future<Task.TaskInfo> f)
   {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         PodFederationManager manager = new PodFederationManager(ctx);
         f.set(manager.uninitialize());
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void unjoin(Future<Task.TaskInfo> f)
   {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         PodFederationManager manager = new PodFederationManager(ctx);
         f.set(manager.unjoin());
      } catch(Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void update(MapEntry[] changes, Future<Void> f)
   {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         PodFederationManager manager = new PodFederationManager(ctx);
         manager.update(changes);
         f.set();
      } catch(Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void rotateKeypair(int retainLatestKeyPair, Future<Void> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         PodFederationManager manager = new PodFederationManager(ctx);
         manager.rotateKeypair(retainLatestKeyPair);
         f.set();
      } catch(Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
