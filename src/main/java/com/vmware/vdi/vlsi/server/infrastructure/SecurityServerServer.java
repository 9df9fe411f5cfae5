/*
 * Serves get, update and list for security servers as asynchronous calls, building a
 * SecurityServerManager from the current ViewAPIContext for each request. Each of the manager's
 * three methods throws UnsupportedOperationException every time it is called. So every call here
 * ends in its catch block, and the Future is completed with the fault produced by FaultUtil rather
 * than with a value.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.entity.SecurityServerId;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.SecurityServer;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

/**
 * Server side implementation for SecurityServer.
 */
public class SecurityServerServer extends ManagedObjectBase implements SecurityServer {
   public SecurityServerServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void get(SecurityServerId csId, Future<SecurityServerInfo> future) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         SecurityServerManager ssMgr = new SecurityServerManager(ctx);
         // future.set is not reached here, since get throws before it returns.
         future.set(ssMgr.get(csId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void update(SecurityServerId csId, MapEntry[] updateMap, Future<Void> future) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         SecurityServerManager ssMgr = new SecurityServerManager(ctx);
         // update always throws, so the future.set call that follows is never reached.
         ssMgr.update(csId, updateMap);
         future.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void list(Future<SecurityServerInfo[]> future) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         SecurityServerManager ssMgr = new SecurityServerManager(ctx);
         future.set(ssMgr.list());
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }
}
