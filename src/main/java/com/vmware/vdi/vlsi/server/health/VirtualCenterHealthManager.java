/*
 * Builds health reports for virtual center servers by combining stored health records from DAL
 * object stores with live data from the desktop tracker, the VC inventory cache and the ADAM
 * directory. The public get and list methods check privileges first, then gather connection-server
 * records grouped by VC guid. For each VC record they assemble desktop and machine counts,
 * per-host machine counts, datastore entries with resolved paths and ids, and that guid's
 * connection-server data. list reads the connection-server records once and shares the map across
 * every VC, while get reads only those for one guid.
 */
package com.vmware.vdi.vlsi.server.health;

import com.vmware.vdi.adamwrapper.adam.AdamVCManager;
import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.exceptions.VCServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.objects.VC;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.coreadmin.vccache.CachedComputeResource;
import com.vmware.vdi.coreadmin.vccache.CachedDatacenter;
import com.vmware.vdi.coreadmin.vccache.CachedVirtualMachine;
import com.vmware.vdi.coreadmin.vccache.NotInCacheException;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALContext;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.desktoptracker.MachineInformation;
import com.vmware.vdi.desktoptracker.PoolInformation;
import com.vmware.vdi.desktoptracker.UnManagedMachineInformation;
import com.vmware.vdi.desktoptracker.VmInformation;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vcwrapper.InventoryDatastoreNode;
import com.vmware.vdi.vcwrapper.VcCachingManager;
import com.vmware.vdi.vcwrapper.exception.VCUnexpectedFault;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.health.VirtualCenterHealth;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.ConnectionServerIdX;
import com.vmware.vdi.vlsi.server.entity.DatastoreIdX;
import com.vmware.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.vmware.vdi.vlsi.server.resources.MachineManagerUtil;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.vcwrapper.VirtualCenter;
import com.vmware.vdi.vlsi.server.vdi.health.VirtualCenterHealthUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class VirtualCenterHealthManager {
   private static final Logger log = Logger.getLogger(VirtualCenterHealthManager.class);

   /**
    * Readers from VirtualCenterHealthUtil that copy stored attributes from a partial object into
    * the matching health data type; created once and shared by every instance.
    */
   private final static VirtualCenterHealthUtil.ConnectionServerConnectionDataUtil CS_DATA_UTIL = new VirtualCenterHealthUtil.ConnectionServerConnectionDataUtil();
   private final static VirtualCenterHealthUtil.DatastoreDataUtil                  DATASTORE_DATA_UTIL = new VirtualCenterHealthUtil.DatastoreDataUtil();
   private final static VirtualCenterHealthUtil.HostDataUtil                       HOST_DATA_UTIL = new VirtualCenterHealthUtil.HostDataUtil();
   private final static VirtualCenterHealthUtil.VirtualCenterHealthInfoUtil        INFO_UTIL = new VirtualCenterHealthUtil.VirtualCenterHealthInfoUtil();

   /**
    * Taken from the API context at construction; every object store in this class is opened
    * through it.
    */
   private final DALContext ctx;

   public VirtualCenterHealthManager(ViewAPIContext ctx) {
      this.ctx = ctx.getDALContext();
   }

   /**
    * Groups connection-server records by VC guid; a null vcGuid keeps every record. Object ids
    * have the form name|guid, and the pipe is escaped because split takes a regex, so "cs1|abc"
    * yields name cs1 filed under key abc. The code expects each id to contain a pipe.
    */
   private Map<String, List<VirtualCenterHealth.ConnectionServerConnectionData>> getConnectionPOs(final String vcGuid) {
      Map<String, List<VirtualCenterHealth.ConnectionServerConnectionData>> result = new HashMap<>();
      DALObjectStore csStore = VirtualCenterHealthEntityDefinition.VCH_CS_COMMON_ENTITY_DEFINITION.getObjectStore(ctx);
      try (DALObjectStore.DALPagedResult pr = csStore.list()) {
         for (DALObjectStore.DALPartialObject po : pr) {
            String[] splitObjectId = po.getObjectId().split("\\|");
            String cbName = splitObjectId[0];
            String curVcGuid = splitObjectId[1];
            if (vcGuid == null || vcGuid.equals(curVcGuid)) {
               // A list is created the first time a guid is seen, so the map has keys only for
               // guids with at least one record.
               List<VirtualCenterHealth.ConnectionServerConnectionData> list = result.get(curVcGuid);
               if (list == null) {
                  list = new ArrayList<>();
                  result.put(curVcGuid, list);
               }

               VirtualCenterHealth.ConnectionServerConnectionData data = new VirtualCenterHealth.ConnectionServerConnectionData();
               data.id = new ConnectionServerIdX(cbName);
               data.name = cbName;
               // The id and name come from the object id; the remaining fields are read from the
               // stored attributes.
               CS_DATA_UTIL.read(data, VirtualCenterHealthEntityDefinition.VCH_CS_COMMON_ENTITY_DEFINITION, po);
               list.add(data);
            }
         }
      }
      return result;
   }

   /**
    * Finds a datacenter whose stored datastore list contains this datastore's object id, and
    * returns that datacenter's full VC path, a slash and the stored datastore name. For example,
    * "/DC1" and "ds1" give "/DC1/ds1". Returns null when no datacenter lists the datastore.
    */
   private String getDatastorePath(DALObjectStore datacenterStore, DALObjectStore.DALPartialObject datastorePO, String vcGuid) {
      AttrFilter filter = AttrFilter.Contains(VirtualCenterHealthEntityDefinition.VCH_DATACENTER_DATASTORES, Collections.singleton(datastorePO.getObjectId()));
      try (DALObjectStore.DALPagedResult pr = datacenterStore.filter(filter)) {
         // Only the first match is used; any other datacenter listing the same id is ignored.
         List<DALObjectStore.DALPartialObject> datacenterPartialObjects = pr.next(1);
         String datacenterMoid = datacenterPartialObjects.size() > 0 ? datacenterPartialObjects.get(0).getObjectId() : null;
         if (datacenterMoid == null) {
            return null;
         }
         CachedDatacenter dc =  CachedDatacenter.get(vcGuid, datacenterMoid);
         return dc.getFullVcPath() + "/" + (String) datastorePO.get(VirtualCenterHealthEntityDefinition.VCH_DATASTORE_NAME);
      }
      catch (NoSuchElementException | NotInCacheException e) {
         // A missing page element or a datacenter absent from the cache is logged, and the method
         // then returns null instead of propagating the error.
         log.error("Failed to find datastore path for datastore: " + datastorePO.getObjectId());
      }
      return null;
   }

   /**
    * Returns one entry for every stored datastore of the VC, filled with its stored attributes and
    * display path.
    */
   private VirtualCenterHealth.DatastoreData[] getDatastoreData(String vcGuid) {
      List<VirtualCenterHealth.DatastoreData> result = new ArrayList<>();
      DALObjectStore datacenterStore = VirtualCenterHealthEntityDefinition.getDatacenterDefn(vcGuid).getObjectStore(ctx);
      DALEntityDefinition datastoreED = VirtualCenterHealthEntityDefinition.getDatastoreDefn(vcGuid);
      DALObjectStore datastoreStore = datastoreED.getObjectStore(ctx);
      // Stays null if the ADAM or VC lookup fails; those failures are only logged, so datastores
      // are still returned without ids. An unexpected fault raised inside the map build is not
      // caught here and ends the whole request.
      Map<String, String> dsMap = null;
      try {
         dsMap = getDatastoreToPathMap(vcGuid);
      } catch (ADAMServerException e) {
         log.error("Virtual center instance: {} does not exist", vcGuid);
      } catch (VCServerException e) {
         log.error("Could not list datastores from VC");
      }
      VirtualCenterIdX vcId = new VirtualCenterIdX(vcGuid);

      try (DALObjectStore.DALPagedResult pr = datastoreStore.list()) {
         for (DALObjectStore.DALPartialObject po : pr) {
            VirtualCenterHealth.DatastoreData data = new VirtualCenterHealth.DatastoreData();
            DATASTORE_DATA_UTIL.read(data, datastoreED, po);
            data.path = getDatastorePath(datacenterStore, po, vcGuid);
            // data.path may be null when no datacenter was found; HashMap.get(null) then returns
            // null and no id is set.
            if (dsMap != null && dsMap.get(data.path) != null){
               String datastoreFullpath = dsMap.get(data.path);
               data.setId(new DatastoreIdX(vcId, datastoreFullpath));
            }
            result.add(data);
         }
      }
      return result.toArray(new VirtualCenterHealth.DatastoreData[result.size()]);
   }

   /**
    * Get the display path and actual path of a datastore
    * @param vcGuid
    * @return Map<String, String>: map of display path --> actual path (containing id)
    * @throws ADAMServerException
    * @throws VCServerException
    */
   private Map<String, String> getDatastoreToPathMap(String vcGuid) throws ADAMServerException, VCServerException {
      // Maps each datastore's display path to its full inventory path, which becomes the datastore
      // id. Only datastores reachable from compute resources in the cache are included.
      Map<String, String> dsMap = new HashMap<>();
      // Collect the paths of the compute resources known to the cache
      VcCachingManager vcCache = VcCachingManager.getInstance(vcGuid);
      // Compute resources missing from the cache are logged and skipped. The set removes duplicate
      // paths, so each cluster is queried once.
      List<String> crMoids = vcCache.getComputeResoruceMoids();
      Set<String> clusterPaths = new HashSet<String>();
      for (String moid : crMoids) {
         CachedComputeResource ccr;
         try {
            ccr = CachedComputeResource.get(vcGuid, moid);
            clusterPaths.add(ccr.getFullVcPath());
         } catch (NotInCacheException e) {
            log.error("Failed to find the cluster : %s in cache.", moid);
         }
      }

      // retrieve datastores from VC for those compute resources
      VC vc = (VC) AdamVCManager.getInstance().getById(ViewAPIContext.get().getVDIContext(), vcGuid);
      VirtualCenter virtualCenter = new VirtualCenter();
      for (String clusterPath : clusterPaths) {
         List<InventoryDatastoreNode> nodes;
         try {
            // A VC fault is rethrown as an unexpected API fault, which aborts the map build and
            // the calling get or list.
            nodes = virtualCenter.getDatastoreList(vc, clusterPath, "VIRTUAL_CENTER");
         } catch (VCUnexpectedFault e) {
            throw FaultUtil.createUnexpectedFault(e);
         }

         // add to the map
         for (InventoryDatastoreNode node : nodes) {
            String[] temp = node.getPath().split("/");
            // Keeps the first segment after the leading slash and the last segment. For example,
            // "/DC1/host/C1/ds1" splits into "", DC1, host, C1 and ds1, giving "/DC1/ds1", the
            // same form getDatastorePath builds. If two datastores share a display path, the later
            // one overwrites the earlier.
            String displayPath ="/"+ temp[1]+"/" + temp[temp.length - 1];
            dsMap.put(displayPath, node.getPath());
         }
      }
      return dsMap;
   }

   /**
    * Counts machines per host name, then returns one entry per stored host with its count. Hosts
    * are matched only by name, so a stored host whose name matches no count gets 0.
    */
   private VirtualCenterHealth.HostData[] getHostData(String vcGuid) {
      List<VirtualCenterHealth.HostData> result = new ArrayList<>();
      Map<String, Integer> machineCountMap = new HashMap<>();
      VcCachingManager vcCache = VcCachingManager.getInstance(vcGuid);
      // A null DN means no VC entry was found, and then no machine is counted.
      String vcDN = AdamVCManager.getInstance().getDN(ViewAPIContext.get().getVDIContext(), vcGuid);
      //Count the number of machines on each host
      Collection<MachineInformation> allMachines = DesktopTracker.getInstance().getAllMachines();
      for (MachineInformation mi : allMachines) {
         // Unmanaged machines, machines without a pool, farm machines and machines of pools in
         // other VCs are not counted. Every remaining machine is cast to VmInformation.
         if (mi instanceof UnManagedMachineInformation) {
            continue;
         }
         if (mi.getPoolInformation() == null || mi.getPoolInformation().isFarm()) {
            continue;
         }
         if (vcDN == null || !vcDN.equalsIgnoreCase(mi.getPoolInformation().getVmVCDN())) {
            continue;
         }

         // The cast relies on the checks above having removed unmanaged machines.
         String moid = ((VmInformation) mi).getMoid();
         try {
            CachedVirtualMachine cachedVM = CachedVirtualMachine.get(vcGuid,moid);
            String hostName = MachineManagerUtil.getHostSystemName(cachedVM, vcCache);
            // The first machine seen on a host stores 0 + 1 = 1; each later one adds 1.
            machineCountMap.put(hostName, machineCountMap.getOrDefault(hostName, 0) + 1);
         } catch (NotInCacheException ex) {
            // skip unknown machine
         }
      }
      //Get the host data
      DALEntityDefinition hostED = VirtualCenterHealthEntityDefinition.getHostDefn(vcGuid);
      DALObjectStore hostStore = hostED.getObjectStore(ctx);
      try(DALObjectStore.DALPagedResult pr = hostStore.list()) {
         for (DALObjectStore.DALPartialObject po : pr){
            VirtualCenterHealth.HostData data = new VirtualCenterHealth.HostData();
            HOST_DATA_UTIL.read(data, hostED, po);
            // Hosts with no counted machines get null from the map, which is replaced by 0 below.
            data.numMachines = machineCountMap.get(data.name);
            if(data.numMachines == null){
               data.numMachines = 0;
            }
            result.add(data);
         }
      }
      return result.toArray(new VirtualCenterHealth.HostData[result.size()]);
   }

   /**
    * Builds one report from a stored VC record whose object id is the VC guid. Desktops are the
    * pools whose VM VC DN matches this VC's DN, ignoring case; machines are the sum of those
    * pools' machine counts. For example, matching pools of 5 and 3 machines give 2 desktops and 8
    * machines. Farm pools are not excluded here, unlike in getHostData.
    */
   private VirtualCenterHealth.VirtualCenterHealthInfo get(DALObjectStore.DALPartialObject po, Map<String, List<VirtualCenterHealth.ConnectionServerConnectionData>> guidToCSData) {
      String vcGuid = po.getObjectId();
      VirtualCenterHealth.VirtualCenterHealthInfo info = new VirtualCenterHealth.VirtualCenterHealthInfo();
      info.id = new VirtualCenterIdX(vcGuid);
      INFO_UTIL.read(info, VirtualCenterHealthEntityDefinition.VCH_INFO_ED, po);
      //Figure out how many desktops and machines there are
      VDIContext vdiCtx = ViewAPIContext.get().getVDIContext();
      Set<PoolInformation> pools = DesktopTracker.getInstance().getAllPools();
      int numDesktops = 0;
      int numMachines = 0;
      String vcDN = AdamVCManager.getInstance().getDN(vdiCtx, vcGuid);
      for (PoolInformation pool : pools) {
         if (vcDN != null && vcDN.equalsIgnoreCase(pool.getVmVCDN())) {
            ++numDesktops;
            numMachines += pool.getMachineCount();
         }
      }
      info.data.numDesktops = numDesktops;
      info.data.numMachines = numMachines;
      try {
         // A VC missing from ADAM becomes an unexpected fault, so the report is not built.
         VC vc = (VC)AdamVCManager.getInstance().getById(vdiCtx, vcGuid);
         info.data.viewComposerConfigured = vc.isUseSVI();
      } catch (ADAMServerException e) {
         throw FaultUtil.createUnexpectedFault(e, "Virtual center instance %s does not exist", vcGuid);
      }
      info.hostData = getHostData(vcGuid);
      info.datastoreData = getDatastoreData(vcGuid);
      // Null when the guid has no connection-server records; it is passed on unchanged.
      List<VirtualCenterHealth.ConnectionServerConnectionData> csData = guidToCSData.get(vcGuid);
      INFO_UTIL.setConnectionServerData(info, csData);
      return info;
   }

   /**
    * Checks privileges before any lookup. An unknown guid raises an entity-not-found fault, and
    * only that guid's connection-server records are loaded.
    */
   public VirtualCenterHealth.VirtualCenterHealthInfo get(VirtualCenterId id) {
      enforcePrivilege();
      VirtualCenterIdX idX = new VirtualCenterIdX(id);
      try {
         DALObjectStore vcStore = VirtualCenterHealthEntityDefinition.VCH_INFO_ED.getObjectStore(ctx);
         String vcGuid = (String) idX.getInternalId();
         DALObjectStore.DALPartialObject po = vcStore.get(vcGuid);
         return get(po, getConnectionPOs(vcGuid));
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(id, "The specified virtual center server does not exist.");
      }
   }

   /**
    * Reads connection-server records once, with no guid filter, and builds one report per stored
    * VC record in store order. Any fault from one VC ends the whole list call.
    */
   public VirtualCenterHealth.VirtualCenterHealthInfo[] list() {
      enforcePrivilege();
      List<VirtualCenterHealth.VirtualCenterHealthInfo> result = new ArrayList<>();
      Map<String, List<VirtualCenterHealth.ConnectionServerConnectionData>> guidToCSData = getConnectionPOs(null);
      DALObjectStore vcStore = VirtualCenterHealthEntityDefinition.VCH_INFO_ED.getObjectStore(ctx);
      try(DALObjectStore.DALPagedResult pr = vcStore.list()) {
         for (DALObjectStore.DALPartialObject po : pr){
            result.add(get(po, guidToCSData));
         }
      }
      return result.toArray(new VirtualCenterHealth.VirtualCenterHealthInfo[result.size()]);
   }

   /**
    * The caller must hold at least one of the two view privileges; the message is used when
    * neither is held.
    */
   private void enforcePrivilege() {
      PermissionUtil.enforceAtLeastOnePrivilege(ViewAPIContext.get(), Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW), "Insufficient permissions to get virtual center health info.");
   }

}
