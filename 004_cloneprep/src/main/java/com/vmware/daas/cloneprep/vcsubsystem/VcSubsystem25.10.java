package com.vmware.daas.cloneprep.vcsubsystem;
import com.vmware.daas.cloneprep.cache.CPComputeResource;
import com.vmware.daas.cloneprep.cache.CPDatastore;
import com.vmware.daas.cloneprep.cache.CPDvs;
import com.vmware.daas.cloneprep.cache.CPDvsPortGroup;
import com.vmware.daas.cloneprep.cache.CPFolder;
import com.vmware.daas.cloneprep.cache.CPNetwork;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.cache.CacheManager;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcConnectionException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.internalvm.InternalVmType;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator;
import com.vmware.daas.vcsubsystem.VcSubsystemLifecycle;
import com.vmware.vim25hic.ArrayOfCustomFieldDef;
import com.vmware.vim25hic.ClusterConfigSpecEx;
import com.vmware.vim25hic.CustomFieldDef;
import com.vmware.vim25hic.DuplicateNameFaultMsg;
import com.vmware.vim25hic.InvalidPrivilegeFaultMsg;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.RuntimeFaultFaultMsg;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.xml.ws.WebServiceException;
import org.apache.commons.lang3.StringUtils;

/**
 * Facade over the CacheManager cache plus direct vCenter calls. Every method that reads the cache
 * calls ensureCacheInitialized before touching any store.
 */
public class VcSubsystem25 extends VcSubsystemLifecycle implements IVcSubsystem {
   private static final CPLogger log = new CPLogger(VcSubsystem25.class);
   private final CacheManager cm;

   /**
    * A deferred vCenter call, so that callVcMethodAsync decides when to run it and how its result
    * reaches the callback.
    */
   public interface IVcMethodCall<T> {
      T invoke() throws Exception;
   }

   @Override
   public  List<CPNetwork> getNetworksByMoids(Set<String> networkMoids)
      throws CPVcSubsystemException, CPVcException {
      List<CPNetwork> networks = new ArrayList<>();

      if(networkMoids != null) {
         for(String networkMoid : networkMoids) {
            // The moid decides the store: DVS port group and opaque network moids are checked
            // first, and anything else is looked up as a standard switch network. A null set gives
            // an empty list. Order follows the set's iteration order.
            if(VcUtil.isMoidDvsPortGroup(networkMoid)) {
               networks.add(cm.getDvsPortGroupStore().getDvsPortGroup(networkMoid));
            } else if (VcUtil.isMoidOpaqueNetwork(networkMoid)) {
               networks.add(cm.getOpaqueNetworkStore().getOpaqueNetwork(networkMoid));
            } else {
               networks.add(cm.getNetworkStore().getStandardSwitchNetwork(networkMoid));
            }
         }
      }

      return networks;
   }


   @Override
   public List<CPNetwork> getNetworksInCluster(String clusterMoid)
      throws CPVcSubsystemException, CPVcException {
      ensureCacheInitialized();

      CPComputeResource cluster = cm.getCRStore().getComputeResource(clusterMoid);
      // Fails fast when the cluster is not in the cache, before any network lookup.
      Assert.notNull(cluster, "Cluster " + clusterMoid + " cannot be found.");

      List<CPNetwork> networks = new ArrayList<>();
      Set<String> networkMoids = cluster.getNetworks();
      if (networkMoids != null) {
         for (String networkMoid : networkMoids) {
            if (VcUtil.isMoidDvsPortGroup(networkMoid)) {
               networks.add(cm.getDvsPortGroupStore().getDvsPortGroup(networkMoid));
            } else if (VcUtil.isMoidOpaqueNetwork(networkMoid)) {
               networks.add(cm.getOpaqueNetworkStore().getOpaqueNetwork(networkMoid));
            } else {
               networks.add(cm.getNetworkStore().getStandardSwitchNetwork(networkMoid));
            }
         }
      }
      return networks;
   }

   @Override
   public List<CPDvsPortGroup> getAllDvsPortGroups()
      throws CPVcSubsystemException, CPVcException {
      ensureCacheInitialized();
      return cm.getDvsPortGroupStore().getAllDvsPortGroups();
   }

   @Override
   public CPDvs getDvsByMoid(String moid) throws CPVcSubsystemException, CPVcException {
      // Rejects empty strings as well as null, although the message mentions only null.
      Assert.that(StringUtils.isNotEmpty(moid), "Dvs moid cannot be null.");

      ensureCacheInitialized();
      if (log.isDebugEnabled()) {
         log.debug("Getting Dvs object for " + moid);
      }
      return cm.getDvsStore().getDvs(moid);
   }

   @Override
   public boolean reserveVmUuid(String cloneUuid) {
      ensureCacheInitialized();
      return cm.getVmStore().reserveVmUuid(cloneUuid);
   }

   @Override
   public boolean unreserveVmUuid(String cloneUuid) {
      ensureCacheInitialized();
      return cm.getVmStore().unreserveVmUuid(cloneUuid);
   }

   @Override
   public boolean addVmsToCacheAsync(String vmMoid, String cloneUuid) {
      ensureCacheInitialized();
      return cm.addVmsToCacheAsync(vmMoid, cloneUuid);
   }

   @Override
   public CPVirtualMachine addVmsToCacheSync(String vmMoid) {
      // Rejects empty strings as well as null.
      Assert.that(StringUtils.isNotEmpty(vmMoid), "Vm moid cannot be null during cache refresh.");

      ensureCacheInitialized();

      return cm.addVmsToCacheSync(vmMoid);
   }

   @Override
   public InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink getBestLink(
      List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> fullLinks, String cloneName, String cloneUUID,
      InternalVmViewGenerator.LinkFilter filter, boolean isLinkedClone) throws CPException {
      ensureCacheInitialized();
      return cm.getBestLink(fullLinks, cloneName, cloneUUID, filter, isLinkedClone);

   }

   @Override
   public InternalVmViewGenerator.ExistingInternalVmView.DatastoreLinkEnd getBestDSLinkForReplicaTiering(
      List<InternalVmViewGenerator.ExistingInternalVmView.DatastoreLinkEnd> cloneDses,
      CPVirtualMachine replicaVm, InternalVmViewGenerator.ExistingInternalVmView.HostLinkEnd selectedHostLink,
      String cloneName, boolean isLC) {
      ensureCacheInitialized();
      return cm.getBestDSLinkForReplicaTiering(cloneDses, replicaVm, selectedHostLink, cloneName, isLC);
   }

   @Override
   public CPNetwork getBestNetwork(List<CPNetwork> networkList) {
      ensureCacheInitialized();
      return cm.getBestNework(networkList);
   }

   @Override
   public CPDatastore getBestDatastore(String[] datastoreMoids) {
      ensureCacheInitialized();
      return cm.getBestDatastore(datastoreMoids);
   }

   @Override
   public CPDatastore getBestDatastoreReserved(String[] datastoreMoids, CPVirtualMachine dsReservedVM)
      throws CPVcSubsystemException, CPVcException {
      ensureCacheInitialized();
      final CPDatastore bestDatastoreReserved = cm.getBestDatastoreReserved(datastoreMoids, dsReservedVM);
      return bestDatastoreReserved;
   }

   @Override
   public String getBestGPUHostForPowerOn(List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> fullLinks,
      CPVirtualMachine gpuVm, InternalVmViewGenerator.LinkFilter filter, Set<String> triedHosts)
      throws CPException {
      ensureCacheInitialized();
      final String gpuPlacementCandidate = cm.getBestGPUHostForPowerOn(fullLinks, gpuVm, filter, triedHosts);
      return gpuPlacementCandidate;
   }

   @Override
   public boolean reservePortOnCache(CPNetwork network) {
      ensureCacheInitialized();
      return cm.reservePort(network);
   }

   @Override
   public boolean unreservePortOnCache(CPNetwork network) {
      ensureCacheInitialized();
      return cm.unreservePort(network);
   }

   @Override
   public Map<CPVirtualMachine, Set<CPVirtualMachine>> findAllUnusedInternalVms(String clientUuid)
      throws CPVcSubsystemException, CPVcException {

      ensureCacheInitialized();

      List<CPFolder> rFolders = cm.getFStore().getAllFoldersByName(Util.getReplicaVmFolderName());
      List<CPFolder> pFolders = cm.getFStore().getAllFoldersByName(Util.getParentVmFolderName());
      List<CPFolder> itFolders = cm.getFStore().getAllFoldersByName(Util.getInternalTemplateFolderName());

      // Without any replica folder there is nothing to evaluate, and null is returned instead of
      // an empty map. Missing parent or template folders just become empty sets.
      if (rFolders == null) {
         return null;
      }

      Set<String> rFolderMoids = new HashSet<>();
      Set<String> pFolderMoids = new HashSet<>();
      Set<String> itFolderMoids = new HashSet<>();

      for (CPFolder rFolder : rFolders) {
         rFolderMoids.add(rFolder.getMoid());
      }
      if (pFolders != null) {
         for (CPFolder pFolder : pFolders) {
            pFolderMoids.add(pFolder.getMoid());
         }
      }
      if (itFolders != null) {
         for (CPFolder itFolder : itFolders) {
            itFolderMoids.add(itFolder.getMoid());
         }
      }

      return cm.getVmStore().findAllUnusedInternalVms(clientUuid, rFolderMoids, pFolderMoids, itFolderMoids);
   }

   private void populateDestFoldersForInternalVms(String dcMoid,
                                                  Map<String, Map<InternalVmType, String>> dcFolderMap)
      throws CPException {
      if (!dcFolderMap.containsKey(dcMoid)) {
         Map<InternalVmType, String> internalFolderMap = getInternalFolderMoids(dcMoid);
         dcFolderMap.put(dcMoid, internalFolderMap);
      }
   }

   private Map<InternalVmType, String> getInternalFolderMoids(String dcMoid)
      throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(dcMoid), "Data center moid cannot be null.");
      ensureCacheInitialized();
      return cm.getFStore().getInternalFolderMoids(dcMoid);
   }

   private String getDestFolderForInternalVm(CPVirtualMachine vm,
                                             Map<InternalVmType, String> internalFolderMap)
      throws CPException {
      String folderMoid = null;
      // The template check comes before the replica check. Any VM that is neither is treated as a
      // parent, so callers must filter out non-internal VMs first. Returns null when the map has
      // no folder for that type.
      if (vm.isInternalTemplateVm()) {
         folderMoid = internalFolderMap.get(InternalVmType.INTERNAL_TEMPLATE);
      } else if (vm.isReplicaVm()) {
         folderMoid = internalFolderMap.get(InternalVmType.REPLICA);
      } else {
         // vm is a parent
         folderMoid = internalFolderMap.get(InternalVmType.PARENT);
      }
      return folderMoid;
   }

   @Override
   public Map<String, Map<String, Set<String>>> findAllMovedInternalVms(String clonePrepUuid) throws CPException {
      ensureCacheInitialized();

      Set<CPVirtualMachine> vms = cm.getVmStore().getAllVirtualMachines();

      // resource pool to internal folder to internal vms map.
      Map<String, Map<String, Set<String>>> rpFolderVmsMap = new HashMap<>();

      // datacenter to internal folder map
      Map<String, Map<InternalVmType, String>> dcFolderMap = new HashMap<>();

      for (CPVirtualMachine vm : vms) {
         // Keeps only VMs owned by this client that are parent, replica or internal template VMs.
         // clonePrepUuid must not be null, since equals is called on it.
         if (!clonePrepUuid.equals(vm.getClientUuid()) ||
             (!(vm.isParentVm()) && !(vm.isReplicaVm()) && !(vm.isInternalTemplateVm()))) {
            // not a cloneprep managed vm
            continue;
         }

         String dcMoid = vm.getDataCenterMoid();
         // Folder lookups are stored per datacenter in dcFolderMap, so each datacenter is resolved
         // at most once per call.
         populateDestFoldersForInternalVms(dcMoid, dcFolderMap);

         String destFolderMoid = getDestFolderForInternalVm(vm,
                                                            dcFolderMap.get(dcMoid));
         // The datacenter has no internal folder of this VM's kind yet. The VM is skipped rather
         // than failing the scan, so a later call can pick it up once the folder exists.
         if (destFolderMoid == null) {
            if (log.isDebugEnabled()) {
               log.debug("Cannot find folder: " + Util.getResyncVmFolderName() +
                         ". Try to move internal vm: " + vm.getMoid() + " later");
            }
            continue;
         }

         Map<String, Set<String>> folderVmsMap = null;
         // Only VMs whose current parent differs from the expected internal folder are collected.
         // VMs already in place never appear in the result.
         if (!destFolderMoid.equals(vm.getParent())) {
            String rpMoid = vm.getResourcePool();
            // vm is not in the correct internal folder
            if (!rpFolderVmsMap.containsKey(rpMoid)) {
               // put returns the previous mapping, which is null here, so the real inner map is
               // read on the next line.
               folderVmsMap = rpFolderVmsMap.put(rpMoid, new HashMap<>());
            }

            folderVmsMap = rpFolderVmsMap.get(rpMoid);

            if (!folderVmsMap.containsKey(destFolderMoid)) {
               folderVmsMap.put(destFolderMoid, new HashSet<>());
            }

            folderVmsMap.get(destFolderMoid).add(vm.getMoid());
         }
      }

      return rpFolderVmsMap;
   }

   @Override
   public List<String> findAllUnusedInternalTemplates(String clientUuid)
      throws CPVcSubsystemException, CPVcException {

      ensureCacheInitialized();

      List<CPFolder> rFolders = cm.getFStore().getAllFoldersByName(Util.getReplicaVmFolderName());
      List<CPFolder> itFolders = cm.getFStore().getAllFoldersByName(Util.getInternalTemplateFolderName());

      // Here the template folders are the required ones: none gives null. Missing replica folders
      // become an empty set.
      if (itFolders == null) {
         return null;
      }

      Set<String> rFolderMoids = new HashSet<>();
      Set<String> itFolderMoids = new HashSet<>();

      if (rFolders != null) {
         for (CPFolder rFolder : rFolders) {
            rFolderMoids.add(rFolder.getMoid());
         }
      }
      for (CPFolder itFolder : itFolders) {
         itFolderMoids.add(itFolder.getMoid());
      }

      return cm.getVmStore().findAllUnusedInternalTemplates(clientUuid, rFolderMoids, itFolderMoids);
   }

   @Override
   public Set<String> findAllParentVmsForHost(String clientUuid, String hostMoid)
      throws CPVcSubsystemException, CPVcException {

      ensureCacheInitialized();

      List<CPFolder> pFolders = cm.getFStore().getAllFoldersByName(Util.getParentVmFolderName());

      Set<String> pFolderMoids = new HashSet<>();

      // Parent folders are optional. An empty set is passed to the store when none exist.
      if (pFolders != null) {
         for (CPFolder pFolder : pFolders) {
            pFolderMoids.add(pFolder.getMoid());
         }
      }

      return cm.getVmStore().findAllParentVmsForHost(clientUuid, hostMoid, pFolderMoids);
   }

   @Override
   public Set<String> findAllParentVmsForHosts(String clientUuid, Set<String> hostMoids)
      throws CPVcSubsystemException, CPVcException {

      ensureCacheInitialized();

      List<CPFolder> pFolders = cm.getFStore().getAllFoldersByName(Util.getParentVmFolderName());

      Set<String> pFolderMoids = new HashSet<>();

      if (pFolders != null) {
         for (CPFolder pFolder : pFolders) {
            pFolderMoids.add(pFolder.getMoid());
         }
      }

      return cm.getVmStore().findAllParentVmsForHosts(clientUuid, hostMoids, pFolderMoids);
   }

   @Override
   public boolean isReplicaUnused(String replicaVmMoid) throws CPVcSubsystemException, CPVcException {
      ensureCacheInitialized();

      List<CPFolder> rFolders = cm.getFStore().getAllFoldersByName(Util.getReplicaVmFolderName());
      List<CPFolder> pFolders = cm.getFStore().getAllFoldersByName(Util.getParentVmFolderName());
      List<CPFolder> itFolders = cm.getFStore().getAllFoldersByName(Util.getInternalTemplateFolderName());

      // With no replica folder the replica is reported as in use (false), so it is never treated
      // as unused.
      if (rFolders == null) {
         return false;
      }

      Set<String> rFolderMoids = new HashSet<>();
      Set<String> pFolderMoids = new HashSet<>();
      Set<String> itFolderMoids = new HashSet<>();

      for (CPFolder rFolder : rFolders) {
         rFolderMoids.add(rFolder.getMoid());
      }
      if (pFolders != null) {
         for (CPFolder pFolder : pFolders) {
            pFolderMoids.add(pFolder.getMoid());
         }
      }
      if (itFolders != null) {
         for (CPFolder itFolder : itFolders) {
            itFolderMoids.add(itFolder.getMoid());
         }
      }

      return cm.getVmStore().isReplicaUnused(replicaVmMoid, rFolderMoids, pFolderMoids, itFolderMoids);
   }

   @Override
   public boolean isParentUnused(String parentVmMoid, String replicaVmMoid)
      throws CPVcSubsystemException, CPVcException {
      ensureCacheInitialized();

      List<CPFolder> rFolders = cm.getFStore().getAllFoldersByName(Util.getReplicaVmFolderName());
      List<CPFolder> pFolders = cm.getFStore().getAllFoldersByName(Util.getParentVmFolderName());
      List<CPFolder> itFolders = cm.getFStore().getAllFoldersByName(Util.getInternalTemplateFolderName());

      // Same rule as isReplicaUnused: no replica folder means the parent is reported as in use.
      if (rFolders == null) {
         return false;
      }

      Set<String> rFolderMoids = new HashSet<>();
      Set<String> pFolderMoids = new HashSet<>();
      Set<String> itFolderMoids = new HashSet<>();

      for (CPFolder rFolder : rFolders) {
         rFolderMoids.add(rFolder.getMoid());
      }
      if (pFolders != null) {
         for (CPFolder pFolder : pFolders) {
            pFolderMoids.add(pFolder.getMoid());
         }
      }
      if (itFolders != null) {
         for (CPFolder itFolder : itFolders) {
            itFolderMoids.add(itFolder.getMoid());
         }
      }

      return cm.getVmStore().isParentUnused(parentVmMoid, replicaVmMoid, rFolderMoids, pFolderMoids, itFolderMoids);
   }

   @Override
   public boolean isInternalTemplateUnused(String internalTemplateMoid)
      throws CPVcSubsystemException, CPVcException {
      ensureCacheInitialized();
      List<CPFolder> rFolders = cm.getFStore().getAllFoldersByName(Util.getReplicaVmFolderName());
      List<CPFolder> itFolders = cm.getFStore().getAllFoldersByName(Util.getInternalTemplateFolderName());

      // No internal template folder means the template is reported as in use.
      if (itFolders == null) {
         return false;
      }

      Set<String> rFolderMoids = new HashSet<>();
      Set<String> itFolderMoids = new HashSet<>();

      if (rFolders != null) {
         for (CPFolder rFolder : rFolders) {
            rFolderMoids.add(rFolder.getMoid());
         }
      }
      for (CPFolder itFolder : itFolders) {
         itFolderMoids.add(itFolder.getMoid());
      }

      return cm.getVmStore().isInternalTemplateUnused(internalTemplateMoid, rFolderMoids, itFolderMoids);
   }

   @Override
   public Set<String> findMatchingReplicasForIT(String clientUuid, String itMoid)
      throws CPVcSubsystemException, CPVcException {
      ensureCacheInitialized();
      List<CPFolder> rFolders = cm.getFStore().getAllFoldersByName(Util.getReplicaVmFolderName());
      // No replica folder gives null, not an empty set.
      if (rFolders == null) {
         return null;
      }
      Set<String> rFolderMoids = new HashSet<>();
      for (CPFolder rFolder : rFolders) {
         rFolderMoids.add(rFolder.getMoid());
      }
      return cm.getVmStore().findMatchingReplicasForIT(clientUuid, rFolderMoids, itMoid);
   }

   @Override
   public CustomFieldDef createCustomFieldForHostIfNeeded(String name)
         throws CPVcException, CPVcSubsystemException, DuplicateNameFaultMsg, InvalidPrivilegeFaultMsg,
         RuntimeFaultFaultMsg, WebServiceException {
      // The lookup matches by name only, not by managed object type. A field with this name
      // created for another type is returned as is.
      CustomFieldDef existingField = getExistingCustomField(name);
      if (existingField != null) {
         return existingField;
      }
      // The lookup and the add are separate vCenter calls. If the same name is added in between,
      // the add fails with DuplicateNameFaultMsg, which goes to the caller.
      return getService().addCustomFieldDef(getCustomFieldsManager(), name,
                                                 MoType.HOST.toString(), null, null);
   }

   @Override
   public CustomFieldDef createCustomFieldForClusterIfNeeded(String name)
         throws CPVcException, CPVcSubsystemException, DuplicateNameFaultMsg, InvalidPrivilegeFaultMsg,
         RuntimeFaultFaultMsg, WebServiceException {
      CustomFieldDef existingField = getExistingCustomField(name);
      if (existingField != null) {
         return existingField;
      }
      return getService()
            .addCustomFieldDef(getCustomFieldsManager(), name, MoType.CLUSTER_COMPUTE_RESOURCE.toString(), null, null);
   }

   @Override
   public void getKmipClustersCheckStatus(VcTaskCompletionCallback vcTaskCb)
         throws CPVcConnectionException {
      // Runs asynchronously: the outcome arrives through vcTaskCb, not as a return value. The
      // inner call resolves to the no-argument getKmipClustersCheckStatus of this class.
      callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
         @Override
         public ManagedObjectReference invoke() throws Exception {
            return getKmipClustersCheckStatus();
         }
      }, vcTaskCb, true, new VcOperationContext(VcOperationContext.VcOperation.RetrieveKmipServersStatus, null));
   }

   private CustomFieldDef getExistingCustomField(String name)
         throws CPVcSubsystemException, CPVcException {
      // Reads the "field" property of the CustomFieldsManager. A null array or an empty list both
      // mean no field exists.
      ArrayOfCustomFieldDef customFieldArray = getSingleProperty(getCustomFieldsManager(), "field",
                                                                 ArrayOfCustomFieldDef.class);
      if (customFieldArray == null) {
         return null;
      }

      List<CustomFieldDef> fields = customFieldArray.getCustomFieldDef();
      if (fields == null || fields.isEmpty()) {
         return null;
      }

      for (CustomFieldDef field : fields) {
         // Case-sensitive comparison. The first matching definition wins.
         if (name.equals(field.getName())) {
            return field;
         }
      }

      return null;
   }

   @Override
   public void setCustomField(String hostMoid, int key, String value) throws Exception {
      // key identifies the custom field definition, for example the key of the CustomFieldDef
      // returned by createCustomFieldForHostIfNeeded. The host moid is turned into a managed
      // object reference first.
      ManagedObjectReference hostMor = MoType.HOST.getMoRef(hostMoid);
      getService().setField(getCustomFieldsManager(), hostMor, key, value);
   }

   public void refreshDatastore(Set<String> dsMoids) {
      long startTime = System.currentTimeMillis();
      // dsMoids must not be null. Each datastore is refreshed on its own, so one failure does not
      // stop the rest.
      for (String dsMoid : dsMoids) {
         ManagedObjectReference dsMor = MoType.DATASTORE.getMoRef(dsMoid);
         try {
            getService().refreshDatastore(dsMor);
         } catch (Exception e) {
            // The failure is only logged, and free-space data for that datastore may stay stale.
            log.warn("Failed to refresh datastore " + dsMoid + ". Might use old free space stats " +
                     e.getMessage());
         }
      }
      if (log.isDebugEnabled()) {
         // Elapsed time covers the whole loop, including refreshes that failed.
         log.debug("Refreshed all datastores in " + (System.currentTimeMillis() - startTime) +
                   "msecs");
      }
   }

   @Override
   public void reconfigureClusterTask(String clusterMoid, ClusterConfigSpecEx spec) {
      try {
         // The returned task reference is discarded, so completion is not awaited. Passing true
         // applies the spec as changes to the existing configuration rather than replacing it.
         getService().reconfigureComputeResourceTask(
                  MoType.COMPUTE_RESOURCE.getMoRef(clusterMoid), spec, true);
      } catch (Exception e) {
         // Errors are swallowed and logged only at debug level, so the caller gets no sign that
         // reconfiguration failed.
         if (log.isDebugEnabled()) {
            log.debug("Error reconfiguring the cluster" + clusterMoid, e);
         }
      }
   }
}
