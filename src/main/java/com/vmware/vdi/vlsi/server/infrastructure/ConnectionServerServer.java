/*
 * Exposes Connection Server operations as a managed object. Each method builds a new
 * ConnectionServerManager from the current ViewAPIContext and makes one manager call. It then
 * completes the caller's Future with the result, or with no value for void operations. No state is
 * kept between calls, because each request gets its own manager. Any Throwable, including Errors,
 * goes to FaultUtil.setExceptionInFuture, so failures reach the client through the Future instead
 * of being thrown from the method.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.entity.ConnectionServerId;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.ConnectionServer;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

/**
 * The server-side implementation of the ConnectionServer managed object.  All
 * methods simply delegate to a helper manager class provided to contain the
 * actual implementation.
 */
public class ConnectionServerServer extends ManagedObjectBase implements ConnectionServer {

   /**
     * Constructs a ConnectionServerServer with the specified object ID.
     *
     * @param moId ConnectionServer object ID
     */
   public ConnectionServerServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   /**
    * Completes f with the ConnectionServerInfo the manager returns for csId.
    */
   public void get(ConnectionServerId csId, Future<ConnectionServerInfo> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         ConnectionServerManager mgr = new ConnectionServerManager(ctx);
         f.set(mgr.get(csId));
      } catch (Throwable t) { FaultUtil.setExceptionInFuture(f, t); }    
   }

   /**
    * Applies updateMap to the given server. f.set() runs only if mgr.update returns without
    * throwing; otherwise f receives the fault.
    */
   public void update(ConnectionServerId csId, MapEntry[] updateMap,
                      Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         ConnectionServerManager mgr = new ConnectionServerManager(ctx);
         mgr.update(csId, updateMap);
         f.set();
      } catch (Throwable t) { FaultUtil.setExceptionInFuture(f, t); }    
   }

   /**
    * Completes f with the manager's array of all Connection Server infos.
    */
   public void list(Future<ConnectionServerInfo[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         ConnectionServerManager mgr = new ConnectionServerManager(ctx);
         f.set(mgr.list());
      } catch (Throwable t) { FaultUtil.setExceptionInFuture(f, t); }    
   }

   public void getKnownDomains(Future<String[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         ConnectionServerManager mgr = new ConnectionServerManager(ctx);
         f.set(mgr.getKnownDomains());
      } catch (Throwable t) { FaultUtil.setExceptionInFuture(f, t); }    
   }

   /**
    * Answers the API's getTags with the manager's getConnectionServerTags result.
    */
   public void getTags(Future<String[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         ConnectionServerManager mgr = new ConnectionServerManager(ctx);
         f.set(mgr.getConnectionServerTags());
      } catch (Throwable t) { FaultUtil.setExceptionInFuture(f, t); }    
   }

   /**
    * Delegates to backupVDMServer for csId and completes f only after that call returns normally.
    */
   public void backupNow(ConnectionServerId csId, Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         ConnectionServerManager mgr = new ConnectionServerManager(ctx);
         mgr.backupVDMServer(csId);
         f.set();
      } catch (Throwable t) { FaultUtil.setExceptionInFuture(f, t); }
   }
}
