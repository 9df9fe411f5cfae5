/*
 * Exposes image management stream operations (create, delete, get, list by query spec and update)
 * as a managed object. Every method reads the ViewAPIContext, builds a fresh
 * ImageManagementStreamManager around it, delegates the work to it and reports the outcome through
 * the supplied Future rather than a return value. No state is kept between calls, so the methods
 * can be called in any order. Any Throwable is caught and passed to FaultUtil, so a failure
 * reaches the caller as a failed future instead of escaping the method.
 */
package com.solbevo.vdi.vlsi.server.utils.imagemanagement;

import com.solbevo.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementStream;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class ImageManagementStreamServer extends ManagedObjectBase implements ImageManagementStream {
    /**
     * The identifier and adapter go straight to ManagedObjectBase; this class adds no fields of
     * its own.
     */
    public ImageManagementStreamServer(String mobid, AdapterServer adapter) {
        super(mobid, adapter);
    }

    public void createStreams(ImageManagementStreamBase[] streams, Future<ImageManagementStreamId[]> future) {
        try {
            // The context is fetched on each call rather than stored, so each request is handled
            // with the context that is current when it runs.
            ViewAPIContext context = ViewAPIContext.get();
            // A new manager per call means nothing is shared between requests through this object.
            ImageManagementStreamManager manager = new ImageManagementStreamManager(context);
            ImageManagementStreamId[] result = manager.createStreams(streams);
            future.set(result);
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(future, t);
        }
    }

    public void delete(ImageManagementStreamId id, Future<Void> future) {
        try {
            ViewAPIContext context = ViewAPIContext.get();
            ImageManagementStreamManager manager = new ImageManagementStreamManager(context);
            manager.delete(id);
            // set() with no argument completes a Future<Void> that has no result value.
            future.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(future, t);
        }
    }

    public void get(ImageManagementStreamId id, Future<ImageManagementStreamInfo> future) {
        try {
            ViewAPIContext context = ViewAPIContext.get();
            ImageManagementStreamManager manager = new ImageManagementStreamManager(context);
            ImageManagementStreamInfo result = manager.get(id);
            future.set(result);
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(future, t);
        }
    }

    public void listBySpec(ImageManagementStreamQuerySpec spec, Future<ImageManagementStreamInfo[]> future) {
        try {
            ViewAPIContext context = ViewAPIContext.get();
            ImageManagementStreamManager manager = new ImageManagementStreamManager(context);
            ImageManagementStreamInfo[] result = manager.listBySpec(spec);
            future.set(result);
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(future, t);
        }
    }

    public void update(ImageManagementStreamId id, MapEntry[] attributes, Future<Void> future) {
        try {
            ViewAPIContext context = ViewAPIContext.get();
            ImageManagementStreamManager manager = new ImageManagementStreamManager(context);
            manager.update(id, attributes);
            future.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(future, t);
        }
    }
}
