/*
 * Exposes the secondary credentials operations as a managed object. Each of the five calls takes
 * the current ViewAPIContext, builds a fresh SecondaryCredentialsManager for it and completes the
 * given future with the result. Any Throwable, faults and errors alike, is caught and set on the
 * future, so nothing is thrown back to the caller.
 */
package com.vmware.vdi.vlsi.server.users;

import com.vmware.vdi.vlsi.binding.vdi.entity.SecondaryCredentialsId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.users.SecondaryCredentials;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class SecondaryCredentialsServer extends ManagedObjectBase implements SecondaryCredentials {
   /**
    * moId and server are passed straight to ManagedObjectBase.
    */
   public SecondaryCredentialsServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void create(SecondaryCredentialsSpec spec, Future<SecondaryCredentialsId> f){
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         SecondaryCredentialsManager manager = new SecondaryCredentialsManager(ctx);
         // The future gets the id that create found, which is null when the lookup matched no
         // entry.
         f.set(manager.create(spec));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   /**
    * A fault from get, such as entity not found or missing privilege, is set on the future
    * rather than thrown from this method.
    */
   @Override
   public void get(SecondaryCredentialsId id, Future<SecondaryCredentialsInfo> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         SecondaryCredentialsManager manager = new SecondaryCredentialsManager(ctx);
         f.set(manager.get(id));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void list(UserOrGroupId ownerId, Future<SecondaryCredentialsInfo[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         SecondaryCredentialsManager manager = new SecondaryCredentialsManager(ctx);
         // An owner with no entries yields an empty array, not a fault.
         f.set(manager.list(ownerId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }

   }

   @Override
   public void update(SecondaryCredentialsId id, MapEntry[] updates, Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         SecondaryCredentialsManager manager = new SecondaryCredentialsManager(ctx);
         manager.update(id, updates);
         // update returns nothing, so the future is completed with no value, and only after update
         // has returned.
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void delete(SecondaryCredentialsId id, DeleteSpec deleteSpec, Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         SecondaryCredentialsManager manager = new SecondaryCredentialsManager(ctx);
         manager.delete(id, deleteSpec);
         // Same as update: completion happens only once the delete message succeeded.
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
