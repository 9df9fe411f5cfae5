package com.vmware.vdi.vlsi.server.helpdesk;

import com.vmware.vdi.vlsi.binding.vdi.entity.SessionId;
import com.vmware.vdi.vlsi.binding.vdi.helpdesk.ViewClient;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

/*
 * Server API class for the ViewPod.ViewClient interface.
 */
public class ViewClientServer extends ManagedObjectBase implements ViewClient {
   /**
    * Create a ViewClient instance.
    *
    * @param id      the ManagedObjectReference of the ViewClient instance
    * @param adapter the AdapterServer to which the instance is related.
    */
   public ViewClientServer(final String id, final AdapterServer adapter) {
      super(id, adapter);
   }

   /**
    * A null info from the manager completes the future with null. Any Throwable is delivered as an
    * exception in the future instead.
    */
   @Override
   public void get(final SessionId sessionId, final Future<ViewClientInfo> f) {
      try {
         final ViewAPIContext apiCtx = ViewAPIContext.get();
         final ViewClientManager mgr = new ViewClientManager(apiCtx);
         f.set(mgr.get(sessionId));

      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
