/*
 * Adapts the BaseImageVm managed-object interface to BaseImageVmManager. Each call gets the
 * current ViewAPIContext, builds a new manager, and completes the Future with its result. Any
 * Throwable, including permission and not-found faults, is placed in the Future instead of being
 * thrown to the caller.
 */
package com.vmware.vdi.vlsi.server.utils.virtualcenter;

import com.vmware.vdi.vlsi.binding.vdi.entity.BaseImageVmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DatacenterId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.BaseImageVm;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class BaseImageVmServer extends ManagedObjectBase implements BaseImageVm {

    public BaseImageVmServer(String moId, AdapterServer server) {
        super(moId, server);
    }


    /**
     * Forwards the nullable filter flag unchanged, and the manager treats null as false.
     */
    @Override
    public void list(
        VirtualCenterId vcId,
        Boolean filterIncompatibleVms,
        Future<BaseImageVmInfo[]> f) {

      try {
          // The context is obtained on each call, so one server object can serve callers with
          // different privileges.
          ViewAPIContext ctx = ViewAPIContext.get();
          BaseImageVmManager baseImageVmManager = new BaseImageVmManager(ctx);
          f.set(baseImageVmManager.list(vcId, filterIncompatibleVms));
      } catch (Throwable t) {
          // Catching Throwable means the Future is completed with a failure whenever the manager
          // or context lookup throws.
          FaultUtil.setExceptionInFuture(f, t);
      }
    }


    @Override
    public void listByDatacenter(
        DatacenterId dcId,
        Boolean filterIncompatibleVms,
        Future<BaseImageVmInfo[]> f) {

      try {
          ViewAPIContext ctx = ViewAPIContext.get();
          BaseImageVmManager baseImageVmManager = new BaseImageVmManager(ctx);
          f.set(baseImageVmManager.listByDatacenter(dcId, filterIncompatibleVms));
      } catch (Throwable t) {
          FaultUtil.setExceptionInFuture(f, t);
      }
    }


    @Override
    public void get(BaseImageVmId id, Future<BaseImageVmInfo> f) {
        try {
            ViewAPIContext ctx = ViewAPIContext.get();
            BaseImageVmManager baseImageVmManager = new BaseImageVmManager(ctx);
            // The manager requires only VC_CONFIG_VIEW here, so this call can fail on permissions
            // where list succeeds.
            f.set(baseImageVmManager.get(id));
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }
}
