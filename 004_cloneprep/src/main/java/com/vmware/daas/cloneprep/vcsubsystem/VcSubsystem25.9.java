package com.vmware.daas.cloneprep.vcsubsystem;
import com.vmware.daas.cloneprep.cache.CPComputeResource;
import com.vmware.daas.cloneprep.cache.CPDatacenter;
import com.vmware.daas.cloneprep.cache.CPDatastore;
import com.vmware.daas.cloneprep.cache.CPDatastoreCluster;
import com.vmware.daas.cloneprep.cache.CPFolder;
import com.vmware.daas.cloneprep.cache.CPHost;
import com.vmware.daas.cloneprep.cache.CPNetwork;
import com.vmware.daas.cloneprep.cache.CPResourcePool;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.cache.CacheManager;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.CPVcUnexpectedResultException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.internalvm.InternalVmType;
import com.vmware.daas.vcsubsystem.VcSubsystemLifecycle;
import com.vmware.vim25hic.ManagedObjectNotFound;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.MethodFault;
import com.vmware.vim25hic.ObjectContent;
import com.vmware.vim25hic.ObjectSpec;
import com.vmware.vim25hic.PropertyFilterSpec;
import com.vmware.vim25hic.PropertySpec;
import com.vmware.vim25hic.SelectionSpec;
import com.vmware.vim25hic.TraversalSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;

/**
 * VcSubsystem implementation backed by the vim25 API and the inventory cache.
 */
public class VcSubsystem25 extends VcSubsystemLifecycle implements IVcSubsystem {

   private static final CPLogger log = new CPLogger(VcSubsystem25.class);
   private final CacheManager cm;


   /**
   * {@inheritDoc}
   */
   @Override
   public List<CPVirtualMachine> getAllVirtualMachinesForFolders(List<CPFolder> folders) {
      // The list must be non-empty, because the name join below reads the element at size() - 1.
      Assert.that(!folders.isEmpty(), "Folder(s) cannot be null.");
      // Each public method initializes the cache before touching any store, so callers need no
      // setup order.
      ensureCacheInitialized();

      // Builds a comma-separated list for the log, for example folders a, b, c become "a, b, c".
      // The last name is appended outside the loop so no trailing separator is left.
      String folderNames = "";
      for (int i = 0; i < folders.size() - 1; i++) {
         folderNames += folders.get(i).getName() + ", ";
      }

      folderNames += folders.get(folders.size() - 1).getName();
      log.debug("Getting all virtual machine object(s) for folders: {}", folderNames);
      return this.cm.getVmStore().getAllVirtualMachinesForFolders(folders);
   }

   @Override
   public List<CPVirtualMachine> getMatchingInternalVirtualMachines(String folderMoid,
                                                                    InternalVmType type,
                                                                    String cloneprepUuid)
      throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(folderMoid), "Folder moid cannot be null.");
      ensureCacheInitialized();

      // The guard avoids building the concatenated message when debug logging is off.
      if (log.isDebugEnabled()) {
         log.debug("Getting matching virtual machine object in the folder=" + folderMoid + " for type=" + type
                   + " and cloneprep client id=" + cloneprepUuid);
      }

      return this.cm.getVmStore().getMatchingInternalVirtualMachines(folderMoid, type, cloneprepUuid);
   }

   @Override
   public CPFolder getFolderByMoid(String folderMoid) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(folderMoid), "Folder moid cannot be null.");
      ensureCacheInitialized();

      if (log.isDebugEnabled()) {
         log.debug("Getting folder object for folder " + folderMoid);
      }

      return this.cm.getFStore().getFolder(folderMoid);
   }

   @Override
   public CPFolder refreshAndGetFolderByMoid(String folderMoid) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(folderMoid), "Folder moid cannot be null.");
      ensureCacheInitialized();

      if (log.isDebugEnabled()) {
         log.debug("Getting folder object for folder " + folderMoid);
      }

      return this.cm.getFStore().refreshAndGetFolder(folderMoid);

   }

   @Override
   public List<CPFolder> getAllFolders() throws CPVcSubsystemException, CPVcException {
      ensureCacheInitialized();

      if (log.isDebugEnabled()) {
         log.debug("Getting all folder object for VC {}", getServiceUrl());
      }

      return this.cm.getFStore().getAllFolders();
   }

   @Override
   public List<CPFolder> getFoldersInDatacenter(String dcMoid) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(dcMoid), "Datacenter moid cannot be null.");
      ensureCacheInitialized();
      if (log.isDebugEnabled()) {
         log.debug("Getting all folder object for datacenter " + dcMoid);
      }
      return this.cm.getFStore().getFoldersInDatacenter(dcMoid);
   }

   @Override
   public List<CPFolder> getAllFoldersByName(String name) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(name), "Folder name cannot be null.");
      ensureCacheInitialized();

      if (log.isDebugEnabled()) {
         log.debug("Getting folder object for folder name " + name);
      }

      return this.cm.getFStore().getAllFoldersByName(name);
   }

   @Override
   public CPFolder getFolderForRPByName(String name, String rpMoid) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(name), "Folder name cannot be null.");
      Assert.that(StringUtils.isNotEmpty(rpMoid), "Resource pool moid cannot be null.");
      ensureCacheInitialized();

      if (log.isDebugEnabled()) {
         log.debug("Getting folder object for folder name " + name + " and resourcePool " + rpMoid);
      }

      // The folder is looked up by name in the datacenter that holds the resource pool, not under
      // the pool itself.
      CPResourcePool rpCO = this.cm.getRpStore().getResourcePool(rpMoid);
      return this.cm.getFStore().getFolderForDCByName(name, rpCO.getDataCenterMoid());
   }

   @Override
   public List<CPFolder> getFolderForAllDCs(String folderName) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(folderName), "Folder name cannot be null.");
      ensureCacheInitialized();

      List<CPDatacenter> dcs = this.cm.getDcStore().getAllDatacenters();
      log.debug("Getting folder object for folder name {} and Datacenters: {}", folderName, dcs.toString());

      List<CPFolder> folders = new ArrayList<CPFolder>();
      // One lookup per datacenter, so the result holds one entry per cached datacenter, in
      // datacenter order.
      for (CPDatacenter dc : dcs) {
         folders.add(this.cm.getFStore().getFolderForDCByName(folderName, dc.getMoid()));
      }

      return folders;
   }

   @Override
   public String getRootFolderForVMC(String vmMoid) throws CPVcSubsystemException, CPVcException {
      // Obtain vmManagedObjectReference (ObjectSpec.Obj).
      final ManagedObjectReference vmMor = MoType.MANAGED_ENTITY.getMoRef(vmMoid);

      if (log.isDebugEnabled()) {
         log.debug("Getting root folder for " + vmMor.getType() + " with MoId " + vmMor.getValue());
      }

      // Collect the name of every Folder reached by following ManagedEntity.parent upwards from the VM.

      MoType desiredMoType = MoType.FOLDER;
      String TRAVERSE_PARENT = "traverseParent";
      // Property Spec.
      PropertySpec propertySpec = new PropertySpec();
      propertySpec.setAll(false);
      propertySpec.getPathSet().add(desiredMoType.getNameProperty());
      // Only objects of type Folder are reported; other ancestors such as a datacenter are walked
      // through but not returned.
      propertySpec.setType(MoType.FOLDER.toString());

      // Selection Spec.
      SelectionSpec recurseSpec = new SelectionSpec();
      // This name must equal the traversal spec's name below; that self-reference is what makes
      // the traversal repeat from each parent to the next one upwards.
      recurseSpec.setName(TRAVERSE_PARENT);

      // Traversal Spec.
      TraversalSpec managedEntityToParent = new TraversalSpec();
      managedEntityToParent.setType(MoType.MANAGED_ENTITY.toString());
      managedEntityToParent.setPath("parent");
      // The parent reached at each step is itself checked against the property spec, so every
      // folder on the way up is collected, not just the last one.
      managedEntityToParent.setSkip(false);
      managedEntityToParent.getSelectSet().add(recurseSpec);
      managedEntityToParent.setName(TRAVERSE_PARENT);

      // Object Spec.
      ObjectSpec objectSpec = new ObjectSpec();
      objectSpec.setObj(vmMor);
      // Skipping the starting object keeps the VM out of the results, so every returned entry is a
      // Folder from the parent chain.
      objectSpec.setSkip(true);
      objectSpec.getSelectSet().add(managedEntityToParent);

      // Property Filter Spec.
      final PropertyFilterSpec spec = new PropertyFilterSpec();
      spec.getPropSet().add(propertySpec);
      spec.getObjectSet().add(objectSpec);

      // The retrieval is wrapped so that callVcMethod runs it with the RetrieveProperties context
      // for this VM.
      IVcMethodCall<ObjectContent[]> vcMethodCall = new IVcMethodCall<ObjectContent[]>() {
         @Override
         public ObjectContent[] invoke() throws Exception {
            return retrieveProperties(Arrays.asList(spec));
         }
      };

      ObjectContent[] filteredObjects =
               callVcMethod(vcMethodCall, new VcOperationContext(VcOperationContext.VcOperation.RetrieveProperties,
                        vmMor));

      // The filter reports only Folder objects (the VM itself is skipped), so fewer than two means
      // the VM's parent chain did not reach far enough to pick a root folder; this is thrown
      // rather than returning null.
      if (filteredObjects == null || filteredObjects.length < 2) {
         throw new CPVcUnexpectedResultException(String.format("Unable to find root folder for %s with MoId %s for VMC deployment.",
                  vmMor.getType(), vmMor.getValue()), vimConfig.getServiceUrl(), vimConfig.getUsername());
      }

      // The root folder is taken as the third object from the end, or the first one when fewer than three were returned.
      ManagedObjectReference obj =
               filteredObjects[(filteredObjects.length < 3) ? 0 : filteredObjects.length - 3].getObj();
      return obj.getValue();
   }

   @Override
   public void handleMONF(MethodFault methodFault) {
      // The cast through Object lets both the instanceof test and the cast compile whatever the
      // static relation between the two fault types. Faults that are not ManagedObjectNotFound are
      // ignored.
      if ((Object) methodFault instanceof ManagedObjectNotFound) {
         ManagedObjectReference mor = ((ManagedObjectNotFound) (Object) methodFault).getObj();
         // A fault with no reference returns before the full refresh is forced, so nothing in the
         // cache changes.
         if (mor == null) {
            log.warn("Null MOR for " + methodFault.getFaultMessage());
            return;
         }

         if (log.isDebugEnabled()) {
            log.debug("Handling MONF for " + mor.getValue());
         }

         // Type names are compared case-insensitively; only virtual machines and folders are
         // evicted individually.
         if (MoType.VIRTUAL_MACHINE.toString().equalsIgnoreCase(mor.getType())) {
            removeVMFromCache(mor.getValue());
         } else if (MoType.FOLDER.toString().equalsIgnoreCase(mor.getType())) {
            removeFolderFromCache(mor.getValue());
         } else {
            log.warn("Removal from cache is not handled for " + mor.getValue());
         }

         // The full refresh is forced even after a targeted removal, and also for types that could
         // not be removed, so any other stale entries get rebuilt.
         log.debug("Enforcing full cache refresh.");
         // Only the force-refresh flag is set here; when the refresh runs is decided by
         // CacheManager.
         this.cm.setForceFullCacheRefresh(true);
      }
   }

   @Override
   public void removeVMFromCache(String vmMoid) {
      Assert.that(StringUtils.isNotEmpty(vmMoid), "Vm moid cannot be null during cache update.");
      ensureCacheInitialized();

      if (log.isDebugEnabled()) {
         log.debug("Removing cached data for " + vmMoid);
      }

      this.cm.removeVM(vmMoid);
   }

   @Override
   public void removeFolderFromCache(String folderMoid) {
      Assert.that(StringUtils.isNotEmpty(folderMoid), "Folder moid cannot be null");
      ensureCacheInitialized();

      if (log.isDebugEnabled()) {
         log.debug("Removing cached data for " + folderMoid);
      }

      this.cm.removeFolder(folderMoid);
   }

   @Override
   public void updateVmUuidsAndNameInCache(String vmMoid, String uuid, String name, String biosUuid) {
      Assert.that(StringUtils.isNotEmpty(vmMoid), "Vm moid cannot be null for cache update.");
      Assert.that(StringUtils.isNotEmpty(uuid), "Vm uuid cannot be null for cache update.");
      Assert.that(StringUtils.isNotEmpty(name), "Vm name cannot be null for cache update.");
      Assert.that(StringUtils.isNotEmpty(biosUuid), "Vm bios uuid cannot be null for cache update.");
      ensureCacheInitialized();

      if (log.isDebugEnabled()) {
         log.debug("Updating cached VM " + vmMoid + " with uuid = " + uuid + ", name = " + name + ", bios uuid = " + biosUuid);
      }

      this.cm.updateVmUuidsAndName(vmMoid, uuid, name, biosUuid);
   }

   @Override
   public void updateVmRootSnapshot(String vmMoid, String rootSnapshotMoid) {
      Assert.that(StringUtils.isNotEmpty(vmMoid), "Vm moid cannot be null for cache update.");
      Assert.that(StringUtils.isNotEmpty(rootSnapshotMoid), "RootSnapshotMoid cannot be null for cache update.");
      ensureCacheInitialized();

      if (log.isDebugEnabled()) {
         log.debug("Updating cached VM {} with root snapshot {}", vmMoid, rootSnapshotMoid);
      }

      this.cm.updateVmRootSnapshot(vmMoid, rootSnapshotMoid);
   }

   @Override
   public void updateVmNetworksInCache(String vmMoid, String[] networkMoids) {
      Assert.that(StringUtils.isNotEmpty(vmMoid), "Vm moid cannot be null for cache update.");
      Assert.that(networkMoids != null && networkMoids.length > 0, "networkMoids cannot be null or empty.");
      ensureCacheInitialized();

      if (log.isDebugEnabled()) {
         log.debug("Updating cached VM " + vmMoid + " with networkMoids = " + Arrays.toString(networkMoids));
      }

      this.cm.updateVmNetworksInCache(vmMoid, networkMoids);
   }

   @Override
   public void updateVmUuidInCache(String vmMoid, String uuid) {
      Assert.that(StringUtils.isNotEmpty(vmMoid), "Vm moid cannot be null for cache update.");
      Assert.that(StringUtils.isNotEmpty(uuid), "Vm uuid cannot be null for cache update.");
      ensureCacheInitialized();

      if (log.isDebugEnabled()) {
         log.debug("Updating cached VM " + vmMoid + " with uuid = " + uuid);
      }

      this.cm.updateVmUuid(vmMoid, uuid);
   }

   @Override
   public void updatePrimeIdInCache(String vmMoid, String newValue) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(vmMoid), "Vm moid cannot be null for cache update.");
      ensureCacheInitialized();

      if (log.isDebugEnabled()) {
         log.debug("Updating cached VM " + vmMoid + " with prime id = " + newValue);
      }

      this.cm.updatePrimeId(vmMoid, newValue);
   }

   @Override
   public void updateVmFolderInCache(String vmMoid, String folderMoid) {
      Assert.that(StringUtils.isNotEmpty(vmMoid), "Vm moid cannot be null for cache update.");
      Assert.that(StringUtils.isNotEmpty(vmMoid), "Vm folder moid cannot be null for cache update.");
      ensureCacheInitialized();

      if (log.isDebugEnabled()) {
         log.debug("Updating cached VM " + vmMoid + " with folder moid = " + folderMoid);
      }

      this.cm.updateVmFolder(vmMoid, folderMoid);
   }

   @Override
   public CPHost getHostByMoid(String hostMoid) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(hostMoid), "Host moid cannot be null.");
      ensureCacheInitialized();

      if (log.isDebugEnabled()) {
         log.debug("Getting host object for " + hostMoid);
      }

      return this.cm.getHStore().getHost(hostMoid);
   }

   @Override
   public List<CPHost> getAllHostsInResourcePool(String rpMoid) throws CPVcSubsystemException, CPVcException {
      // No more check here because this will be done in the following method below
      ensureCacheInitialized();

      CPComputeResource crCO = getComputeResourceForResourcePool(rpMoid);
      return this.cm.getHStore().getAllHostsByMoids(crCO.getHosts());
   }

   /**
    * The hosts come from the moids recorded on the given compute resource, looked up in the host
    * cache.
    */
   @Override
   public List<CPHost> getAllHostsInCluster(CPComputeResource crCO) throws CPVcSubsystemException, CPVcException {
      ensureCacheInitialized();
      return this.cm.getHStore().getAllHostsByMoids(crCO.getHosts());
   }

   @Override
   public List<CPHost> getAllHosts() throws CPVcSubsystemException, CPVcException {
      ensureCacheInitialized();
      return this.cm.getHStore().getAllHosts();
   }

   @Override
   public List<CPHost> getAllNonMaintenanceHosts() throws CPVcSubsystemException, CPVcException {
      ensureCacheInitialized();
      // Every cached host moid is passed, so the maintenance filter applies to the whole
      // inventory.
      return this.cm.getHStore().getAllNonMaintenanceHosts(this.cm.getHStore().getAllHostsMoids());
   }

   @Override
   public List<CPHost> getAllNonMaintenanceHostsInResourcePool(String rpMoid)
            throws CPVcSubsystemException, CPVcException {
      // No more check here because this will be done in the following method below
      ensureCacheInitialized();

      CPComputeResource crCO = getComputeResourceForResourcePool(rpMoid);
      return this.cm.getHStore().getAllNonMaintenanceHosts(crCO.getHosts());
   }

   /**
    * Unlike getClusterForResourcePool, this throws when either the pool or its owning compute
    * resource is not in the cache. Callers that list hosts rely on a non-null result.
    */
   private CPComputeResource getComputeResourceForResourcePool(String rpMoid)
            throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(rpMoid), "Resource pool moid cannot be null.");
      ensureCacheInitialized();

      if (log.isDebugEnabled()) {
         log.debug("Getting hosts for resource pool " + rpMoid);
      }

      CPResourcePool rpCO = this.cm.getRpStore().getResourcePool(rpMoid);

      if (rpCO == null) {
         throw new CPVcUnexpectedResultException("Unknown resource pool " + rpMoid, vimConfig.getServiceUrl(),
                  vimConfig.getUsername());
      }

      // The pool's owner is used as the compute resource moid.
      CPComputeResource crCO = this.cm.getCRStore().getComputeResource(rpCO.getOwner());
      if (crCO == null) {
         throw new CPVcUnexpectedResultException("Unknown compute resource " + rpCO.getOwner() + " for Resource pool "
                  + rpMoid, vimConfig.getServiceUrl(), vimConfig.getUsername());
      }

      return crCO;
   }

   /**
    * Lookup failures are logged and turned into a null return rather than propagated, so callers
    * must check for null.
    */
   @Override
   public CPComputeResource getClusterForResourcePool(String rpMoid) {
      Assert.that(StringUtils.isNotEmpty(rpMoid), "Resource pool moid cannot be null.");
      ensureCacheInitialized();

      CPResourcePool rpCO = null;
      try {
         rpCO = this.cm.getRpStore().getResourcePool(rpMoid);
      } catch (CPException e) {
         log.error("Unable to find resource pool with moid " + rpMoid, e);
      }

      if (rpCO == null) {
         return null;
      }

      try {
         return this.cm.getCRStore().getComputeResource(rpCO.getOwner());
      } catch (CPException e) {
         log.error("Unable to find compute resource with the moid " + rpCO.getOwner(), e);
      }

      return null;
   }

   /**
    * Follows the same null-on-failure contract as getClusterForResourcePool. The host's parent is
    * used as the compute resource moid.
    */
   @Override
   public CPComputeResource getClusterForHost(String hostMoid) {
      Assert.that(StringUtils.isNotEmpty(hostMoid), "Host moid cannot be null.");
      ensureCacheInitialized();

      CPHost hCO = null;
      try {
         hCO = this.cm.getHStore().getHost(hostMoid);
      } catch (CPException e) {
         log.error("Unable to find Host with the moid " + hostMoid, e);
      }
      if (hCO == null) {
         return null;
      }
      try {
         return this.cm.getCRStore().getComputeResource(hCO.getParent());
      } catch (CPException e) {
         log.error("Unable to find compute resource with the moid " + hCO.getParent(), e);
      }
      return null;
   }

   @Override
   public CPDatastore getDatastoreByMoid(String dsMoid) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(dsMoid), "Datastore moid cannot be null.");
      ensureCacheInitialized();

      if (log.isDebugEnabled()) {
         log.debug("Getting datastore object for " + dsMoid);
      }

      return this.cm.getDSStore().getDatastore(dsMoid);
   }

   @Override
   public CPDatastoreCluster getDatastoreClusterByMoid(String dsClusterMoid)
            throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(dsClusterMoid), "Datastore cluster moid cannot be null.");
      ensureCacheInitialized();

      if (log.isDebugEnabled()) {
         log.debug("Getting datastore cluster object for " + dsClusterMoid);
      }

      return this.cm.getDSClusterStore().getDatastoreCluster(dsClusterMoid);
   }

   @Override
   public CPNetwork getNetworkByMoid(String networkMoid) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(networkMoid), "Network moid cannot be null.");
      ensureCacheInitialized();

      if (log.isDebugEnabled()) {
         log.debug("Getting CPNetwork object for " + networkMoid);
      }

      CPNetwork network = null;

      // The moid decides which store is asked. DVS port groups are checked first, then opaque
      // networks, and any other moid is treated as a standard switch network.
      if (VcUtil.isMoidDvsPortGroup(networkMoid)) {
         network = this.cm.getDvsPortGroupStore().getDvsPortGroup(networkMoid);
      } else if (VcUtil.isMoidOpaqueNetwork(networkMoid)) {
         network = this.cm.getOpaqueNetworkStore().getOpaqueNetwork(networkMoid);
      } else {
         network = this.cm.getNetworkStore().getStandardSwitchNetwork(networkMoid);
         log.info("The network {} is neither a DistributedVirtualPortgroup nor an OpaqueNetwork. "
                  + "Assume it's standard switch and instant clone has minimal support on it.", networkMoid);
      }

      return network;
   }

   @Override
   public List<CPNetwork> getAllNetworks() throws CPVcSubsystemException, CPVcException {
      ensureCacheInitialized();

      // The combined list always holds DVS port groups first, then opaque networks, then standard
      // switch networks.
      List<CPNetwork> networks = new ArrayList<CPNetwork>();
      networks.addAll(this.cm.getDvsPortGroupStore().getAllDvsPortGroups());
      networks.addAll(this.cm.getOpaqueNetworkStore().getAllOpaqueNetworks().stream().collect(Collectors.toList()));
      networks.addAll(this.cm.getNetworkStore().getAllStandardSwitchNetworks());

      return networks;
   }

   @Override
   public List<CPNetwork> getNetworksInDatacenter(String dcMoid) throws CPVcSubsystemException, CPVcException {
      ensureCacheInitialized();

      // Only null is rejected here; an empty moid is passed through to the stores.
      Assert.notNull(dcMoid, "Datacenter moid is null.");

      List<CPNetwork> networks = new ArrayList<CPNetwork>();
      networks.addAll(this.cm.getDvsPortGroupStore().getDvsPortGroupByDatacenter(dcMoid));
      networks.addAll(this.cm.getOpaqueNetworkStore().getOpaqueNetworkByDatacenter(dcMoid));
      networks.addAll(this.cm.getNetworkStore().getStandardSwitchNetworksByDatacenter(dcMoid));

      return networks;
   }

   /**
    * One vim25 call wrapped so that callVcMethod can run it with an operation context. invoke may
    * throw any Exception.
    */
   public interface IVcMethodCall<T> {
      public T invoke() throws Exception;
   }

}
