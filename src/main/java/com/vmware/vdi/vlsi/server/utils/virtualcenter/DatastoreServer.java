/*
 * Exposes five remote datastore operations and forwards each one to a new DatastoreManager built
 * from the current ViewAPIContext. Every method has the same shape: fetch the context, create the
 * manager, call the matching manager method and store its result in the Future. Any Throwable is
 * passed to FaultUtil.setExceptionInFuture, so failures reach callers only through the Future and
 * no exception leaves these methods. No manager or other state is kept between calls, so each
 * request works with its own manager instance.
 */
package com.vmware.vdi.vlsi.server.utils.virtualcenter;

import com.vmware.vdi.vlsi.binding.vdi.entity.DatastoreId;
import com.vmware.vdi.vlsi.binding.vdi.entity.HostOrClusterId;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.Datastore;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

/**
 * Server implementation of Datastore interface.
 */
public class DatastoreServer extends ManagedObjectBase implements
      Datastore {

   public DatastoreServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void listDatastoresByHostOrCluster(
         HostOrClusterId hostOrCluster,
         Future<Datastore.DatastoreInfo[]> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final DatastoreManager manager = new DatastoreManager(ctx);
         f.set(manager.listDatastoresByHostOrCluster(hostOrCluster));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   /**
    * Returns datastore clusters rather than single datastores for the given host or cluster.
    */
   @Override
   public void listDatastoreClustersByHostOrCluster(
         HostOrClusterId hostOrCluster,
         Future<DatastoreClusterInfo[]> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final DatastoreManager manager = new DatastoreManager(ctx);
         f.set(manager.listDatastoreClustersByHostOrCluster(hostOrCluster));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   /**
    * The remote method maps to the manager's getDatastoreRequirement, which takes the whole spec
    * and returns an array of space requirements.
    */
   @Override
   public void getDatastoreRequirements(
         DatastoreRequirementSpec spec,
         Future<DatastoreSpaceRequirement[]> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final DatastoreManager manager = new DatastoreManager(ctx);
         f.set(manager.getDatastoreRequirement(spec));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void listDatastoresByDesktopOrFarm(DatastoreSpec spec,
         Future<DatastoreInfo[]> future) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final DatastoreManager manager = new DatastoreManager(ctx);
         future.set(manager.listDatastoresByDesktopOrFarm(spec));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void getUsage(DatastoreId id,
         Future<DesktopOrFarmDatastoreUsageInfo[]> future) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final DatastoreManager manager = new DatastoreManager(ctx);
         // Returns usage for the single datastore given, as one entry per desktop or farm.
         future.set(manager.getUsage(id));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

}
