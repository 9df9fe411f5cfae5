/*
 * Exposes create, get, update and delete of message clients as asynchronous managed-object
 * operations. Each call fetches the caller's ViewAPIContext, builds a new MessageClientManager
 * from it, and passes the arguments straight through. The result, or any failure, is delivered
 * through the supplied Future rather than returned or thrown, so callers read the outcome only
 * from the future.
 */
package com.solbevo.vdi.vlsi.server.utils;

import com.solbevo.vdi.vlsi.binding.vdi.entity.MessageClientId;
import com.solbevo.vdi.vlsi.binding.vdi.utils.MessageClient;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class MessageClientServer extends ManagedObjectBase implements MessageClient {

    /**
     * The managed-object id and adapter server are handed unchanged to ManagedObjectBase; this
     * class keeps no fields of its own.
     */
    public MessageClientServer(String moId, AdapterServer server) {
        super(moId, server);
    }

    /* ----------------------------------------------------------------------
     * create
     * ---------------------------------------------------------------------- */

    @Override
    public void create(String clientUuid, String clientType, String[] pemCertificates,
                       Future<MessageClientInfo> future) {
        try {
            // The context is read inside the try, so a failure to obtain it is also reported
            // through the future.
            final ViewAPIContext ctx = ViewAPIContext.get();
            // A fresh manager per request means no state is shared between calls on this object.
            MessageClientManager manager = new MessageClientManager(ctx);
            MessageClientInfo ret = manager.create(clientUuid, clientType, pemCertificates);
            // The future is set only after the manager call returns, so a failure never leaves a
            // partly set result.
            future.set(ret);
        } catch (Throwable t) {
            // Catching Throwable routes errors as well as exceptions into the future instead of
            // letting them escape to the server.
            FaultUtil.setExceptionInFuture(future, t);
        }
    }

    /* ----------------------------------------------------------------------
     * get
     * ---------------------------------------------------------------------- */

    @Override
    public void get(MessageClientId id, Future<MessageClientInfo> future) {
        try {
            final ViewAPIContext ctx = ViewAPIContext.get();
            MessageClientManager manager = new MessageClientManager(ctx);
            MessageClientInfo ret = manager.get(id);
            future.set(ret);
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(future, t);
        }
    }

    /* ----------------------------------------------------------------------
     * update
     * ---------------------------------------------------------------------- */

    @Override
    public void update(MessageClientId id, String[] pemCertificates, Future<MessageClientInfo> future) {
        try {
            final ViewAPIContext ctx = ViewAPIContext.get();
            MessageClientManager manager = new MessageClientManager(ctx);
            MessageClientInfo ret = manager.update(id, pemCertificates);
            future.set(ret);
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(future, t);
        }
    }

    /* ----------------------------------------------------------------------
     * delete
     * ---------------------------------------------------------------------- */

    @Override
    public void delete(MessageClientId id, Future<MessageClientInfo> future) {
        try {
            final ViewAPIContext ctx = ViewAPIContext.get();
            MessageClientManager manager = new MessageClientManager(ctx);
            MessageClientInfo ret = manager.delete(id);
            future.set(ret);
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(future, t);
        }
    }
}
