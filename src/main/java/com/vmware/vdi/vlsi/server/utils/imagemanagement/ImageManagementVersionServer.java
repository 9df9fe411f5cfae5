/*
 * Exposes image-management version operations as a stateless managed object. Each method reads the
 * caller's ViewAPIContext, builds a fresh ImageManagementVersionManager for that one call,
 * delegates to it, and then completes the supplied Future. The Future gets the manager's result,
 * or an empty completion for the void operations. Any Throwable raised along that path, including
 * one from the context lookup or the manager constructor, goes into the Future through FaultUtil
 * instead of leaving the method. Callers therefore see both results and failures only through the
 * Future.
 */
package com.vmware.vdi.vlsi.server.utils.imagemanagement;

import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementVersionId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementVersion;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class ImageManagementVersionServer extends ManagedObjectBase implements ImageManagementVersion {

    /**
     * The managed object id and adapter server are handed unchanged to ManagedObjectBase.
     */
    public ImageManagementVersionServer(String moId, AdapterServer adapterServer) {
        super(moId, adapterServer);
    }

    @Override
    public void createVersions(ImageManagementVersionBase[] imageManagementVersion,
            Future<ImageManagementVersionId[]> responseFuture) {

        try {
            // The context is fetched inside the try, so a failure here is reported through the
            // future like any other.
            ViewAPIContext viewAPIContext = ViewAPIContext.get();
            ImageManagementVersionManager imageManagementVersionManager = new ImageManagementVersionManager(viewAPIContext);

            // The future is set only after createVersions returns; if it throws, the catch block
            // completes the future instead.
            responseFuture.set(imageManagementVersionManager.createVersions(imageManagementVersion));

        } catch (Throwable t) {
            // Catching Throwable rather than Exception means even Errors become faults on the
            // future rather than escaping to the caller thread.
            FaultUtil.setExceptionInFuture(responseFuture, t);
        }
    }

    @Override
    public void delete(ImageManagementVersionId imageManagementVersionId, Future<Void> responseFuture) {
        try {
            ViewAPIContext viewAPIContext = ViewAPIContext.get();
            ImageManagementVersionManager imageManagementVersionManager = new ImageManagementVersionManager(viewAPIContext);

            // If delete throws, the set() on the next line is skipped, so the future is completed
            // exactly once, either empty or with the fault.
            imageManagementVersionManager.delete(imageManagementVersionId);
            responseFuture.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(responseFuture, t);
        }
    }

    @Override
    public void update(ImageManagementVersionId imageManagementVersionId, MapEntry[] updateSpec, Future<Void> responseFuture) {
        try {
            ViewAPIContext viewAPIContext = ViewAPIContext.get();
            ImageManagementVersionManager imageManagementVersionManager = new ImageManagementVersionManager(viewAPIContext);

            // The update spec array is passed to the manager as received; interpreting its entries
            // is left to the manager.
            imageManagementVersionManager.update(imageManagementVersionId, updateSpec);
            responseFuture.set();
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(responseFuture, t);
        }
    }

    @Override
    public void get(ImageManagementVersionId imageManagementVersionId, Future<ImageManagementVersionInfo> responseFuture) {
        try {
            ViewAPIContext viewAPIContext = ViewAPIContext.get();
            ImageManagementVersionManager imageManagementVersionManager = new ImageManagementVersionManager(viewAPIContext);

            responseFuture.set(imageManagementVersionManager.get(imageManagementVersionId));
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(responseFuture, t);
        }
    }

    @Override
    public void listByImageManagementStream(ImageManagementStreamId imageManagementStreamId, Future<ImageManagementVersionInfo[]> responseFuture) {
        try {
            ViewAPIContext viewAPIContext = ViewAPIContext.get();
            ImageManagementVersionManager imageManagementVersionManager = new ImageManagementVersionManager(viewAPIContext);

            // The array from the manager is passed to the future as is.
            ImageManagementVersionInfo[] imageVersionInfos = imageManagementVersionManager.listByImageManagementStream(imageManagementStreamId);
            responseFuture.set(imageVersionInfos);
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(responseFuture, t);
        }
    }

}
