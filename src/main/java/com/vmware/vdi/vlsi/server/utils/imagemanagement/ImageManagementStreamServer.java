/*
 * Exposes the stream manager's operations as a managed object. Each call builds a new
 * ImageManagementStreamManager from the context returned by ViewAPIContext.get(). Results are
 * delivered through the supplied future. Any Throwable, including faults raised by the manager, is
 * passed to FaultUtil.setExceptionInFuture instead of being thrown to the caller.
 */
package com.vmware.vdi.vlsi.server.utils.imagemanagement;

import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementStream;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class ImageManagementStreamServer extends ManagedObjectBase implements ImageManagementStream {

    public ImageManagementStreamServer(String moId, AdapterServer server) {
        super(moId, server);
    }

    @Override
    public void createStreams(ImageManagementStreamBase[] bases, Future<ImageManagementStreamId[]> f) {
        try {
            final ViewAPIContext apiCtx = ViewAPIContext.get();
            final ImageManagementStreamManager mgr = new ImageManagementStreamManager(apiCtx);
            // A partial failure in bulk creation reaches the caller as the future's exception, so
            // the per-slot ID array is not set on the future in that case.
            f.set (mgr.createStreams(bases));
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void delete(ImageManagementStreamId id, Future<Void> f) {
        try {
            final ViewAPIContext apiCtx = ViewAPIContext.get();
            final ImageManagementStreamManager mgr = new ImageManagementStreamManager(apiCtx);
            mgr.delete(id);
            // A no-argument set completes the Void future only after delete has finished without
            // throwing.
            f.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void get(ImageManagementStreamId id, Future<ImageManagementStreamInfo> f) {
        try {
            final ViewAPIContext apiCtx = ViewAPIContext.get();
            final ImageManagementStreamManager mgr = new ImageManagementStreamManager(apiCtx);
            f.set(mgr.get(id));
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void listBySpec(ImageManagementStreamQuerySpec spec, Future<ImageManagementStreamInfo[]> f) {
        try {
            final ViewAPIContext apiCtx = ViewAPIContext.get();
            final ImageManagementStreamManager mgr = new ImageManagementStreamManager(apiCtx);
            f.set(mgr.listBySpec(spec));
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    @Override
    public void update(ImageManagementStreamId id, MapEntry[] updates, Future<Void> f) {
        try {
            final ViewAPIContext apiCtx = ViewAPIContext.get();
            final ImageManagementStreamManager mgr = new ImageManagementStreamManager(apiCtx);
            // Any failed update is reported through the future, and the manager has already
            // emitted its failed-update event in its finally block.
            mgr.update(id, updates);
            f.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }

    }
}
