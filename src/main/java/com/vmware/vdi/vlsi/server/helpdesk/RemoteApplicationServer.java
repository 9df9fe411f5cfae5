/*
 * Exposes the two remote-application helpdesk operations as a managed object. Each call takes the
 * thread's current API context and builds a fresh RemoteApplicationManager for it. The result or
 * any failure is then delivered through the supplied Future rather than returned or thrown.
 */
package com.vmware.vdi.vlsi.server.helpdesk;

import com.vmware.vdi.vlsi.binding.vdi.entity.SessionId;
import com.vmware.vdi.vlsi.binding.vdi.helpdesk.RemoteApplication;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class RemoteApplicationServer extends ManagedObjectBase implements RemoteApplication {
   public RemoteApplicationServer(String id, AdapterServer adapter) {
      super(id, adapter);
   }

   public void getS4BPairingMode(SessionId id, Future<String> f) {
      try {
         ViewAPIContext apiCtx = ViewAPIContext.get();
         RemoteApplicationManager mgr = new RemoteApplicationManager(apiCtx);
         f.set(mgr.getS4BPairingMode(id));
      } catch (Throwable t) {
         // Catching Throwable hands every failure, errors included, to FaultUtil for this Future
         // instead of letting it escape the call.
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   public void endApplication(SessionId id, String applicationId, Future<Void> f) {
      try {
         ViewAPIContext apiCtx = ViewAPIContext.get();
         RemoteApplicationManager mgr = new RemoteApplicationManager(apiCtx);
         mgr.endApplication(id, applicationId);
         // The Void future is completed only after endApplication returned without throwing.
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

}
