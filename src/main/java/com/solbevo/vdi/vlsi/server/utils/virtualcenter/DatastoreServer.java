package com.solbevo.vdi.vlsi.server.utils.virtualcenter;

import com.solbevo.vdi.vlsi.binding.vdi.entity.DatastoreId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.HostOrClusterId;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.Datastore;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

/**
 * Exposes five remote Datastore operations. Each one builds a new DatastoreManager from the
 * current thread's ViewAPIContext, delegates to the matching manager method, and completes the
 * future with the result. No state is shared between calls beyond what the framework gives to the
 * base class.
 */
public class DatastoreServer extends ManagedObjectBase implements Datastore {

   public DatastoreServer(final String moId, final AdapterServer server) {
      super(moId, server);
   }

   /**
    * Lists datastores for a host or cluster id; the manager does the checks and lookups.
    */
   public void listDatastoresByHostOrCluster(final HostOrClusterId hostOrCluster,
                                 final Future<DatastoreInfo[]> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();

         final DatastoreManager manager = new DatastoreManager(ctx);
         f.set(manager.listDatastoresByHostOrCluster(hostOrCluster));
      } catch (final Throwable t) {
         // Faults are set on the future rather than thrown, so the remote caller sees them as call
         // errors.
         FaultUtil.setExceptionInFuture(f, t);
      }

   }

   /**
    * Same delegation pattern as above, returning datastore clusters instead of datastores.
    */
   public void listDatastoreClustersByHostOrCluster(final HostOrClusterId hostOrCluster,
                                                    final Future<DatastoreClusterInfo[]> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();

         final DatastoreManager manager = new DatastoreManager(ctx);
         f.set(manager.listDatastoreClustersByHostOrCluster(hostOrCluster));
      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   /**
    * Calculates space requirements from the given spec; the work is done by the manager's
    * getDatastoreRequirement.
    */
   public void getDatastoreRequirements(final DatastoreRequirementSpec spec,
                                        final Future<DatastoreSpaceRequirement[]> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();

         final DatastoreManager manager = new DatastoreManager(ctx);
         f.set(manager.getDatastoreRequirement(spec));
      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void listDatastoresByDesktopOrFarm(final DatastoreSpec spec, final Future<DatastoreInfo[]> future) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final DatastoreManager manager = new DatastoreManager(ctx);
         future.set(manager.listDatastoresByDesktopOrFarm(spec));
      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void getUsage(final DatastoreId id, final Future<DesktopOrFarmDatastoreUsageInfo[]> future) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final DatastoreManager manager = new DatastoreManager(ctx);
         future.set(manager.getUsage(id));

      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }

   }
}
