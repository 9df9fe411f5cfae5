/*
 * Exposes image management tag operations as a managed object. Each method looks up the caller's
 * ViewAPIContext and builds a new ImageManagementTagManager for it. It hands the call to that
 * manager, then completes the given future with the result, or with no value for void operations.
 * Any Throwable is routed into the future through FaultUtil instead of being thrown, so callers
 * see failures only through the future.
 */
package com.solbevo.vdi.vlsi.server.utils.imagemanagement;

import com.solbevo.vdi.vlsi.binding.vdi.entity.ImageManagementTagId;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementTag;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class ImageManagementTagServer extends ManagedObjectBase implements ImageManagementTag {

    /**
     * Both arguments go straight to ManagedObjectBase; this class keeps no fields of its own.
     */
    public ImageManagementTagServer(String moId, AdapterServer adapterServer) {
        super(moId, adapterServer);
    }

    @Override
    public void createTags(ImageManagementTagBase[] imageManagementTagSpecs, Future<ImageManagementTagId[]> future) {
        try {
            // The context is looked up on every call rather than stored, so each manager acts for
            // the caller of that request.
            ViewAPIContext ctx = ViewAPIContext.get();
            ImageManagementTagManager manager = new ImageManagementTagManager(ctx);
            // If createTags throws, the future is not set here; the catch reports the failure into
            // it instead.
            future.set(manager.createTags(imageManagementTagSpecs));
        } catch (Throwable e) {
            FaultUtil.setExceptionInFuture(future, e);
        }
    }

    @Override
    public void delete(ImageManagementTagId id, Future<Void> future) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            ImageManagementTagManager manager = new ImageManagementTagManager(ctx);
            manager.delete(id);
            // The future is completed only after delete returns normally; a failed delete goes to
            // the catch, never to set().
            future.set();
        } catch (Throwable e) {
            FaultUtil.setExceptionInFuture(future, e);
        }
    }

    @Override
    public void get(ImageManagementTagId id, Future<ImageManagementTagInfo> future) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            ImageManagementTagManager manager = new ImageManagementTagManager(ctx);
            // The info the manager returns becomes the future's value.
            future.set(manager.get(id));
        } catch (Throwable e) {
            FaultUtil.setExceptionInFuture(future, e);
        }
    }

    @Override
    public void listBySpec(ImageManagementTagQuerySpec spec, Future<ImageManagementTagInfo[]> future) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            ImageManagementTagManager manager = new ImageManagementTagManager(ctx);
            // The manager's array becomes the future's value.
            future.set(manager.listBySpec(spec));
        } catch (Throwable e) {
            FaultUtil.setExceptionInFuture(future, e);
        }
    }

    @Override
    public void update(ImageManagementTagId id, MapEntry[] entries, Future<Void> future) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            ImageManagementTagManager manager = new ImageManagementTagManager(ctx);
            // The entries are passed unchanged; the future completes only if the update returns
            // without throwing.
            manager.update(id, entries);
            future.set();
        } catch (Throwable e) {
            FaultUtil.setExceptionInFuture(future, e);
        }
    }

}
