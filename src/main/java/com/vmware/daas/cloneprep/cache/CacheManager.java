/*
 * Keeps an in-memory copy of vCenter inventory, split into one store per managed object type:
 * folders, VMs, snapshots, hosts, clusters, resource pools, datacenters, datastores and networks.
 * The constructor builds the stores once, and they are rebuilt in the background after that. Each
 * rebuild walks the inventory from the root with one of three traversal sets, fills fresh stores
 * and carries per-object state over from the current stores. It then swaps the new stores in under
 * the same monitor the store getters use. A scheduled refresher picks BASIC, DATASTORE or FULL
 * scope from a tick counter, and a second task re-reads queued VM moids every two seconds. During
 * a FULL rebuild, VM updates are also queued so they can be replayed onto the new VM store before
 * it replaces the old one.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPInternalErrorException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcConnectionException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.common.util.VGpuUtil;
import com.vmware.daas.cloneprep.config.ConfigManager;
import com.vmware.daas.cloneprep.config.NamedConfigKey;
import com.vmware.daas.cloneprep.internalvm.ClusterParentVmsCleaner;
import com.vmware.daas.cloneprep.internalvm.HostMaintenanceEnabler;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator;
import com.vmware.daas.cloneprep.internalvm.ParentVmRecoverer;
import com.vmware.daas.cloneprep.service.Feature;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.VcSubsystem25;
import com.vmware.daas.cloneprep.vcsubsystem.VcUtil;
import com.vmware.daas.vimclient.VcVersion;
import com.vmware.vim25hic.AboutInfo;
import com.vmware.vim25hic.CustomFieldDef;
import com.vmware.vim25hic.DuplicateNameFaultMsg;
import com.vmware.vim25hic.DynamicProperty;
import com.vmware.vim25hic.InvalidPrivilegeFaultMsg;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.ObjectContent;
import com.vmware.vim25hic.ObjectSpec;
import com.vmware.vim25hic.PropertyFilterSpec;
import com.vmware.vim25hic.PropertySpec;
import com.vmware.vim25hic.RuntimeFaultFaultMsg;
import com.vmware.vim25hic.SelectionSpec;
import com.vmware.vim25hic.TraversalSpec;
import com.vmware.vim25hic.VirtualMachineConfigOption;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.xml.ws.WebServiceException;

import org.apache.commons.collections.CollectionUtils;

/**
 * CacheManager holds the current VC cache of resources. It will have a set of "store"s corresponding to different MoTypes. 
 * Each store will have a basic view of the managed object. CacheManager will have scheduled threads which refresh the 
 * stores periodically. If needed CacheManager can ask the stores to refresh the data on demand.
 * 
 * It will expose the cache in the form of stores.
 */
public class CacheManager {

	private static final CPLogger  log                   = new CPLogger(CacheManager.class);
	private FolderStore            fStore;
	private ResourcePoolStore      rpStore;
	private ComputeResourceStore   crStore;
	private HostStore              hStore;
	private DSStore                dsStore;
	private DSClusterStore         dsClusterStore;
	private VirtualMachineStore    vmStore;
	private SnapshotStore          ssStore;
	private DatacenterStore        dcStore;
	private DvsPortGroupStore      dvspgStore;
	private DvsStore               dvsStore;
	private NetworkStore           networkStore;
	private OpaqueNetworkStore     onStore;
	private final String           vcGUID;
	private final VcSubsystem25    vcSubsystem;
	private VcVersion              vcVersion;
	/**
	 * Custom field keys read from VC for the host maintenance field and the cluster
	 * skip-maintenance field, stored under HOST and COMPUTE_RESOURCE; an entry is absent when
	 * reading or creating that field failed.
	 */
	private Map<MoType, Integer> customFieldKey = new HashMap<>();

	/**
	 * All current stores keyed by VC type name; the whole map is replaced on each swap, and stores
	 * not rebuilt by a partial refresh are copied into the new map from this one.
	 */
	private Map<String, ObjectStore> storeMap        = new HashMap<>();
	/**
	 * Built once per class; a SelectionSpec that names another spec, such as "visitFolders" or
	 * "rpToRp", is resolved by name against the TraversalSpecs in the same array, so the names
	 * must stay in step.
	 */
	private static final SelectionSpec[] fullTraversal = buildFullTraversal();
	private static final SelectionSpec[] hostDsTraversal = buildHostDatastoreTraversal();
	private static final SelectionSpec[] hostTraversal = buildHostTraversal();
	/**
	 * Runs CacheRefresher on a fixed delay of the configured wakeup interval in minutes; it has a
	 * single thread, so two refreshes never overlap.
	 */
	private final ScheduledExecutorService  cacheRefresher;
	/**
	 * Runs VmRefresher VM_REFRESH_INTERVAL seconds after the previous run ends.
	 */
	private final ScheduledExecutorService  vmRefresher;
	private final CacheThreadFactory        threadFactory;
	
	//Cache refresh interval and refresh rates (in refresh cycles)
	private TimeSpan cacheRefreshInterval = (TimeSpan) ConfigManager.getProperty(NamedConfigKey.CACHE_REFRESH_WAKEUP_INTERVAL);
	/**
	 * Defaults, counted in refresher ticks, that stay in force when the configured rate is below
	 * 1: BASIC every 3rd tick, DATASTORE every 15th, FULL every 30th.
	 */
	private int basicRefreshRate = 3;
	private int dsRefreshRate    = 15;
	private int fullRefreshRate  = 30;
	/**
	 * When true, DATASTORE and FULL refreshes first ask VC to refresh the statistics of the
	 * datastores already cached.
	 */
	private Boolean refreshDatastoreStats = (Boolean) ConfigManager.getProperty(NamedConfigKey.CACHE_REFRESH_DATASTORE_STATS);

	private static final long VM_REFRESH_INTERVAL = 2l; // seconds
	/**
	 * Moids of VMs to re-read. Async adds fill it, and so do the VM update methods that check
	 * isFullRefreshRunning while a full refresh runs. VmRefresher empties it, and so does
	 * handleNewVms at the end of a full refresh. It has no set capacity, so offer fails only at
	 * Integer.MAX_VALUE entries.
	 */
	private final LinkedBlockingQueue<String>        vmsToRefresh      = new LinkedBlockingQueue<String>();
	/**
	 * Held by a full refresh and by VmRefresher, so a batch VM re-read never runs while the VM
	 * store is being rebuilt.
	 */
	ReentrantLock                           vmRefreshLock;
	/**
	 * Held by a full refresh and by folder add and remove, so folder edits wait until the new
	 * folder store is in place.
	 */
	ReentrantLock                           folderRefreshLock;
	/**
	 * Held by every scheduled refresh and by the host state and vGPU commit methods, so those
	 * edits cannot reach the old host store after its state has been copied into the new one.
	 */
	ReentrantLock                           hostRefreshLock;
	
	/**
	 * Chooses links, datastores, networks and GPU hosts from the cache; it receives this manager
	 * at construction.
	 */
	private final CachedResourceSelector selector;
	/**
	 * Exposed to the selector through getSelectorLock; this class itself never takes it.
	 */
	private final ReentrantLock selectorLock;
	
	//Cache Initialization
	private volatile boolean isFullRefreshRunning = false;
	/**
	 * Set once the constructor's full population has finished; ensureInitalization waits on
	 * cacheInitCondition for it.
	 */
	private volatile boolean isCacheInitialized = false;
	private final ReentrantLock                           cacheInitLock;
	private final Condition cacheInitCondition;
	/**
	 * Upper bound, in minutes, that ensureInitalization waits for initialization.
	 */
	private static final long MAX_CACHE_INIT_WAIT_TIME_MIN = 10l;

	//Dynamic Cache Refresh
	private volatile boolean forceFullCacheRefresh = false;
	
	//Vm Memory Usage Alarm Id
	private String vmMemoryUsageAlarmMoid;
	
    /**
     * Construction does blocking VC work: it reads or creates the custom fields, finds the memory
     * usage alarm, loads vGPU profiles and runs the first FULL population. An exception from that
     * population propagates out before either refresh executor is created.
     */
    public CacheManager(String vcGUID, VcSubsystem25 vcSubsystem) throws CPVcSubsystemException, CPVcException{
		this.selectorLock=  new ReentrantLock();
		this.cacheInitLock = new ReentrantLock();
		this.cacheInitCondition = this.cacheInitLock.newCondition();
		this.vmRefreshLock = new ReentrantLock();
		this.folderRefreshLock = new ReentrantLock();
		this.hostRefreshLock = new ReentrantLock();
		this.vcGUID = vcGUID;
		this.vcSubsystem = vcSubsystem;
		// Must run before the refresher is scheduled, because the rates are later used as
		// divisors.
		this.configureRefreshRates();
		this.selector = new CachedResourceSelector(this);
		
		//populate custom field key and value for maintenance mode for host 
		this.createAndHandleCustomFieldForHost();  
		// Both custom field lookups only log on failure, leaving customFieldKey without that
		// entry.
		this.createAndHandleCustomFieldForCluster();  
		//handle vm memory usage alarms
		this.initVmMemoryUsageAlarm();  
		//load vgpu profiles
	    VGpuUtil.loadVgpuProfilesFromResourceBundle();
	
		CacheManager.log.info("Initializing cache for VC " + vcGUID);
		// Runs with no refresh lock and no current stores, so nothing is carried over, no host
		// diff is reported and no datastore statistics refresh is requested.
		this.populateCache(RefreshType.FULL);
		
        // The flag is set before signalAll, so threads woken in ensureInitalization read true.
        try {
            this.cacheInitLock.lock();
            this.isCacheInitialized = true;
            this.cacheInitCondition.signalAll();
        }finally {
                this.cacheInitLock.unlock();
        }
        log.info("Cache Initialized for VC " + vcGUID);
		// The factory is shared, and setPrefix changes it in place. A scheduled executor starts
		// its worker thread when its first task is scheduled, so scheduling the cache task before
		// the second setPrefix call gives that thread the CacheRefreshThread- prefix.
		this.threadFactory = new CacheThreadFactory(vcSubsystem.getServiceUrl());
		this.cacheRefresher = Executors.newSingleThreadScheduledExecutor(threadFactory.setPrefix("CacheRefreshThread-"));
		// The first refresh tick comes one interval after construction, since a FULL population
		// has just run.
		this.cacheRefresher.scheduleWithFixedDelay(new CacheRefresher(this), cacheRefreshInterval.getMinutes(), cacheRefreshInterval.getMinutes(), TimeUnit.MINUTES);
		
		this.vmRefresher = Executors.newSingleThreadScheduledExecutor(threadFactory.setPrefix("VmRefreshThread-"));
		// VM refresh runs start two seconds after construction.
		this.vmRefresher.scheduleWithFixedDelay(new VmRefresher(this), VM_REFRESH_INTERVAL, VM_REFRESH_INTERVAL, TimeUnit.SECONDS);
	}

     /**
      * Returns at once when the flag is already set. Otherwise it waits up to
      * MAX_CACHE_INIT_WAIT_TIME_MIN minutes for the constructor's signal and returns the flag as
      * it then stands, so false means the wait timed out or was interrupted.
      */
     public boolean ensureInitalization() {
        if (this.isCacheInitialized) {
            return true;
        }
        try {
            this.cacheInitLock.lock();
            // await can return on signal, timeout or spurious wakeup; its result is ignored and
            // the flag is read instead.
            this.cacheInitCondition.await(MAX_CACHE_INIT_WAIT_TIME_MIN, TimeUnit.MINUTES);
        }catch(InterruptedException ie) {
            // Restores the interrupt status so the caller still sees it.
            Thread.currentThread().interrupt();
        }finally {
            this.cacheInitLock.unlock();
        }
        return this.isCacheInitialized;
    }
    
	/**
	 * Values below 1 are ignored and the field defaults stay, which keeps every rate usable as a
	 * modulus in refreshCache; a zero would make count % rate throw ArithmeticException.
	 */
	private void configureRefreshRates() {
		int dsRate =   (Integer) ConfigManager.getProperty(NamedConfigKey.CACHE_DATASTORE_REFRESH_RATE);
		int fullRate = (Integer) ConfigManager.getProperty(NamedConfigKey.CACHE_FULL_REFRESH_RATE);
		int basicRate = (Integer) ConfigManager.getProperty(NamedConfigKey.CACHE_BASIC_REFRESH_RATE);
		if (dsRate >= 1) {
			this.dsRefreshRate = dsRate;
		}
		if (fullRate >= 1) {
			this.fullRefreshRate = fullRate;
		}
		if (basicRate >= 1) {
			this.basicRefreshRate = basicRate;
		}
	}
	
     /**
      * Walks the whole inventory for FULL refreshes. Folders recurse through childEntity, and
      * datacenters branch into their VM, host, network and datastore folders. Compute resources
      * reach their hosts, datastores and root resource pool, and rpToRp recurses through nested
      * pools.
      */
     private static SelectionSpec[] buildFullTraversal() {
            // dcToVmf
            TraversalSpec dcToVmf = new TraversalSpec();
            dcToVmf.setName("dcToVmf");
            dcToVmf.setType(MoType.DATACENTER.toString());
            dcToVmf.setPath("vmFolder");
            dcToVmf.setSkip(false);
            dcToVmf.getSelectSet().addAll(Arrays.asList(VcUtil.newSelectionSpec("visitFolders")));

            // dcToHf
            TraversalSpec dcToHf = new TraversalSpec();
            dcToHf.setName("dcToHf");
            dcToHf.setType(MoType.DATACENTER.toString());
            dcToHf.setPath("hostFolder");
            dcToHf.setSkip(false);
            dcToHf.getSelectSet().addAll(Arrays.asList(VcUtil.newSelectionSpec("visitFolders")));

            // dcToNf
            TraversalSpec dcToNf = new TraversalSpec();
            dcToNf.setName("dcToNf");
            dcToNf.setType(MoType.DATACENTER.toString());
            dcToNf.setPath("networkFolder");
            dcToNf.setSkip(false);
            dcToNf.getSelectSet().addAll(Arrays.asList(VcUtil.newSelectionSpec("visitFolders")));

            // dcToDsf
            TraversalSpec dcToDsf = new TraversalSpec();
            dcToDsf.setName("dcToDsf");
            dcToDsf.setType(MoType.DATACENTER.toString());
            dcToDsf.setPath("datastoreFolder");
            dcToDsf.setSkip(false);
            dcToDsf.getSelectSet().addAll(Arrays.asList(VcUtil.newSelectionSpec("visitFolders")));
            
            // crToH
            TraversalSpec crToH = new TraversalSpec();
            crToH.setName("crToH");
            crToH.setType(MoType.COMPUTE_RESOURCE.toString());
            crToH.setPath("host");
            crToH.setSkip(false);

            // crToRp
            TraversalSpec crToRp = new TraversalSpec();
            crToRp.setName("crToRp");
            crToRp.setType(MoType.COMPUTE_RESOURCE.toString());
            crToRp.setPath("resourcePool");
            crToRp.setSkip(false);
            crToRp.getSelectSet().addAll(Arrays.asList(VcUtil.newSelectionSpec("rpToRp")));

            // crToDs
            TraversalSpec crToDs = new TraversalSpec();
            crToDs.setName("crToDs");
            crToDs.setType(MoType.COMPUTE_RESOURCE.toString());
            crToDs.setPath("datastore");
            crToDs.setSkip(false);
            
            TraversalSpec rpToRp = new TraversalSpec();
            rpToRp.setName("rpToRp");
            rpToRp.setType(MoType.RESOURCE_POOL.toString());
            rpToRp.setPath("resourcePool");
            rpToRp.setSkip(false);
            rpToRp.getSelectSet().addAll(Arrays.asList(VcUtil.newSelectionSpec("rpToRp")));

            TraversalSpec visitFolders = new TraversalSpec();
            visitFolders.setName("visitFolders");
            visitFolders.setType("Folder");
            visitFolders.setPath("childEntity");
            visitFolders.setSkip(false);
            visitFolders.getSelectSet().addAll(
                    Arrays.asList(VcUtil.newSelectionSpec("visitFolders"), VcUtil.newSelectionSpec("crToRp"),
                            VcUtil.newSelectionSpec("dcToHf"), VcUtil.newSelectionSpec("crToH"),
                            VcUtil.newSelectionSpec("dcToVmf"), VcUtil.newSelectionSpec("crToDs"),
                            VcUtil.newSelectionSpec("dcToDsf"), VcUtil.newSelectionSpec("dcToNf")));

            // All nine specs go into the ObjectSpec; visitFolders applies to the Folder root, and
            // the others are reached through the names listed in select sets.
            SelectionSpec[] sS = new SelectionSpec[] { visitFolders, dcToVmf, dcToHf, crToH,
                            crToRp, rpToRp, crToDs, dcToDsf, dcToNf };
            return sS;
    }
     
     /**
      * Same walk as the full traversal without dcToVmf, so the VM folder tree and the VMs under it
      * are not visited; used for DATASTORE refreshes.
      */
     private static SelectionSpec[] buildHostDatastoreTraversal() {
            // crToH
            TraversalSpec crToH = new TraversalSpec();
            crToH.setName("crToH");
            crToH.setType(MoType.COMPUTE_RESOURCE.toString());
            crToH.setPath("host");
            crToH.setSkip(false);

            // dcToHf
            TraversalSpec dcToHf = new TraversalSpec();
            dcToHf.setName("dcToHf");
            dcToHf.setType(MoType.DATACENTER.toString());
            dcToHf.setPath("hostFolder");
            dcToHf.setSkip(false);
            dcToHf.getSelectSet().addAll(Arrays.asList(VcUtil.newSelectionSpec("visitFolders")));

            // crToRp
            TraversalSpec crToRp = new TraversalSpec();
            crToRp.setName("crToRp");
            crToRp.setType(MoType.COMPUTE_RESOURCE.toString());
            crToRp.setPath("resourcePool");
            crToRp.setSkip(false);
            crToRp.getSelectSet().addAll(Arrays.asList(VcUtil.newSelectionSpec("rpToRp")));

            // crToDs
            TraversalSpec crToDs = new TraversalSpec();
            crToDs.setName("crToDs");
            crToDs.setType(MoType.COMPUTE_RESOURCE.toString());
            crToDs.setPath("datastore");
            crToDs.setSkip(false);

            // dcToDsf
            TraversalSpec dcToDsf = new TraversalSpec();
            dcToDsf.setName("dcToDsf");
            dcToDsf.setType(MoType.DATACENTER.toString());
            dcToDsf.setPath("datastoreFolder");
            dcToDsf.setSkip(false);
            dcToDsf.getSelectSet().addAll(Arrays.asList(VcUtil.newSelectionSpec("visitFolders")));

            // dcToNf
            TraversalSpec dcToNf = new TraversalSpec();
            dcToNf.setName("dcToNf");
            dcToNf.setType(MoType.DATACENTER.toString());
            dcToNf.setPath("networkFolder");
            dcToNf.setSkip(false);
            dcToNf.getSelectSet().addAll(Arrays.asList(VcUtil.newSelectionSpec("visitFolders")));
            
            TraversalSpec rpToRp = new TraversalSpec();
            rpToRp.setName("rpToRp");
            rpToRp.setType(MoType.RESOURCE_POOL.toString());
            rpToRp.setPath("resourcePool");
            rpToRp.setSkip(false);
            rpToRp.getSelectSet().addAll(Arrays.asList(VcUtil.newSelectionSpec("rpToRp")));
            
            TraversalSpec visitFolders = new TraversalSpec();
            visitFolders.setName("visitFolders");
            visitFolders.setType("Folder");
            visitFolders.setPath("childEntity");
            visitFolders.setSkip(false);
            visitFolders.getSelectSet().addAll(
                    Arrays.asList(VcUtil.newSelectionSpec("visitFolders"), VcUtil.newSelectionSpec("crToRp"),
                            VcUtil.newSelectionSpec("dcToHf"), VcUtil.newSelectionSpec("crToH"),
                            VcUtil.newSelectionSpec("crToDs"),
                            VcUtil.newSelectionSpec("dcToDsf"), VcUtil.newSelectionSpec("dcToNf")));

            SelectionSpec[] sS = new SelectionSpec[] { visitFolders, dcToHf, crToH,
                            crToRp, rpToRp, crToDs, dcToDsf, dcToNf };
            return sS;
    }
     
     /**
      * Like the host and datastore traversal but without crToDs and dcToDsf, so datastores and
      * datastore folders are not visited while networks still are; used for BASIC refreshes.
      */
     private static SelectionSpec[] buildHostTraversal() {
            // crToH
            TraversalSpec crToH = new TraversalSpec();
            crToH.setName("crToH");
            crToH.setType(MoType.COMPUTE_RESOURCE.toString());
            crToH.setPath("host");
            crToH.setSkip(false);

            // dcToHf
            TraversalSpec dcToHf = new TraversalSpec();
            dcToHf.setName("dcToHf");
            dcToHf.setType(MoType.DATACENTER.toString());
            dcToHf.setPath("hostFolder");
            dcToHf.setSkip(false);
            dcToHf.getSelectSet().addAll(Arrays.asList(VcUtil.newSelectionSpec("visitFolders")));

            // crToRp
            TraversalSpec crToRp = new TraversalSpec();
            crToRp.setName("crToRp");
            crToRp.setType(MoType.COMPUTE_RESOURCE.toString());
            crToRp.setPath("resourcePool");
            crToRp.setSkip(false);
            crToRp.getSelectSet().addAll(Arrays.asList(VcUtil.newSelectionSpec("rpToRp")));

            // dcToNf
            TraversalSpec dcToNf = new TraversalSpec();
            dcToNf.setName("dcToNf");
            dcToNf.setType(MoType.DATACENTER.toString());
            dcToNf.setPath("networkFolder");
            dcToNf.setSkip(false);
            dcToNf.getSelectSet().addAll(Arrays.asList(VcUtil.newSelectionSpec("visitFolders")));
            
            TraversalSpec rpToRp = new TraversalSpec();
            rpToRp.setName("rpToRp");
            rpToRp.setType(MoType.RESOURCE_POOL.toString());
            rpToRp.setPath("resourcePool");
            rpToRp.setSkip(false);
            rpToRp.getSelectSet().addAll(Arrays.asList(VcUtil.newSelectionSpec("rpToRp")));
            
            TraversalSpec visitFolders = new TraversalSpec();
            visitFolders.setName("visitFolders");
            visitFolders.setType("Folder");
            visitFolders.setPath("childEntity");
            visitFolders.setSkip(false);
            visitFolders.getSelectSet().addAll(
                    Arrays.asList(VcUtil.newSelectionSpec("visitFolders"), VcUtil.newSelectionSpec("crToRp"),
                            VcUtil.newSelectionSpec("dcToHf"), VcUtil.newSelectionSpec("crToH"),
                            VcUtil.newSelectionSpec("dcToNf")));

            SelectionSpec[] sS = new SelectionSpec[] { visitFolders, dcToHf, crToH,
                            crToRp, rpToRp,  dcToNf};
            return sS;
    }



	//TODO
	//Optimize the filter to store only the properties we are interested in.
	private void populateCache(RefreshType refreshType) throws CPVcSubsystemException, CPVcException {
		// Get the VC version
		this.vcVersion = this.extractVcVersion(this.vcSubsystem.getAbout());
		// Every population, full or partial, re-reads vcVersion from VC's about info before
		// touching any store.
		if (log.isDebugEnabled()) {
			log.debug("VC Version: " + vcVersion);
		}

		// Uses the moids of the datastores in the current store. The first call, made before any
		// DSStore exists, therefore skips this step, and a datastore added since the last refresh
		// is not included.
		if ((refreshType == RefreshType.DATASTORE || refreshType == RefreshType.FULL) && this.refreshDatastoreStats && this.getDSStore() != null) {
		   vcSubsystem.refreshDatastore(this.getDSStore().getAllDatastoreMoids());
		}
		
		// Builds only the store types in this scope; the rest keep their current store through
		// replaceExistingStores.
		Map<String , ObjectStore> tempStoreMap = this.createTempStores(refreshType);
		
		populateTempStores(tempStoreMap, refreshType);
		
		// Every scope builds an opaque network store, so tmpOnStore is never null here.
		OpaqueNetworkStore tmpOnStore = (OpaqueNetworkStore) tempStoreMap.get(MoType.OPAQUE_NETWORK.toString());
		
		// A FULL refresh rebuilds the VM store, so extended VMs and opaque network usage are
		// computed against the new one.
		if (refreshType == RefreshType.FULL) {
			VirtualMachineStore tmpVmStore = (VirtualMachineStore) tempStoreMap.get(MoType.VIRTUAL_MACHINE.toString());
			//Fetch data of extended properties of the vms that are already in cache
			handleExtendedVms(tmpVmStore);
			//calculate the opaque network used ports from the total elegible vm set
			aggregateOpaqueNetworkUsage(tmpVmStore, tmpOnStore);
		} else { //Otherwise the Vm-Set remains the same, so the used opaque network ports are aggregated from the existing vm store.
			aggregateOpaqueNetworkUsage(this.vmStore, tmpOnStore);
		}

		// Skipped on the first population; every scope builds a temporary host store.
		if (hStore != null) {
			HostStore tmpHostStore = (HostStore) tempStoreMap.get(MoType.HOST.toString());
			persistVGpuReservationQueue(hStore, tmpHostStore);
		}
		
		// Must come last: the swap publishes the new stores, so they have to be fully filled and
		// adjusted before it.
		replaceExistingStores(tempStoreMap, refreshType);
	}
	
	/**
	 * Cases fall through with no break until BASIC. FULL adds the folder, VM and snapshot stores,
	 * then the DATASTORE case's datastore and datastore cluster stores, then the eight BASIC
	 * stores. That gives 13 stores for FULL, 10 for DATASTORE and 8 for BASIC.
	 */
	private Map<String, ObjectStore> createTempStores(RefreshType refreshType) {
		Map<String, ObjectStore> tempStoreMap = new HashMap<String, ObjectStore>();
		//Create the temporal stores for refresh of cache.
		switch(refreshType) {
		case FULL:
			this.addStore(tempStoreMap, new FolderStore(this));
			this.addStore(tempStoreMap, new VirtualMachineStore(this));
			this.addStore(tempStoreMap, new SnapshotStore(this));
	    case DATASTORE:
			this.addStore(tempStoreMap, new DSStore(this));
			this.addStore(tempStoreMap, new DSClusterStore(this));
	    case BASIC:
			this.addStore(tempStoreMap, new ResourcePoolStore(this));
			this.addStore(tempStoreMap, new HostStore(this));
			this.addStore(tempStoreMap, new ComputeResourceStore(this));
			this.addStore(tempStoreMap, new DatacenterStore(this));
			this.addStore(tempStoreMap, new DvsStore(this));
			this.addStore(tempStoreMap, new DvsPortGroupStore(this));
			this.addStore(tempStoreMap, new OpaqueNetworkStore(this));
			this.addStore(tempStoreMap, new NetworkStore(this));
			break;
		}
		return tempStoreMap;
	}
	
	/**
	 * Combines the about info's version and API version strings.
	 */
	public VcVersion extractVcVersion(AboutInfo aboutInfo)
			throws CPVcConnectionException, CPInternalErrorException {
		String version = aboutInfo.getVersion();
		String apiVersion = aboutInfo.getApiVersion();
		return new VcVersion(version, apiVersion);
	}
	
	/**
	 * Builds the single ObjectSpec for a refresh, rooted at the root object from vcSubsystem, with
	 * the traversal set chosen by scope; skip is false so the root itself is returned too.
	 */
	private ObjectSpec PopulateTemporaryStores(RefreshType refreshType) throws CPVcConnectionException  {
		//Build the object spec with the traversal for the refresh type
		CacheManager.log.info("Populating temporary stores for cache from VC " + vcGUID);
		ObjectSpec objSpec = new ObjectSpec();
		objSpec.setObj(this.vcSubsystem.getRoot());
		switch (refreshType) {
		case FULL:
			objSpec.getSelectSet().addAll(Arrays.asList(fullTraversal));
			// From here until handleNewVms clears it, the VM update methods also queue their moid
			// so the change is replayed onto the new VM store.
			this.isFullRefreshRunning = true;
			break;
		case DATASTORE:
			objSpec.getSelectSet().addAll(Arrays.asList(hostDsTraversal));
			break;
		case BASIC:
			objSpec.getSelectSet().addAll(Arrays.asList(hostTraversal));
			break;
		}

		objSpec.setSkip(Boolean.FALSE);
		return objSpec;
	}
	
	/**
	 * Asks each map entry's store for a PropertySpec, so the compute resource store, held under
	 * two keys, is asked twice, then fetches every matching object in one call. A failure is
	 * logged and rethrown, which aborts the refresh before the swap and leaves the current stores
	 * in place.
	 */
	private ObjectContent[] CreateFilterSpec(Map<String, ObjectStore> tempStoreMap, 
											 List<ObjectSpec> objectSpecs) throws CPVcSubsystemException, CPVcException {
		// Build the property specs
		List<PropertySpec> propSpecs = new LinkedList<>();
		for (ObjectStore store : tempStoreMap.values()) {
			PropertySpec ps = store.getBasicPropertySpec();
			propSpecs.add(ps);
		}
		
		// Build the filter spec
		PropertyFilterSpec pfSpec = new PropertyFilterSpec();
		pfSpec.getObjectSet().addAll(objectSpecs);
		pfSpec.getPropSet().addAll(propSpecs);
		try {
		   ObjectContent[] objs = this.vcSubsystem.initializeCache(pfSpec);
		   return objs;
		} catch(CPVcException | CPVcSubsystemException e) {
			log.error("Cache initialization failed for VC " + vcGUID + " with error " + e.getMessage());
			log.debug("Cache initialization failed ", e);
			throw e;
		}
	}
	
    /**
     * Records the host moid for compareHostList and starts a HostMaintenanceEnabler thread when
     * the new host object asks to be put in maintenance. It then compares the host with the same
     * host in the current store. It returns true only when the current store has the host powered
     * off and the new data has it powered on.
     */
    private boolean PropagateHostStore(CachedObject cachedObj, Set<String> newHostMoids) {
		boolean recoverParentVms = false;
		CPHost oldHostCO = null;
		CPHost newHostCO = (CPHost) cachedObj;
		newHostMoids.add(newHostCO.getMoid());
		
		if (newHostCO.putInMaintenance()) {
			new Thread(new HostMaintenanceEnabler(newHostCO.getMoid(), this.vcSubsystem,
						this.customFieldKey.get(MoType.HOST).intValue())).start();
		}
		HostStore hstore = this.getHStore();
		// There is no current host store during the first population, so nothing can be carried
		// over.
		if (hstore == null) {
			return false;
		}
		oldHostCO = hstore.getHostNoRefresh(newHostCO.getMoid());
		if (newHostCO.isPoweredOn() && oldHostCO != null && !oldHostCO.isPoweredOn()) {
			recoverParentVms = true;
			if (log.isDebugEnabled()) {
				log.debug("Parent vm recovery needed for host " + newHostCO.getMoid());
			}
		}
		// The entering-maintenance-or-standby flag is set through
		// updateEnteringMaintenaceModeStatus; it is kept from the old object until the host
		// reports maintenance or standby, after which the new object's value stands.
		if (oldHostCO != null && !newHostCO.isInMaintenanceMode() && !newHostCO.isStandBy()){
			newHostCO.setEnteringMaintenanceOrStandbyMode(oldHostCO.isEnteringMaintenanceOrStandbyMode());
		}
		return recoverParentVms;
    }
    
    /**
     * Copies the recent EDRS scale-out flag from the current object. When the VC config has
     * parents disabled, it starts a ClusterParentVmsCleaner thread for a cluster whose
     * skip-maintenance setting went from true to false.
     */
    private void PropagateComputerStore(CachedObject cachedObj) {
		ComputeResourceStore crstore = this.getCRStore();
		if (crstore == null) {
			return;
		}
		CPComputeResource newCRCO = (CPComputeResource) cachedObj;
		CPComputeResource oldCRCO = crstore.getCRNoRefresh(newCRCO.getMoid());
		if (oldCRCO != null) {
		   newCRCO.setRecentEdrsScaleOutEvent(oldCRCO.hasRecentEdrsScaleOutEvent());
		}
		if (vcSubsystem.getVcConfig().isParentsDisabled()) {
			if ((oldCRCO != null) && oldCRCO.isSkipMaintenance() &&
					!newCRCO.isSkipMaintenance()) {
				new Thread(new ClusterParentVmsCleaner(newCRCO, vcSubsystem)).start();
			}
		}
    }
	
	/**
	 * Fetches every object in scope in one property collector call and hands each to the temporary
	 * store registered for its type. Objects with no reference, or of a type with no store, are
	 * dropped. Host and compute resource objects then get state carried over from the current
	 * stores.
	 */
	private void populateTempStores(Map<String, ObjectStore> tempStoreMap, RefreshType refreshType) throws CPVcException, CPVcConnectionException, CPVcSubsystemException { 
		ObjectSpec objSpec = this.PopulateTemporaryStores(refreshType);
		List<ObjectSpec> objectSpecs = Arrays.asList(objSpec);
		ObjectContent[] objs = this.CreateFilterSpec(tempStoreMap, objectSpecs);
		boolean recoverParentVms = false;
		Set<String> newHostMoids = new HashSet<String>();
		//Now populate the Created Stores with the object content
		for (ObjectContent obj : objs) {
			// Look up the appropriate store and handle the object
			ManagedObjectReference mor = obj.getObj();

			if (mor == null) {
				continue;
			}
			String type = mor.getType();

			// Look up the corresponding store and add this object
			ObjectStore store = (ObjectStore) tempStoreMap.get(type);
			if (store == null) {
				continue;
			}
			// handleObject builds the cached object; when it returns null nothing is carried over
			// for that object.
			CachedObject cachedObj = store.handleObject(obj);
			if (cachedObj != null) {
				// Carry state over from the existing stores
				if (store instanceof HostStore) {
					if (this.PropagateHostStore(cachedObj, newHostMoids)) {
						recoverParentVms = true;
					}
				} else if (store instanceof ComputeResourceStore) {
					this.PropagateComputerStore(cachedObj);
				}
			}
		}
		// Logic to extract new hosts after cache is fully populated.
		this.compareHostList(newHostMoids);
		// One recoverer thread is started however many hosts came back on, and only after all
		// hosts have been processed.
		if (recoverParentVms) {
			new Thread(new ParentVmRecoverer(true)).start();
		}
		log.info("Temporary stores for cache populated for VC " + vcGUID);
	}
	
	/**
	 * Sets each opaque network's used port count to the sum over its listed VMs. A VM missing from
	 * the VM store counts 0, a VM with no entry for the network's id counts 1, and otherwise its
	 * recorded count is added. Example: VM a with 2 ports, deleted VM b and VM c with no entry
	 * give 2 + 0 + 1 = 3; a lookup failure skips that VM.
	 */
	private void aggregateOpaqueNetworkUsage(VirtualMachineStore tmpVmStore, OpaqueNetworkStore tmpOnStore) {
		for (CPOpaqueNetwork oNetwork : tmpOnStore.getAllOpaqueNetworks()) {
			int usedPorts = 0;
			for (String vmMoid : oNetwork.getVms()) {
				try {
					CPVirtualMachine cpVm = tmpVmStore.getVirtualMachineByMoid(vmMoid);
					if (cpVm == null) {
						if (log.isDebugEnabled()) {
							log.debug("VM " + vmMoid + " appears in network " + oNetwork.getMoid() + " but does not exist anymore. "
								+ "Possibly deleted. Assume no consumption over this network.");
						}
						continue;
					}
					Integer vmPortCount = (Integer) cpVm.getNetworkCountMap().get(oNetwork.getOpaqueNetworkId());
					if (vmPortCount == null) {
						if (log.isDebugEnabled()) {
							log.debug("VM " + vmMoid + " doesn't have " + oNetwork.getMoid() + " in its network map. "
								+ "Possibly the nic was just added to the vm. Assume consumption of one port for this network.");
						}
						usedPorts++;
						continue;
					}
					usedPorts += vmPortCount;
				} catch (CPVcSubsystemException | CPVcException e) {
					// Ignore
					if (log.isDebugEnabled()) {
					   log.debug("Ignoring " + vmMoid + " for calculating opaque network used ports");
					}
					continue;
				}
			}
			oNetwork.setNumUsedPorts(usedPorts);
		}
	}

	/**
	 * Hands vGPU reservation queues from current host objects to the new ones, by GPU array index,
	 * for hosts that are vGPU capable in both; hosts new to the cache are skipped. With 3 old GPUs
	 * and 2 new ones, only indexes 0 and 1 are copied. A lookup failure ends the copy for all
	 * remaining hosts, and its warning is written only when debug logging is on.
	 */
	private void persistVGpuReservationQueue(HostStore oldStore, HostStore newStore) {
		try {
			for (CPHost newHost : newStore.getAllHosts()) {
				CPHost oldHost = oldStore.getHost(newHost.getMoid());
				// This can happen for instance if a new host was added
				if (oldHost == null) {
					continue;
				}
	
				if (!newHost.isVgpuCapable() || !oldHost.isVgpuCapable()) {
					continue;
				}
	
				CPHost.VgpuInfo[] oldGpus = oldHost.getVgpuInfos();
				CPHost.VgpuInfo[] newGpus = newHost.getVgpuInfos();
	
				// The number of GPUs may differ between the old and the new host
				int count = Math.min(CollectionUtils.size(oldGpus), CollectionUtils.size(newGpus));
				// CollectionUtils.size counts a null array as 0, so a host with no GPU info copies
				// nothing.
				for (int i = 0; i < count; i++) {
					newGpus[i].resReqVms = oldGpus[i].resReqVms;
				}
			}
		} catch (CPVcSubsystemException | CPVcException e) {
			if (log.isDebugEnabled()) {
				// Just print warning; it is not fatal if we lose the
				// reservation queue
				log.warn("Something went wrong when copying the vGPU reservation queue during old/new cache swap. Just ignore.", e);
			}
		}
	}
	
	/**
	 * Diffs the host moids the new store accepted against the current host store and passes the
	 * added and removed host references to the update tracker. Nothing is sent when both lists are
	 * empty, and nothing happens on the first population.
	 */
	private void compareHostList(Set<String> newHostMoids) throws CPVcSubsystemException, CPVcException {
		if (this.getHStore() == null){
			return;
		}
		List<CPHost> oldHosts = this.getHStore().getAllHosts();
		Set<String> oldHostMoids =  oldHosts.
			stream().
			map(cpHost -> cpHost.getMoid()).
			collect(Collectors.toSet());
		List<ManagedObjectReference> addedHostMoRefs = newHostMoids.
			stream().
			filter(hostId -> !oldHostMoids.contains(hostId)).
			map(hostId -> MoType.HOST.getMoRef(hostId)).
			collect(Collectors.toList());
		List<ManagedObjectReference> removedHostMoRefs = oldHostMoids.
			stream().
			filter(hostId -> !newHostMoids.contains(hostId)).
			map(hostId -> MoType.HOST.getMoRef(hostId)).
			collect(Collectors.toList());
		if (!addedHostMoRefs.isEmpty() || !removedHostMoRefs.isEmpty()) {
			this.vcSubsystem.updateTracker.addRemoveHosts(addedHostMoRefs, removedHostMoRefs);
		}
	}
	
	/**
	 * Synchronized on this, as every store getter is, so no getter can run while the fields are
	 * being reassigned.
	 */
	private synchronized void replaceExistingStores(Map<String, ObjectStore> tempStoreMap, RefreshType refreshType) throws CPVcSubsystemException, CPVcException {
		
	   // For FULL, VMs queued during the refresh are resolved into the new VM store before it
	   // becomes visible.
	   if (refreshType == RefreshType.FULL) {
		  this.handleNewVms((VirtualMachineStore) tempStoreMap.get(MoType.VIRTUAL_MACHINE.toString()));
	   }
		
		//replace the old stores, set the new stores with the cachemanager here.
		for (String key : tempStoreMap.keySet()) {
			// CLUSTER_COMPUTE_RESOURCE matches no branch; the compute resource field is set from
			// the COMPUTE_RESOURCE key, which points at the same store.
			if (MoType.FOLDER.toString().equals(key)) {
				this.fStore = (FolderStore) tempStoreMap.get(key);
			} else if (MoType.RESOURCE_POOL.toString().equals(key)) {
				this.rpStore = (ResourcePoolStore) tempStoreMap.get(key);
			} else if (MoType.COMPUTE_RESOURCE.toString().equals(key)) {
				this.crStore = (ComputeResourceStore) tempStoreMap.get(key);
			} else if (MoType.DATACENTER.toString().equals(key)) {
				this.dcStore = (DatacenterStore) tempStoreMap.get(key);
			} else if (MoType.HOST.toString().equals(key)) {
				this.hStore = (HostStore) tempStoreMap.get(key);
			} else if (MoType.DATASTORE.toString().equals(key)) {
				this.dsStore = (DSStore) tempStoreMap.get(key);
			} else if (MoType.DATASTORE_CLUSTER.toString().equals(key)) {
				this.dsClusterStore = (DSClusterStore) tempStoreMap.get(key);
			} else if (MoType.SNAPSHOT.toString().equals(key)) {
				this.ssStore = (SnapshotStore) tempStoreMap.get(key);
			} else if (MoType.VIRTUAL_MACHINE.toString().equals(key)) {
				this.vmStore = (VirtualMachineStore) tempStoreMap.get(key);
			} else if (MoType.DVS_PORT_GROUP.toString().equals(key)) {
				this.dvspgStore = (DvsPortGroupStore) tempStoreMap.get(key);
			} else if (MoType.DVS.toString().equals(key)) {
				this.dvsStore = (DvsStore) tempStoreMap.get(key);
			} else if (MoType.OPAQUE_NETWORK.toString().equals(key)) {
				this.onStore = (OpaqueNetworkStore) tempStoreMap.get(key);
			} else if (MoType.NETWORK.toString().equals(key)) {
				this.networkStore =  (NetworkStore)tempStoreMap.get(key);
			}
		}

		// Stores outside this scope are copied from the old map, so after a BASIC refresh storeMap
		// still holds the folder, VM, snapshot and datastore stores of the last larger refresh.
		for (String key : this.storeMap.keySet()) {
			if (!tempStoreMap.containsKey(key)) {
				tempStoreMap.put(key, this.storeMap.get(key));
			}
		}
		// tempStoreMap becomes the live map from here on.
		this.storeMap = tempStoreMap;
	}
	
	public Set<CPComputeResource> getAllClusterComputeResources() {
		return this.crStore.getAllClusterComputeResources();
	}
	
	public Set<CPResourcePool> getAllResourcePoolsInCluster(String clusterMoid) {
	    return this.rpStore.getResourcePoolsInCluster(clusterMoid);
    }
	
	/**
	 * Prunes from the current store's extended VM set any VM the new store lacks, hands the set to
	 * the new store and re-reads those VMs with the extended path set. Skipped on the first
	 * population.
	 */
	private void handleExtendedVms(VirtualMachineStore tempVmStore) throws CPVcSubsystemException, CPVcException {
		if (this.getVmStore() != null) {
			Set<String> extendedVms = this.getVmStore().getExtendedVmSet();
			Set<String> removedVms = new HashSet<String>();
			for (String vmMoid : extendedVms) {
				if (!tempVmStore.isInCache(vmMoid)) {
					removedVms.add(vmMoid);
				}
			}
			extendedVms.removeAll(removedVms);
			
			tempVmStore.setExtendedVmSet(extendedVms);
			
			log.info("Repopulating cache with " + extendedVms.size() + " extended vms post full cache refresh.");
			this.populateVms(tempVmStore, extendedVms, true);
		}
	}
	
	/**
	 * Clears isFullRefreshRunning before draining, so later updates stop queueing, then re-reads
	 * every queued VM into the new store with the basic path set. Called from
	 * replaceExistingStores, which already holds this monitor.
	 */
	private synchronized void handleNewVms(VirtualMachineStore tempVmStore) throws CPVcSubsystemException, CPVcException {
		this.isFullRefreshRunning = false;
		Set<String> newVms = new HashSet<String>();
		vmsToRefresh.drainTo(newVms);
		log.info(newVms.size() + " vms added, edited and removed during full cache refresh operation. Resolving them in the cache");
		// Removing each queued VM first drops the data read by the traversal, and populateVms then
		// removes any VM VC no longer returns, so deletions made during the refresh hold.
		for (String newVm : newVms) {
			tempVmStore.removeObject(newVm);
		}
		this.populateVms(tempVmStore, newVms, false);
	}
	
	/**
	 * shutdownNow interrupts running tasks; a VmRefresher blocked in take logs and exits.
	 */
	public void shutdown() {
		this.cacheRefresher.shutdownNow();
		this.vmRefresher.shutdownNow();
	}
	
	// Cluster compute resources share the compute resource store
	private void addStore(Map<String, ObjectStore> sMap, ObjectStore store) {
		// The compute resource store is also registered under CLUSTER_COMPUTE_RESOURCE so that
		// cluster objects from VC, which carry that type name, land in the same store.
		sMap.put(store.getType(), store);
		if (MoType.COMPUTE_RESOURCE.toString().equals(store.getType())) {
			sMap.put(MoType.CLUSTER_COMPUTE_RESOURCE.toString(), store);
		}
	}

	public VcVersion getVcVersion() {
		return this.vcVersion;
	}

	/**
	 * The store getters share the monitor with replaceExistingStores; each returns null until a
	 * population has filled that store.
	 */
	public synchronized FolderStore getFStore() {
		return fStore;
	}

	public synchronized VirtualMachineStore getVmStore() {
		return vmStore;
	}

	public synchronized ResourcePoolStore getRpStore() {
		return rpStore;
	}

	public synchronized HostStore getHStore() {
		return hStore;
	}

	public synchronized ComputeResourceStore getCRStore() {
		return crStore;
	}

	public synchronized DSStore getDSStore() {
		return dsStore;
	}

	public synchronized DSClusterStore getDSClusterStore() {
		return dsClusterStore;
	}

	public synchronized SnapshotStore getSSStore() {
		return ssStore;
	}

	public synchronized DvsPortGroupStore getDvsPortGroupStore() {
		return dvspgStore;
	}
	
	public synchronized DvsStore getDvsStore() {
		return dvsStore;
	}
	
	public synchronized NetworkStore getNetworkStore() {
		return networkStore;
	}
	
	public synchronized DatacenterStore getDcStore() {
		return dcStore;
	}

	public synchronized OpaqueNetworkStore getOpaqueNetworkStore() {
		return this.onStore;
	}
	
	//This may not be synchronized as no cache update operation is happeneing.
	public void setForceFullCacheRefresh(boolean forceRefresh) {
		// The field is volatile; CacheRefresher reads it on its next tick and clears it after the
		// resulting full refresh, whether or not that refresh succeeds.
		this.forceFullCacheRefresh = forceRefresh;
	}
	
	/**
	 * Maps a VC type name to its store's lookup; cluster and plain compute resources share one
	 * store, and any other type yields null.
	 */
	CachedObject getObject(String type, String moid) throws CPVcSubsystemException, CPVcException {
		if (MoType.FOLDER.toString().equals(type)) {
			return this.getFStore().getFolder(moid);
		} else if (MoType.RESOURCE_POOL.toString().equals(type)) {
			return this.getRpStore().getResourcePool(moid);
		} else if (MoType.COMPUTE_RESOURCE.toString().equals(type) || MoType.CLUSTER_COMPUTE_RESOURCE.toString().equals(type)) {
			return this.getCRStore().getComputeResource(moid);
		} else if (MoType.DATACENTER.toString().equals(type) ) {
			return this.getDcStore().getDatacenter(moid);
		} else if (MoType.HOST.toString().equals(type)) {
			return this.getHStore().getHost(moid);
		} else if (MoType.DATASTORE.toString().equals(type) ) {
			return this.getDSStore().getDatastore(moid);
		} else if (MoType.DATASTORE_CLUSTER.toString().equals(type)) {
			return this.getDSClusterStore().getDatastoreCluster(moid);
		} else if (MoType.SNAPSHOT.toString().equals(type)) {
			return this.getSSStore().getSnapshot(moid);
		} else if (MoType.VIRTUAL_MACHINE.toString().equals(type) ) {
			return this.getVmStore().getVirtualMachineByMoid(moid);
		} else if (MoType.DVS_PORT_GROUP.toString().equals(type)) {
			return this.getDvsPortGroupStore().getDvsPortGroup(moid);
		} else if (MoType.DVS.toString().equals(type)) {
			return this.getDvsStore().getDvs(moid);
		} else if (MoType.OPAQUE_NETWORK.toString().equals(type)) {
			return this.getOpaqueNetworkStore().getOpaqueNetwork(moid);
		} else if (MoType.NETWORK.toString().equals(type)){
			return this.getNetworkStore().getStandardSwitchNetwork(moid);
		}
		// No other MoType is needed.
		return null; 
	}

	public Integer getCustomFieldKey(MoType type) {
		return this.customFieldKey.get(type);
	}

	public String getVmMemoryUsageAlarmMoid() {
		return this.vmMemoryUsageAlarmMoid;
	}
	
	public ObjectContent populateProperties(ManagedObjectReference moRef, String[] pathSet) throws CPVcSubsystemException, CPVcException {
		return this.vcSubsystem.getObjectContent(moRef, pathSet);
	}
	
	/**
	 * Fetches the given VMs' basic or extended properties in one call and feeds each result into
	 * the given store. It then removes from that store every requested moid VC did not return.
	 * Example: asking for vm-1 and vm-2 when VC returns only vm-1 removes vm-2. Null or empty
	 * input does nothing.
	 */
	private void populateVms(VirtualMachineStore usedVmStore, Set<String> vmMoids, boolean extended) throws CPVcSubsystemException, CPVcException {
		if (vmMoids == null || vmMoids.isEmpty()) {
			return;
		}
		String[] pathSet =  extended? usedVmStore.getExtendedPathSet() : usedVmStore.getBasicPathSet();
		ObjectContent[] objs = this.vcSubsystem.getObjectContents(vmMoids, MoType.VIRTUAL_MACHINE, pathSet);
		Set<String> moidsInVC = new HashSet<String>();
		
		for (ObjectContent obj : objs) {
			ManagedObjectReference mor = obj.getObj();

			if (mor == null) {
				continue;
			}
			CPVirtualMachine cpVm = (CPVirtualMachine) usedVmStore.handleObject(obj);
			if (cpVm != null) {
				moidsInVC.add(mor.getValue());
			}
		}
		
		for(String vmMoid : vmMoids) {
            if (!moidsInVC.contains(vmMoid)) {//Vm may have been deleted
            	if (log.isDebugEnabled()) {
            		log.debug("Removing vm " + vmMoid +" from the cache as it no longer exists in the VC.");
            	}
                usedVmStore.removeObject(vmMoid);
            }
        } 
	}

	/**
	 * Links the clone UUID in the current VM store first when one is given, then queues the VM for
	 * VmRefresher and returns whether the queue accepted it.
	 */
	public boolean addVmsToCacheAsync(String vmMoid, String cloneUuid) {
		if (cloneUuid != null) {
			this.getVmStore().associateIds(vmMoid, cloneUuid);
		}
		return vmsToRefresh.offer(vmMoid);
	}
	
	/**
	 * Re-reads the VM into the current store right away and returns the refreshed object, or null
	 * if the refresh failed. During a full refresh it also queues the moid, because the current
	 * store is about to be replaced by one that may have been read before this change.
	 */
	public CPVirtualMachine addVmsToCacheSync(String vmMoid) {
		CPVirtualMachine vm = null;
		if (log.isDebugEnabled()) {
			log.debug("Refreshing cached data for " + vmMoid);
		}
		if (this.isFullRefreshRunning) {
			vmsToRefresh.offer(vmMoid);
		}
		try {
			vm = this.getVmStore().refreshObject(vmMoid, false);
		} catch(CPVcSubsystemException | CPVcException e) {// failed to refresh cache. Just ignore it. 
			log.warn("Failed to refesh VM " + vmMoid + " in cache. Ignoring");
			if (log.isDebugEnabled()) {
				log.debug("Ignoring failure to refesh VM " + vmMoid, e);
			}
		}
		return vm;
	}

	/**
	 * Same pattern as the other VM update methods: during a full refresh the moid is queued for
	 * replay onto the new store, and the edit goes to the current store either way.
	 */
	public void updateVmUuidsAndName(String vmMoid, String uuid, String name, String biosUuid) {
		if (this.isFullRefreshRunning) {
			vmsToRefresh.offer(vmMoid);
		}
		this.getVmStore().updateUuidsAndName(vmMoid, uuid, name, biosUuid);
	}
	
	public void updateVmRootSnapshot(String vmMoid, String rootSnapshotMoid) {
		if (this.isFullRefreshRunning) {
			vmsToRefresh.offer(vmMoid);
		}
		this.getVmStore().updateRootSnapshot(vmMoid, rootSnapshotMoid);
	}

	public void updateVmNetworksInCache(String vmMoid, String[] networkMoids) {
		if (this.isFullRefreshRunning) {
			vmsToRefresh.offer(vmMoid);
		}
		this.getVmStore().updateVmNetworksInCache(vmMoid, networkMoids);
	}

	public void updateVmUuid(String vmMoid, String uuid) {
		if (this.isFullRefreshRunning) {
			vmsToRefresh.offer(vmMoid);
		}
		this.getVmStore().updateVmUuid(vmMoid, uuid);
	}

	/**
	 * Only the folder and VM stores hold disabled methods; any other type throws.
	 */
	public void updateDisabledMethods(MoType type, String moid, String[] disabledMethods)
                    throws CPInternalErrorException {
		if (type == MoType.FOLDER) {
			this.getFStore().updateDisabledMethods(moid, disabledMethods);
		} else if (type == MoType.VIRTUAL_MACHINE) {
			this.getVmStore().updateDisabledMethods(moid, disabledMethods);
		} else {
			throw new CPInternalErrorException("No cached disabled methods for type : " + type.toString());
		}
	}

	public void updateDebugState(String vmMoid, String debugState) {
		this.getVmStore().updateDebugState(vmMoid, debugState);
	}
	
	public void updateVmFolder(String vmMoid, String folderMoid) {
		if (this.isFullRefreshRunning) {
			vmsToRefresh.offer(vmMoid);
		}
		this.getVmStore().updateVmFolder(vmMoid, folderMoid);
	}
	
	public void updatePrimeId(String vmMoid, String newValue) throws CPVcSubsystemException, CPVcException {
		if (this.isFullRefreshRunning) {
			vmsToRefresh.offer(vmMoid);
		}
		this.getVmStore().updatePrimeId(vmMoid, newValue);
	}

	public void updateItUuidForReplicaVm(String vmMoid, String newItUuid) throws CPVcSubsystemException, CPVcException {
		if (this.isFullRefreshRunning) {
			vmsToRefresh.offer(vmMoid);
		}
		this.getVmStore().updateItUuid(vmMoid, newItUuid);
	}

	/**
	 * During a full refresh the queued moid is re-read at swap time, and populateVms drops it then
	 * if VC no longer has the VM.
	 */
	public void removeVM(String vmMoid) {
		if (this.isFullRefreshRunning) {
			vmsToRefresh.offer(vmMoid);
		}
		this.getVmStore().removeObject(vmMoid);
	}
	
	/**
	 * Waits for any running full refresh, which holds folderRefreshLock until the new folder store
	 * is in place.
	 */
	public void removeFolder(String folderMoid) {
		this.folderRefreshLock.lock();
		try {
		  this.getFStore().removeFolderFromCache(folderMoid);
		}finally {
			this.folderRefreshLock.unlock();
		}
	}
	
	public VirtualMachineConfigOption getVirtualMachineConfigOption(String envBrowserMoid)
			throws CPVcSubsystemException, CPVcException {
		return this.vcSubsystem.getVirtualMachineConfigOption(envBrowserMoid);
	}

	/**
	 * Prefers the profile cached on the VM and falls back to asking VC when the store, the VM or
	 * its profile is missing.
	 */
	public String getVirtualMachineVgpuProfile(String vmMoid) throws CPVcSubsystemException, CPVcException {
		String vgpuProfileId = null;

		if (this.getVmStore() != null) {
			CPVirtualMachine vm = this.getVmStore().getVirtualMachineByMoid(vmMoid);
			if (vm != null) {
				vgpuProfileId = vm.getVgpuProfileId();
			}
		}

		return vgpuProfileId != null ? vgpuProfileId : this.vcSubsystem.getVirtualMachineVgpuProfile(vmMoid);
	}
	
	public String getVirtualMachineByInstanceUUID(String instanceUUID) throws CPVcSubsystemException, CPVcException {
		return this.vcSubsystem.getVmMoId(instanceUUID);
	}
	
	public void addFolderToCache(String moid, String name, String parent) {
		this.folderRefreshLock.lock();
		try {
            this.getFStore().addFolderToCache(moid, name, parent);
		}finally {
			this.folderRefreshLock.unlock();
		}
	}
	
	/**
	 * This and the selection methods below delegate to the CachedResourceSelector built in the
	 * constructor.
	 */
	public InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink getBestLink(List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> fullLinks, 
			String cloneName, 
			String cloneUUID,
			InternalVmViewGenerator.LinkFilter filter,
			boolean isLinkedClone) throws CPException {
		return selector.getBestLink(fullLinks, cloneName, cloneUUID, filter, isLinkedClone);
	}
	
	public InternalVmViewGenerator.ExistingInternalVmView.DatastoreLinkEnd getBestDSLinkForReplicaTiering(List<InternalVmViewGenerator.ExistingInternalVmView.DatastoreLinkEnd> cloneDses, 
			CPVirtualMachine replicaVm, 
			InternalVmViewGenerator.ExistingInternalVmView.HostLinkEnd selectedHostLink, 
			String cloneName,
			boolean isLC) {
		return selector.getBestDSLinkForReplicaTiering(cloneDses, replicaVm, selectedHostLink, cloneName, isLC);
	}

	public CPNetwork getBestNework(List<CPNetwork> networkList) {
		return selector.getBestNetwork(networkList);
	}

	public CPDatastore getBestDatastore(String[] datastoreMoids) {
		return selector.getBestDatastore(datastoreMoids);
	}

	public CPDatastore getBestDatastoreReserved(String [] datastoreMoids, CPVirtualMachine sourceVM) throws CPVcSubsystemException, CPVcException {
		return selector.getBestDatastoreReserved(datastoreMoids, sourceVM);
	}

	public String getBestGPUHostForPowerOn(List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> fullLinks, 
			CPVirtualMachine vm,
			InternalVmViewGenerator.LinkFilter filter,
			Set<String> triedHosts)  throws CPException {
		return selector.getBestGPUHostForPowerOn(fullLinks, vm, filter, triedHosts); 
	}
	
	public boolean reservePort(CPNetwork network) {
		return selector.reservePort(network);
	}
	
	public boolean unreservePort(CPNetwork network) {
		return selector.unreservePort(network);
	}

	/**
	 * Holds hostRefreshLock so the commit cannot fall between copying the vGPU reservation queues
	 * into a new host store and the swap; a failed host lookup is logged and ignored.
	 */
	public void commitVGpuSlotsForPowerOn(String hostMoid, String vmMoid, String profileId, boolean isTaskSuccess) {
		this.hostRefreshLock.lock();
		try {
			CPHost host = this.getHStore().getHost(hostMoid);
			host.commitVGpuSlotsForPowerOn(vmMoid, profileId, isTaskSuccess);
		} catch (CPVcSubsystemException | CPVcException e) {
			// Very unexpected. More like a bug. Lets ignore any errors for best effort
			log.warn("Unexpected failure getting the host " + hostMoid + " from the cache during vGPU poweron commit. Ignoring.");
		} finally {
			this.hostRefreshLock.unlock();
		}
	}

	public void commitVGpuSlotsForPowerOff(String hostMoid, String vmMoid, String profileId) {
		this.hostRefreshLock.lock();
		try {
			CPHost host = this.getHStore().getHost(hostMoid);
			host.commitVGpuSlotsForPowerOff(vmMoid, profileId);
		} catch (CPVcSubsystemException | CPVcException e) {
			// Very unexpected. More like a bug. Lets ignore any errors for best effort
			log.warn("Unexpected failure getting the host " + hostMoid + " from the cache during vGPU poweroff commit. Ignoring.");
		} finally {
			this.hostRefreshLock.unlock();
		}
	}

	/**
	 * Package-level access for the selector, which received this manager in its constructor.
	 */
	ReentrantLock getSelectorLock() {
		return selectorLock;
	}
	
	/**
	 * Looks up or creates the host custom field named in the call and stores its key under HOST;
	 * VC faults and web service errors are only logged. Called at construction and before each
	 * full refresh.
	 */
	private void createAndHandleCustomFieldForHost() {
		try {
		    CustomFieldDef field = this.vcSubsystem.createCustomFieldForHostIfNeeded("InstantClone.Maintenance");
			this.customFieldKey.put(MoType.HOST, field.getKey());
		} catch (DuplicateNameFaultMsg | InvalidPrivilegeFaultMsg | RuntimeFaultFaultMsg | CPVcSubsystemException | CPVcException | WebServiceException e) {
			  log.warn("Unable to read the custom field for maintenance: InstantClone.Maintenance Ignoring.");
		}
	}

	/**
	 * Same as the host field, for the cluster skip-maintenance field stored under
	 * COMPUTE_RESOURCE.
	 */
	private void createAndHandleCustomFieldForCluster() {
		try {
		    CustomFieldDef field = this.vcSubsystem.createCustomFieldForClusterIfNeeded("InstantClone.SkipMaintenance");
			this.customFieldKey.put(MoType.COMPUTE_RESOURCE, field.getKey());
		} catch (DuplicateNameFaultMsg | InvalidPrivilegeFaultMsg | RuntimeFaultFaultMsg | CPVcSubsystemException | CPVcException | WebServiceException e) {
			  log.warn("Unable to read the custom field for maintenance: InstantClone.SkipMaintenance Ignoring.");
		}
	}

	/**
	 * Lists all alarms from the alarm manager, reads each alarm's info.systemName and keeps the
	 * moid of the first one equal to "alarm.VmMemoryUsageAlarm". When none match or a caught
	 * lookup fails, vmMemoryUsageAlarmMoid keeps its previous value, which is null at
	 * construction.
	 */
	private void initVmMemoryUsageAlarm() {
		try {
			List<ManagedObjectReference> vcAllAlarmsMORs = this.vcSubsystem
				.getAllAlarms(this.vcSubsystem.getAlarmManager());
			if (CollectionUtils.isNotEmpty(vcAllAlarmsMORs)) {
			    Set<String> vcAllAlarmsMoids = new HashSet<String>();
		        for (ManagedObjectReference vcAlarm : vcAllAlarmsMORs) {
		            vcAllAlarmsMoids.add(vcAlarm.getValue());
		        }
				String[] properties = { "info.systemName" };
				ObjectContent[] objs = this.vcSubsystem.getObjectContents(vcAllAlarmsMoids, MoType.ALARM, properties);
		        if (objs != null) {
		            for(ObjectContent obj : objs){
		                List<DynamicProperty> props = obj.getPropSet();
		                // Only one property was requested, so index 0 holds info.systemName.
		                if(!props.isEmpty()){
		                    if ("alarm.VmMemoryUsageAlarm".equals(props.get(0).getVal())) {
		                    	this.vmMemoryUsageAlarmMoid = obj.getObj().getValue();
		        				if (log.isDebugEnabled()) {
		        	                log.debug("VmMemoryUsageAlarm alarm : " + this.vmMemoryUsageAlarmMoid + " initialization succeeded for VC.");
		        	            }
		                        return;
		                    }
		                }
		            }
		        }
			}
		} catch (CPVcException | CPInternalErrorException | RuntimeFaultFaultMsg | CPVcSubsystemException e) {
		    log.error("VmMemoryUsageAlarm alarm initialization failed for VC : " + this.vcGUID + " with error " + e.getMessage());
		}
	}

	/**
	 * Wraps VC runtime faults and web service errors into a CPVcException carrying the service URL
	 * and user name.
	 */
	int getDvsFreePorts(String dvsMoid, String portGroupKey) throws CPVcException {
        try {
			return this.vcSubsystem.getFreePortCount(dvsMoid, portGroupKey);
       	} catch(RuntimeFaultFaultMsg | WebServiceException re) {
			throw new CPVcException("RemoteException encountered while retrieving free port count for dvs: ", this.vcSubsystem.getServiceUrl(), this.vcSubsystem.getServiceUsername(), re);
		}
	}
	
	/**
	 * Names each thread prefix plus VC service URL, so threads of managers for different VCs can
	 * be told apart.
	 */
	private static final class CacheThreadFactory implements ThreadFactory {
        private final String vcUrl;
        private String prefix = "CacheRefresh";

        public CacheThreadFactory(String vcUrl) {
            this.vcUrl = vcUrl;
        }

        /**
         * Changes this factory in place and returns it, so the call can be chained into an
         * executor factory.
         */
        public CacheThreadFactory setPrefix(String prefix) {
            this.prefix = prefix;
            return this;
        }
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, this.prefix + vcUrl);
        }
	}
	
	
	/**
	 * Refresh scopes in growing size; createTempStores relies on this order for its fall-through.
	 */
	private static enum RefreshType {
		BASIC,
		DATASTORE,
		FULL
	}
	
	private static final class CacheRefresher implements Runnable {
		/**
		 * Tick counter starting at 1. It is reset to 1 after a successful full refresh and
		 * incremented after a skipped tick or a successful BASIC or DATASTORE refresh.
		 */
		private int count = 1;
		private final CacheManager cm;
		
		private CacheRefresher(CacheManager cm) {
			this.cm = cm;
		}
		
		/**
		 * Catches everything because an exception escaping a task run by scheduleWithFixedDelay
		 * cancels all its later runs.
		 */
		@Override
		public void run() {
			try {
				this.refreshCache();
			}catch(Exception e) {
				log.error("Cache refresh failed " + e.getMessage());
				if (log.isDebugEnabled()) {
				   log.debug("Cache refresh failed. Will refresh at the next scheduled cycle ", e);
				}
			}
		}
		
		private void refreshCache() throws CPVcSubsystemException, CPVcException {
			RefreshType refreshType;
			// The largest due scope wins. With rates 3, 15 and 30, counts 3, 6, 9 and 12 give
			// BASIC, 15 gives DATASTORE, and 30 gives FULL even though it is also a multiple of 3
			// and 15. Counts like 4 are skipped, and a forced refresh gives FULL at any count.
			if (this.count%cm.fullRefreshRate == 0 //Perform full refresh
				|| cm.forceFullCacheRefresh) { 
				refreshType = RefreshType.FULL;
			} else if (this.count%this.cm.dsRefreshRate == 0) {
				refreshType = RefreshType.DATASTORE;
			} else if (this.count % this.cm.basicRefreshRate == 0) {
				refreshType = RefreshType.BASIC;
			} else { //Skip this cycle
				this.count++;
				return;
			}
			
			if (log.isDebugEnabled()) {
				log.debug("Starting " + refreshType + " refresh of cache");
			}

			switch(refreshType) {
			case BASIC:
				break;
			case DATASTORE:
				break;
			case FULL:
				//populate custom field key and value for maintenance mode for host 
				this.cm.createAndHandleCustomFieldForHost();
				this.cm.createAndHandleCustomFieldForCluster();
				VGpuUtil.loadVgpuProfilesFromResourceBundle();
				// Locks are taken in the order vm, folder, host and released in reverse, so VM
				// batch reads, folder edits and host edits all wait for the whole full refresh.
				this.cm.vmRefreshLock.lock();
				this.cm.folderRefreshLock.lock();
				this.cm.hostRefreshLock.lock();
				try {
				   this.cm.populateCache(refreshType);
				}finally {
					this.cm.hostRefreshLock.unlock();
					this.cm.folderRefreshLock.unlock();
				    this.cm.vmRefreshLock.unlock();
				    // Both flags are cleared even when the population threw, so a failed forced
				    // refresh is not forced again.
				    this.cm.isFullRefreshRunning = false;
					this.cm.setForceFullCacheRefresh(false);
				}
				// Reached only on success; after a failure count stays where it was, so a count
				// that is a multiple of fullRefreshRate tries FULL again on the next tick.
				this.count = 1;
				break;
			}
			// BASIC and DATASTORE hold only the host lock, since they rebuild neither the VM nor
			// the folder store.
			if (refreshType == RefreshType.BASIC || refreshType == RefreshType.DATASTORE) {
				this.cm.hostRefreshLock.lock();
			    try {
				   cm.populateCache(refreshType);
			    } finally {
				    this.cm.hostRefreshLock.unlock();
				    this.cm.isFullRefreshRunning = false;
			    }
				// Skipped when the population throws, so the same scope is tried again on the next
				// tick.
				this.count++;
			}
			
			// Runs after every refresh that was not skipped, on the compute resource store just
			// swapped in.
			this.cm.populateRecentEDRSScaleOutEvent();
			if (log.isDebugEnabled()) {
				log.debug(refreshType + " refresh of cache completed");
			}
		}
	}
	
	/**
	 * Batches every queued moid into one basic re-read of the current VM store.
	 */
	private static final class VmRefresher implements Runnable {
		private final CacheManager cm;
		
		private VmRefresher(CacheManager cm) {
			this.cm = cm;
		}
		
		@Override
		public void run() {
			try {
				// Blocks until a moid is queued, so an idle run waits here instead of returning. A
				// moid taken during a full refresh then waits on vmRefreshLock and is applied to
				// the new VM store after the swap.
				String vmMoid = cm.vmsToRefresh.take();
				cm.vmRefreshLock.lock();
				try {
					Set<String> newVms = new HashSet<String>();
					// Draining after the lock is taken lets moids queued during the wait join the
					// same batch.
					cm.vmsToRefresh.drainTo(newVms);
					newVms.add(vmMoid);
					if (log.isDebugEnabled()) {
						log.debug(newVms.size() + " new vms will be added to the cache.");
					}
					cm.populateVms(cm.getVmStore(), newVms, false);
				}finally {
					cm.vmRefreshLock.unlock();
				}
			} catch(InterruptedException e) {
				log.error("VM refresher interrupted. Shutting down.");
				// Restores the interrupt status; this path follows shutdownNow, so no later run is
				// expected.
				Thread.currentThread().interrupt();
			}catch(Exception e) {
				log.error("VM refresh failed " + e.getMessage());
				if (log.isDebugEnabled()) {
				   log.debug("VM refresh failed. Will refresh at the next scheduled cycle ", e);
				}
			}
		}
	}
		
	/**
	 * Sets the entering-maintenance-or-standby flag on the cached host under hostRefreshLock, and
	 * sets in-maintenance to true when updateInMaintenace is true. A failed host lookup is logged
	 * and ignored.
	 */
	public void updateEnteringMaintenaceModeStatus(String hostMoid, boolean isEnteringMaintenance, boolean updateInMaintenace) {
		this.hostRefreshLock.lock();
		try {
			CPHost host = this.getHStore().getHost(hostMoid);
			host.setEnteringMaintenanceOrStandbyMode(isEnteringMaintenance);
			if (updateInMaintenace) {
				host.basic.setInMaintenanceMode(updateInMaintenace);
			}
		} catch (CPVcSubsystemException | CPVcException e) {
			// Very unexpected. More like a bug. Lets ignore any errors for best effort
			log.warn("Unexpected failure getting the host " + hostMoid + " from the cache");
		} finally {
			this.hostRefreshLock.unlock();
		}
	}	
	/**
	 * Does nothing when VC lacks the EDRS feature. Otherwise it asks VC, cluster by cluster,
	 * whether a recent EDRS scale-out occurred and stores the answer, or false when the query
	 * fails. PropagateComputerStore carries this value into the next compute resource store.
	 */
	private void populateRecentEDRSScaleOutEvent() {
		if(!Feature.EDRS.isSupported(this.vcSubsystem.getFeatureSet())){
			return;
		}
		for (CPComputeResource cr : this.getCRStore().getAllClusterComputeResources()) {
			if (cr.IsCluster()) {
				try {
					cr.setRecentEdrsScaleOutEvent(this.vcSubsystem.hasRecentEDRSScaleOutEvent(cr.getMoid()));
				} catch (CPVcConnectionException | CPInternalErrorException | RuntimeFaultFaultMsg e) {
					if (log.isDebugEnabled()) {
						log.debug("Error during querying EDRS scale out event for " + cr.getMoid() + ". Defaulting to false: ", e);
					}
					cr.setRecentEdrsScaleOutEvent(false);
				}
			}
		}
	}
}
