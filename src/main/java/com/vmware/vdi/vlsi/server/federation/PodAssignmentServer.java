/*
 * Serves the pod assignment managed object. Each operation reads the current ViewAPIContext,
 * builds a new PodAssignmentManager bound to it, delegates the work, and completes the Future with
 * the result. Any Throwable, including Errors and faults raised by the manager, is passed into the
 * Future through FaultUtil rather than thrown, so callers see failures only through the Future. No
 * state is kept between calls beyond what the base managed object holds.
 */
package com.vmware.vdi.vlsi.server.federation;

import com.vmware.vdi.vlsi.binding.vdi.entity.PodAssignmentId;
import com.vmware.vdi.vlsi.binding.vdi.federation.PodAssignment;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class PodAssignmentServer extends ManagedObjectBase implements PodAssignment {

    public PodAssignmentServer(String moid, AdapterServer server) {
        super(moid, server);
    }

    @Override
    public void get(PodAssignmentId entityId, Future<PodAssignmentInfo> f) {
       try {
          // The context is read on every call rather than stored in a field, so each request runs
          // with the one current at that moment.
          ViewAPIContext ctx = ViewAPIContext.get();
          PodAssignmentManager manager = new PodAssignmentManager(ctx);
          f.set(manager.get(entityId));
       } catch (Throwable t) {
           FaultUtil.setExceptionInFuture(f, t);
       }       
    }

    @Override
    public void getInfos(PodAssignmentId[] entityIds, Future<PodAssignmentInfo[]> f) {
       try {
          ViewAPIContext ctx = ViewAPIContext.get();
          PodAssignmentManager manager = new PodAssignmentManager(ctx);
          f.set(manager.getInfos(entityIds));
       } catch (Throwable t) {
           FaultUtil.setExceptionInFuture(f, t);
       }
    }

    @Override
    public void delete(PodAssignmentId userHomeSiteId, Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         PodAssignmentManager manager = new PodAssignmentManager(ctx);
         manager.delete(userHomeSiteId);
         // The Future is completed only after delete returns, so a failed delete reaches the
         // caller as an exception, never as success.
         f.set();
      } catch (Throwable t) {
          FaultUtil.setExceptionInFuture(f, t);
      }
    }

    @Override
    public void deletePodAssignments(PodAssignmentId[] entityIds, Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         PodAssignmentManager manager = new PodAssignmentManager(ctx);
         // As with delete, the batch completes only once the whole manager call returns. A fault
         // partway through is reported through the Future.
         manager.deletePodAssignments(entityIds);
         f.set();
      } catch (Throwable t) {
          FaultUtil.setExceptionInFuture(f, t);
      }
    }
}
