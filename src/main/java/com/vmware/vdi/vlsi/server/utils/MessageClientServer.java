/*
 * Exposes the message-client operations as a managed object. Each of the four calls reads the
 * ViewAPIContext of the current request, builds a fresh MessageClientManager with it, delegates to
 * the matching manager method and sets the result on the future. No manager or context is kept
 * between calls, so each call works only with its own request context.
 */
package com.vmware.vdi.vlsi.server.utils;

import com.vmware.vdi.vlsi.binding.vdi.entity.MessageClientId;
import com.vmware.vdi.vlsi.binding.vdi.utils.MessageClient;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class MessageClientServer extends ManagedObjectBase implements MessageClient {
   public MessageClientServer(final String moId, final AdapterServer server) {
      super(moId, server);
   }

   /**
    * This layer does no checking of its own; clientUuid, clientType and the PEM array reach the
    * manager as received.
    */
   @Override
   public void create(final String clientUuid, final String clientType, final String[] pemCertificates,
            final Future<MessageClient.MessageClientInfo> future) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         MessageClientManager manager = new MessageClientManager(ctx);
         MessageClient.MessageClientInfo ret = manager.create(clientUuid, clientType, pemCertificates);
         future.set(ret);
      } catch (final Throwable t) {
         // Catching Throwable rather than Exception means errors are also handed to the future
         // through FaultUtil instead of escaping the call.
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void get(final MessageClientId id, final Future<MessageClient.MessageClientInfo> future) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         MessageClientManager manager = new MessageClientManager(ctx);
         MessageClient.MessageClientInfo ret = manager.get(id);
         future.set(ret);
      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void update(final MessageClientId id, final String[] pemCertificates,
            final Future<MessageClient.MessageClientInfo> future) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         MessageClientManager manager = new MessageClientManager(ctx);
         MessageClient.MessageClientInfo ret = manager.update(id, pemCertificates);
         future.set(ret);
      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void delete(final MessageClientId id, final Future<MessageClient.MessageClientInfo> future) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         MessageClientManager manager = new MessageClientManager(ctx);
         MessageClient.MessageClientInfo ret = manager.delete(id);
         future.set(ret);
      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }
}
