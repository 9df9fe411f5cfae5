/*
 * Exposes the CEIP managed object to remote callers and delegates each operation to a new
 * CEIPManager built from the current ViewAPIContext. Results and failures go back through the
 * supplied Future, not through return values or thrown exceptions.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.infrastructure.CEIP;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class CEIPServer extends ManagedObjectBase implements CEIP {

   public CEIPServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void get(Future<CEIPInfo> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         CEIPManager manager = new CEIPManager(ctx);
         f.set(manager.get());
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void update(MapEntry[] updates, Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         CEIPManager manager = new CEIPManager(ctx);
         manager.update(updates);
         // Reached only after the update has been written and its event sent; an earlier failure
         // skips this and fills the future with the exception.
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void setLoginType(CEIPLoginTypeSpec type, Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         CEIPManager manager = new CEIPManager(ctx);
         manager.setLoginType(type);
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
