/*
 * Caches one vCenter virtual machine, keyed by its managed object id, as two groups of properties:
 * a basic group created with the object, and an extended group that is loaded on demand through
 * the owning store. Getters for extended values call refreshIfNeeded when the group or the value
 * is missing, then read the field again after the store has refreshed this object. Device-scanning
 * methods instead refresh the basic group on every call through getCurrentDevices. Snapshot
 * lookups search the cached trees first and force one refresh before they give up. A lock, a
 * condition and a volatile flag let threads block in waitForPopulated until markAsPopulated is
 * called, and the transform methods copy cached data into VcVm and VcVmInfoEx objects.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.CPVirtualDiskException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.service.vcobject.VcVm;
import com.vmware.daas.cloneprep.service.vcobject.VcVmInfoEx;
import com.vmware.daas.cloneprep.service.vcobject.VcVmNicInfo;
import com.vmware.daas.cloneprep.vcsubsystem.GuestInfo;
import com.vmware.daas.cloneprep.vcsubsystem.SnapshotTree;
import com.vmware.daas.cloneprep.vcsubsystem.VirtualDisk;
import com.vmware.vim25hic.DistributedVirtualSwitchPortConnection;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.VirtualDevice;
import com.vmware.vim25hic.VirtualDeviceBackingInfo;
import com.vmware.vim25hic.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25hic.VirtualEthernetCard;
import com.vmware.vim25hic.VirtualEthernetCardDistributedVirtualPortBackingInfo;
import com.vmware.vim25hic.VirtualEthernetCardOpaqueNetworkBackingInfo;
import com.vmware.vim25hic.VirtualMachineConfigOption;
import com.vmware.vim25hic.VirtualMachineConfigSpec;
import com.vmware.vim25hic.VirtualMachinePowerState;
import com.vmware.vim25hic.VirtualMachineVideoCard;
import com.vmware.vim25hic.VirtualPCIPassthrough;
import com.vmware.vim25hic.VirtualPCIPassthroughDynamicBackingInfo;
import com.vmware.vim25hic.VirtualPCIPassthroughVmiopBackingInfo;
import com.vmware.vim25hic.VirtualTPM;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Every refresh in this class goes through the inherited store field, which holds the store passed
 * to the constructor. getVmConfigOption casts that store to VirtualMachineStore, so it must be
 * one.
 */
public class CPVirtualMachine extends CachedObject {
   private static final CPLogger logger = new CPLogger(CPVirtualMachine.class);
   /**
    * Limit, in seconds, for the single timed wait in waitForPopulated. The wait is not repeated,
    * so a caller can get false after up to two minutes.
    */
   private static final long MAX_WAIT_TIME = 120;// in second
   private final Lock propPopulationLock = new ReentrantLock();
   /**
    * Bound to propPopulationLock: await and signalAll are only valid while that lock is held,
    * which both waitForPopulated and markAsPopulated ensure.
    */
   private final Condition propCondition = propPopulationLock.newCondition();
   /**
    * Volatile so the unlocked fast-path checks in waitForPopulated and markAsPopulated see a write
    * made by another thread. In this class it only ever changes from false to true.
    */
   private volatile boolean populated = false;
   // attributes always pre-fetched together
   final BasicProperties basic;
   // attributes that take more time and network resource to pull out
   ExtendedProperties ext;

   /**
    * basic is built here and is final, so it is never null. ext stays null until the store fills
    * it during a refresh.
    */
   public CPVirtualMachine(VirtualMachineStore vmStore, String moid) {
      super(vmStore, moid);
      basic = new BasicProperties();
   }

   /**
    * Package-visible and starts at 0; in this class it is only printed by toString.
    */
   int newlyAddedDeviceKey = 0;

   /**
    * Cache for getDataCenterMoid. Null means the value has not been obtained yet.
    */
   private String dcMoid;

   /**
    * block for population only when necessary
    *
    * @return false if waiting times out
    */
   public final boolean waitForPopulated() {
      // Fast path: once populated is true, callers return without touching the lock.
      if (!populated) {
         try {
            propPopulationLock.lock();
            // Re-checked under the lock because markAsPopulated sets the flag and signals while
            // holding the same lock. This prevents a signal from being lost between the first
            // check and the await.
            if (!populated) {
               // A single timed wait. It ends on a signal, on timeout or on a spurious wakeup.
               // There is no loop, so the return value is whatever the flag holds afterwards.
               propCondition.await(MAX_WAIT_TIME, TimeUnit.SECONDS);
            }
         } catch (InterruptedException ie) {
            // Restore the interrupted status
            Thread.currentThread().interrupt();
         } finally {
            propPopulationLock.unlock();
         }
      }
      // True if population happened before or during the wait. False after a timeout or an
      // interrupt that came before population.
      return populated;
   }


   /**
    * One-way transition. It sets the flag and wakes the waiters; later calls see the flag already
    * set and return without locking.
    */
   final void markAsPopulated() {
      if (populated) {
         return;
      }
      try {
         propPopulationLock.lock();
         populated = true;
         // signalAll rather than signal, so every thread blocked in waitForPopulated wakes, not
         // just one of them.
         propCondition.signalAll();
      } finally {
         propPopulationLock.unlock();
      }
   }

   /*
    * =========================================
    * methods to retrieve basic attributes, which
    * is always pre-fetched and cached along with VM Mo
    * =========================================
    */

   public Map<String, Integer> getNetworkCountMap() {
      // Map built by BasicProperties.setDeviceAttrs that counts ethernet cards per opaque network
      // id. Until that setter runs it is an immutable empty map.
      return basic.networkCountMap;
   }

   public String getInstanceUuid() {
      return basic.instanceUuid;
   }

   public String getBiosUuid() {
      return basic.biosUuid;
   }

   public String getCloneUuid() {
      return basic.cloneUuid;
   }

   public String getReplicaUuid() {
      return basic.replicaUuid;
   }

   public String getDebugState() {
      return basic.debugState;
   }

   public String getMasterVmDebugMode() {
      return basic.masterVmDebugMode;
   }

    public String[] getDisabledMethod() {
        return basic.disabledMethod;
    }


    public String getClientUuid() {
      return basic.clientUuid;
   }

   public GuestInfo getGuestInfo() {
      return basic.guestInfo;
   }

   public String getComputerHostName() {
      return basic.computerHostName;
   }

   public String getHost() {
      return basic.host;
   }

   /**
    * The flag getters below return the Boolean defaults set in BasicProperties (FALSE) until the
    * store sets them.
    */
   public Boolean isLinkedClone() {
      return basic.isLinkedClone;
   }

   public Boolean isSurrogateClone() {
      return basic.isSurrogateClone;
   }

   /**
    * Defaults to TRUE in BasicProperties. The setter below changes only this cached value.
    */
   public Boolean isFastRefreshEnabled() {
      return basic.isFastRefreshEnabled;
   }

   public void setIsFastRefreshEnabled(Boolean isFastRefreshEnabled) {
      basic.isFastRefreshEnabled = isFastRefreshEnabled;
   }

   public String getRootSnapshotMoid() {
      return basic.rootSnapshotMoid;
   }

   /**
    * Retrieves host moid from where the VM was originated.
    * Falls back to the current host when no origination host is set.
    *
    * @return Host Moid
    */
   public String getOriginationHost() {
      // Returns null only when both originationHost and host are null.
      return basic.originationHost != null ? basic.originationHost : basic.host;
   }

   /**
    * Updates the cached host Moid.
    * @param hostMoid The new host Moid.
    */
   public void updateHost(String hostMoid) {
      // Changes only the cache. getOriginationHost also returns this value when no origination
      // host was set.
      basic.host = hostMoid;
   }

   /*
    * =========================================
    * methods to retrieve extended attributes, which
    * is pre-fetched on demand.
    * =========================================
    */

   public Integer getAgentCustomizationFlags() throws CPVcSubsystemException, CPVcException {
      // Only a missing ext group triggers a load. Once ext exists, a null flags value is never
      // refetched here and 0 is returned instead.
      if (ext == null) {
         refreshIfNeeded(VirtualMachineStore.VM_PROPS.AGENT_CUSTOMIZATION_FLAGS);
      }

      // A null value is reported as 0, so callers never receive null from this getter.
      if (ext.agentCustomizationFlags == null) {
         return 0;
      }

      return ext.agentCustomizationFlags;
   }

   public String getMasterMetaData() throws CPVcSubsystemException, CPVcException {
      // Pattern shared by most extended getters: refresh when the group or the field is missing,
      // then read again. A field that is still null after the refresh is returned as null, and the
      // next call tries to refresh again.
      if (ext == null || ext.masterMetaData == null) {
         refreshIfNeeded(VirtualMachineStore.VM_PROPS.MASTER_META_DATA);
      }
      return ext.masterMetaData;
   }

   public String getDynamicDeviceLabel() throws CPVcSubsystemException, CPVcException {
      if (ext == null || ext.dynamicDeviceLabel == null) {
         refreshIfNeeded(VirtualMachineStore.VM_PROPS.MASTER_VM_DD_DEVICE_LABEL);
      }
      return ext.dynamicDeviceLabel;
   }

   public String getDynamicDeviceId() throws CPVcSubsystemException, CPVcException {
      if (ext == null || ext.dynamicDeviceId == null) {
         refreshIfNeeded(VirtualMachineStore.VM_PROPS.MASTER_VM_DD_DEVICE_IDS);
      }
      return ext.dynamicDeviceId;
   }

   public Integer getDigestAlgoType() throws CPVcSubsystemException, CPVcException {
      // Like getAgentCustomizationFlags, this refreshes only when ext is null, but it returns null
      // instead of a default when the value is absent.
      if (ext == null) {
         refreshIfNeeded(VirtualMachineStore.VM_PROPS.DIGEST_ALGO_TYPE);
      }

      return ext.digestAlgoType;
   }

   public String getPrimedFqdn() throws CPVcSubsystemException, CPVcException {
      if (ext == null || ext.primedFqdn == null) {
         refreshIfNeeded(VirtualMachineStore.VM_PROPS.PRIMED_FQDN);
      }
      return ext.primedFqdn;
   }

   public String getItUuid() throws CPVcSubsystemException, CPVcException {
      if (ext == null || ext.itUuid == null) {
         refreshIfNeeded(VirtualMachineStore.VM_PROPS.IT_UUID);
      }
      return ext.itUuid;
   }

   /**
    * MAC addresses of every ethernet card, in device order, collected by setDeviceAttrs from the
    * cached device list. No refresh happens here.
    */
   public String[] getForkedCloneMacAddress() {
      return basic.macAddresses;
   }

   /**
    * Declares the store exceptions but reads the basic group directly without any refresh, as do
    * the resync and template getters below.
    */
   public String[] getResyncTargetMacAddresses() throws CPVcSubsystemException, CPVcException {
      return basic.resyncTargetMacAddresses;
   }

   public String getResyncTargetFolderMoId() throws CPVcSubsystemException, CPVcException {
      return basic.resyncTargetFolderMoId;
   }

   public String getResyncTargetBiosUuid() throws CPVcSubsystemException, CPVcException {
      return basic.resyncTargetBiosUuid;
   }

   public String getTemplateId() throws CPVcSubsystemException, CPVcException {
      return basic.templateId;
   }

   public String getCustomizationState() throws CPVcSubsystemException, CPVcException {
      return basic.customizationState;
   }

   public String getResyncTargetName() throws CPVcSubsystemException, CPVcException {
      return basic.resyncTargetCloneName;
   }

   /**
    * The list holds the root snapshot trees. The find methods below search within each tree
    * through SnapshotTree.
    */
   public List<SnapshotTree> getVmSnapshots() throws CPVcSubsystemException, CPVcException {
      if (ext == null || ext.snapshots == null) {
         refreshIfNeeded(VirtualMachineStore.VM_PROPS.SNAPSHOT);
      }
      return ext.snapshots;
   }

   /**
    * Look for specific Snapshot by ID.
    * Try with cached data and if not found try with reloading data.
    *
    * @param snapshotId snapshot id.
    * @return matching SnapshotTree object.
    * @throws CPException in case of error.
    */
   public SnapshotTree findSnapshotById(String snapshotId) throws CPException {
      // First attempt uses only cached data, so a hit costs no round trip to the store.
      SnapshotTree ret = findSnapshotByIdInternal(snapshotId);
      if (ret != null) {
         return ret;
      }
      // A miss forces a refresh with the flag set to true, the same value refreshIfNeeded uses for
      // extended properties, then searches exactly once more.
      store.refreshObject(getMoid(), true);
      ret = findSnapshotByIdInternal(snapshotId);
      // A second miss throws rather than returning null, so callers can rely on a non-null result.
      if (ret == null) {
         throw new CPException("Failed to retrieve snapshot with Id: " + snapshotId +
            " from VM: " + getMoid() + " [" + getName() + "]");
      }
      return ret;
   }

   /**
    * Look for specific Snapshot by creation time.
    * Try with cached data and if not found try with reloading data.
    *
    * @param ssCreateTime of snapshot get from VcVm.getSnapshotNames().
    * @return SnapshotTree matches.
    * @throws CPException when not found or when the refresh of the vm fails.
    */
   public SnapshotTree findSnapshotByCreationTime(long ssCreateTime) throws CPException {
      // Same two-step cache-then-refresh lookup as findSnapshotById, matched on creation time
      // instead of id.
      SnapshotTree ret = findSnapshotByCreationTimeInternal(ssCreateTime);
      if (ret != null) {
         return ret;
      }
      store.refreshObject(getMoid(), true);
      ret = findSnapshotByCreationTimeInternal(ssCreateTime);
      if (ret == null) {
         throw new CPException("Failed to retrieve snapshot with creationTime: " + ssCreateTime +
            " from VM: " + getMoid() + " [" + getName() + "]");
      }
      return ret;
   }

   private SnapshotTree findSnapshotByIdInternal(String snapshotId) throws CPException {
      // A missing ext or snapshot list counts as not found, which sends the public caller down its
      // refresh path.
      if (ext == null) {
         return null;
      }
      List<SnapshotTree> vmSnapshots = ext.snapshots;
      if (vmSnapshots == null || vmSnapshots.isEmpty()) {
         return null;
      }
      // Root trees are tried in list order and the first tree that yields a match wins.
      for (SnapshotTree st : vmSnapshots) {
         SnapshotTree t = st.findSnapshotById(snapshotId);
         if (t != null) {
            return t;
         }
      }
      return null;
   }

   private SnapshotTree findSnapshotByCreationTimeInternal(long ssCreateTime) throws CPException {
      if (ext == null) {
         return null;
      }
      List<SnapshotTree> vmSnapshots = ext.snapshots;
      if (vmSnapshots == null || vmSnapshots.isEmpty()) {
         return null;
      }
      for (SnapshotTree st : vmSnapshots) {
         // The creation time is matched by SnapshotTree.findSnapshotByCreateTime inside each root
         // tree.
         SnapshotTree t = st.findSnapshotByCreateTime(ssCreateTime);
         if (t != null) {
            return t;
         }
      }
      return null;
   }

   /**
    * Look for specific Snapshot by MoId.
    * Try with cached data and if not found try with reloading data.
    *
    * @param targetSnapshotMoId snapshot MoId.
    * @return matching SnapshotTree object.
    * @throws CPException in case of error.
    */
   public SnapshotTree findSnapshotByMoId(String targetSnapshotMoId) throws CPException {
      // Same cache-then-refresh lookup, matched on snapshot moid.
      SnapshotTree ret = findSnapshotByMoIdInternal(targetSnapshotMoId);
      if (ret != null) {
         return ret;
      }
      store.refreshObject(getMoid(), true);
      ret = findSnapshotByMoIdInternal(targetSnapshotMoId);
      if (ret == null) {
         throw new CPException("Failed to retrieve snapshot with moid: " + targetSnapshotMoId +
            " from VM: " + getMoid() + "[" + getName() + "]");
      }
      return ret;
   }

   public String[] getDatastores()  throws CPVcSubsystemException, CPVcException {
      if (ext == null || ext.datastores == null) {
         refreshIfNeeded(VirtualMachineStore.VM_PROPS.DATASTORE);
      }
      // Datastore moids of the VM, loaded with the extended group.
      return ext.datastores;
   }

   public String getEnvironmentBrowser() throws CPVcSubsystemException, CPVcException {
      if (ext == null || ext.environmentBrowser == null) {
         refreshIfNeeded(VirtualMachineStore.VM_PROPS.ENVBROWSER);
      }
      return ext.environmentBrowser;
   }

   public String getResourcePool() throws CPVcSubsystemException, CPVcException {
      if (ext == null || ext.resourcePool == null) {
         refreshIfNeeded(VirtualMachineStore.VM_PROPS.RESOURCEPOOL);
      }
      return ext.resourcePool;
   }

   /**
    * Get datacenter Moid for the virtual machine, this is retrieved only once then cached.
    * @return datacenter Moid for the virtual machine.
    */
   @Override
   public String getDataCenterMoid() {
      // Only a non-null result is kept, so a null from the superclass is retried on the next call.
      // The field is not synchronized, so concurrent first calls can both reach the superclass.
      if (dcMoid != null) {
         return dcMoid;
      }

      dcMoid = super.getDataCenterMoid();

      return dcMoid;
   }

   public VirtualDevice[] getDevices(VirtualMachineConfigSpec reconfigSpec) throws CPVcSubsystemException, CPVcException {
      // Uses the cached basic.devices without refreshing, unlike getCurrentDevices. The helper
      // combines that list with the reconfig spec.
      return VirtualMachineHelper.getDevices(basic.devices, reconfigSpec);
   }

   public String getVersion() throws CPVcSubsystemException, CPVcException {
      if (ext == null || ext.version == null) {
         refreshIfNeeded(VirtualMachineStore.VM_PROPS.VERSION);
      }
      return ext.version;
   }

   public VirtualMachineConfigOption getVmConfigOption() throws CPVcSubsystemException, CPVcException {
      // Resolves in two steps: the environment browser moid, which may refresh the extended group,
      // and then the store's lookup of the config option for that browser.
      return ((VirtualMachineStore) store).getVmConfigOption(getEnvironmentBrowser());
   }

   public VirtualDisk getSystemDisk() throws CPVirtualDiskException, CPVcSubsystemException, CPVcException {

      // The basic group is refreshed only when no device list is cached. basic itself is assigned
      // in the constructor.
      if (basic == null || basic.devices == null) {
         store.refreshObject(this.getMoid(), false);
      }

      // The helper returns the disks as a sorted set, and the disk taken is the first one in the
      // ordering VirtualDisk defines.
      TreeSet<VirtualDisk> disks = VirtualMachineHelper.getVirtualDisks(basic.devices);
      // A null or empty set falls through to the DiskNotFound exception below.
      if (disks != null && disks.size() != 0) {
         return disks.first();
      }

      throw new CPVirtualDiskException("Unable to find virtual disks for VM: " + this.getMoid(),
         CPVirtualDiskException.Reason.DiskNotFound);
   }

   public String getSystemBaseDiskDatastoreMoId() throws CPException {
      // Throws instead of returning null when the helper finds no flat version-2 backing for the
      // system base disk.
      VirtualDiskFlatVer2BackingInfo backing = VirtualMachineHelper.getSystemBaseDiskBacking(this);
      if (backing == null) {
         throw new CPException("Failed to find system base disk backing info");
      }
      ManagedObjectReference dsMor = backing.getDatastore();
      if (dsMor == null) {
         throw new CPException("Failed to get Datastore object from backing info");
      }
      // The value of the datastore reference is the datastore's moid.
      return dsMor.getValue();
   }

   public String getSystemBaseDiskPath() throws CPException {
      VirtualDiskFlatVer2BackingInfo backing = VirtualMachineHelper.getSystemBaseDiskBacking(this);
      if (backing == null) {
         throw new CPException("Failed to find system base disk backing info");
      }
      return backing.getFileName();
   }

   public VirtualDevice[] getCurrentDevices() throws CPVcSubsystemException, CPVcException {
      // Every call refreshes the basic group (false selects basic) before returning the device
      // list. Callers get current devices at the cost of a round trip per call, and each
      // device-scanning method below pays it.
      store.refreshObject(this.getMoid(), false);
      return basic.devices;
   }

   public Integer getMemorySizeInMB() {
      return basic.memorySizeInMB;
   }

   public Long getStorageUsageInMB() throws CPVcSubsystemException, CPVcException {
      if (ext == null || ext.storageUsage == null) {
         refreshIfNeeded(VirtualMachineStore.VM_PROPS.STORAGE_USAGES);
      }
      // Absence is reported as 0 rather than null.
      if (ext.storageUsage == null) {
         return 0L;
      }

      // Integer division by 1024 twice truncates: 5,368,709,120 gives 5120, while 1,048,575 gives
      // 0.
      return ext.storageUsage / 1024 / 1024;
   }

   public Integer getNumOfCpu() {
      return basic.numOfCpu;
   }

   public Integer getCoresPerSocket() {
      return basic.coresPerSocket;
   }

   public String getPrimedId() throws CPVcSubsystemException, CPVcException {
      if (ext == null || ext.primedId == null) {
         refreshIfNeeded(VirtualMachineStore.VM_PROPS.PRIMED_ID);
      }
      return ext.primedId;
   }

   public String[] getNetworks() {
      return basic.networks;
   }

   /**
    * Only for updating the cached object. Does not modify VM's primed id.
    * <p>
    * This is used when you want to update the cached object after you have
    * updated its in-memory counterpart which needs a change in primed id.
    */
   public void setPrimedId(String primedId) throws CPVcSubsystemException, CPVcException {
      // Does nothing when ext has not been loaded. The value will come from the VM on the next
      // extended refresh instead.
      if (ext != null)  {
         ext.primedId = primedId;
      }
   }

  /**
    * Only for updating the cached object. Does not modify VM's It Uuid.
    * <p>
    * This is used when you want to update the cached object after you have
    * updated its in-memory counterpart which needs a change in It Uuid.
    */
   public void setItUuid(String itUuid) throws CPVcSubsystemException, CPVcException {
      // Same rule as setPrimedId: no-op while ext is null.
      if (ext != null) {
         this.ext.itUuid = itUuid;
      }
   }

   /**
    * Only for updating the cached object. Does not modify VM's digest algo.
    * <p>
    * Populates the extended properties first if they are not loaded yet.
    */
   public void setDigestAlgoType(Integer digestAlgoType) throws CPVcSubsystemException, CPVcException {
      // Loads ext first so that the assignment below has an object to write into. The load runs
      // only when ext is null.
      if (ext == null) {
         refreshIfNeeded(VirtualMachineStore.VM_PROPS.DIGEST_ALGO_TYPE);
      }

      this.ext.digestAlgoType = digestAlgoType;
   }

   /**
    * Only for updating the cached object's surrogate clone flag.
    */
   public void setSurrogateClone(Boolean isSurrogateClone) {
      this.basic.isSurrogateClone = isSurrogateClone;
   }

   public boolean isPrimed() throws CPVcSubsystemException, CPVcException {
      // getPrimedId may refresh the extended group. The comparison ignores case; it gives true
      // when both values are null and false when only one is.
      return StringUtils.equalsIgnoreCase(getPrimedId(), basic.clientUuid);
   }

   public void setPersistentDisksMetadata(String persistentDisksMetadata) throws CPVcSubsystemException, CPVcException {
      // Loads the extended group first if it is missing, so the cached value set here survives
      // until a later refresh overwrites it.
      if (ext == null) {
         refreshIfNeeded(VirtualMachineStore.VM_PROPS.PERSISTENT_DISKS);
      }
      ext.persistentDisksMetadata = persistentDisksMetadata;
   }

   public String getPersistentDisksMetadata() throws CPVcSubsystemException, CPVcException {
      if (ext == null || ext.persistentDisksMetadata == null) {
         refreshIfNeeded(VirtualMachineStore.VM_PROPS.PERSISTENT_DISKS);
      }
      return ext.persistentDisksMetadata;
   }

   public String getVmCustSpec() throws CPVcSubsystemException, CPVcException {
      if (ext == null || ext.vmCustSpec == null) {
         refreshIfNeeded(VirtualMachineStore.VM_PROPS.VM_CUST_SPEC);
      }
      return ext.vmCustSpec;
   }

   /**
    * Synchronized on this instance, so concurrent getters queue here. The re-check below lets a
    * thread that was waiting skip a refresh that the previous holder already did.
    */
   private synchronized void refreshIfNeeded(VirtualMachineStore.VM_PROPS prop)
      throws CPVcSubsystemException, CPVcException {
      Object bean = null;
      try {
         // The bean to inspect is chosen by the kind of property. For extended properties it can
         // still be null, which means the group has never been loaded.
         if (prop.isBasicProp()) {
            bean = basic;
         } else {// extended prop
            bean = ext;
         }
         // Reads the value reflectively by name, so prop.getPropName() must name a readable
         // property of the chosen bean. A non-null value means another thread populated it while
         // this one waited for the monitor.
         if (bean != null && PropertyUtils.getProperty(bean, prop.getPropName()) != null) {
            // another thread got what it needs
            if (logger.isDebugEnabled()) {
               logger.debug(prop.getPropName() +
                  " got populated by another thread. Skipping duplicate refresh");
            }
         } else {
            if (logger.isDebugEnabled()) {
               if (bean == null) {
                  logger.debug("Populating " + (prop.isBasicProp() ? "basic" : "extended") +
                     " properties for the first time for " + this.getMoid());
               } else {
                  logger.debug("Trying to repopulate " + this.getMoid() + " for property " + prop.getPropName());
               }
            }

            // The second argument is true for extended properties and false for basic ones,
            // matching the refresh flags used elsewhere in this class.
            store.refreshObject(this.getMoid(), !prop.isBasicProp());
         }
      } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
         // Reflection failures are not rethrown to the caller as store exceptions; they go to
         // Assert.fail with the property name and the bean.
         Assert.fail("Unable to get " + prop.getPropName() + " in " + bean, e);
      }
   }


   public VirtualMachineConfigSpec getReconfigSpec(
         VirtualDisk[] disks, int minBusNumber, GuestInfo.GuestOsType osType,
         boolean allowAddController)
         throws CPVirtualDiskException, CPVcSubsystemException, CPVcException {
      // Passes this VM to the helper together with the bus, OS type and controller options. The
      // helper decides how the disks are placed on controllers.
      return VirtualMachineHelper.addDisks(this, disks, minBusNumber, osType, allowAddController);
   }


   public VirtualMachineConfigSpec getReconfigSpecForAttachingDisks(VirtualDevice[] disks)
      throws CPVirtualDiskException, CPVcSubsystemException, CPVcException {
      // Builds the spec only from the given devices; this VM's cached state is not consulted.
      return VirtualMachineHelper.getAttachDisksSpec(disks);
   }

   public VirtualMachineConfigSpec getReconfigSpecForDetachingDisks(VirtualDevice[] disks)
      throws CPVirtualDiskException, CPVcSubsystemException, CPVcException {
      return VirtualMachineHelper.getDetachDisksSpec(disks);
   }

   public List<VirtualEthernetCard> getEthernetCardsWithDVSBacking() throws CPVcSubsystemException, CPVcException {
      // Keeps only cards whose backing is a distributed virtual port, so it has the same null and
      // empty results as getEthernetCards.
      return getEthernetCards(true);
   }

   @Deprecated
   public VirtualEthernetCard getFirstEthernetCard(boolean dvsOnly)
      throws CPVcSubsystemException, CPVcException {
      // Refreshes the devices, then returns the first card that passes the DVS filter. It returns
      // null when there are no devices or no matching card.
      VirtualDevice[] vds = getCurrentDevices();
      if (vds == null || vds.length == 0) {
         return null;
      }

      VirtualEthernetCard foundDevice = null;
      for (VirtualDevice vd : vds) {
         if (vd instanceof VirtualEthernetCard) {
            VirtualDeviceBackingInfo backingInfo = vd.getBacking();
            // if both 'dvsOnly' is false or Vif is type of VirtualEthernetCardDistributedVirtualPortBackingInfo
            if (!dvsOnly || backingInfo instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo) {
               foundDevice = (VirtualEthernetCard) vd;
               break;
            } else if (logger.isDebugEnabled()) {
               logger.debug("Skip VirtualEthernetCard: " + vd.getKey() +
                  " as Vm's network card is not of DVS type");
            }
         }
      }
      return foundDevice;
   }

   public List<VirtualEthernetCard> getEthernetCards(boolean dvsOnly) throws CPVcSubsystemException, CPVcException {
      // Returns null when the VM has no devices, but an empty list when devices exist and none
      // match. Callers have to handle both, as getFirstDVSPortGroupKey does with isEmpty.
      VirtualDevice[] vds = getCurrentDevices();
      if (vds == null || vds.length == 0) {
         return null;
      }

      List<VirtualEthernetCard> foundDevices = new ArrayList<>();
      for (VirtualDevice vd : vds) {
         if (vd instanceof VirtualEthernetCard) {
            VirtualDeviceBackingInfo backingInfo = vd.getBacking();
            // if both 'dvsOnly' is false or Vif is type of VirtualEthernetCardDistributedVirtualPortBackingInfo
            if (!dvsOnly || backingInfo instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo) {
               foundDevices.add((VirtualEthernetCard) vd);
            } else if (logger.isDebugEnabled()) {
               logger.debug("Skip VirtualEthernetCard: {} as Vm's network card is not of DVS type", vd.getKey());
            }
         }
      }
      return foundDevices;
   }

   public List<VirtualMachineVideoCard> getVideoCards() throws CPVcSubsystemException, CPVcException {
      // Never returns null: an empty list covers both no devices and no video cards.
      List<VirtualMachineVideoCard> videoCardsList = new ArrayList<>();
      VirtualDevice[] vds = getCurrentDevices();
      if (vds == null || vds.length == 0) {
         return videoCardsList;
      }

      for (VirtualDevice vd : vds) {
         if (vd instanceof VirtualMachineVideoCard) {
            videoCardsList.add((VirtualMachineVideoCard) vd);
         }
      }

      return videoCardsList;
   }

   public VirtualPCIPassthrough getPassthruDevice() throws CPVcSubsystemException, CPVcException {
      VirtualDevice[] vds = getCurrentDevices();
      if (vds == null || vds.length == 0) {
         return null;
      }

      // Returns the first passthrough device in device order. getVgpuProfileId and
      // getDynamicBackingInfo look only at this first one.
      for (VirtualDevice vd : vds) {
         if (vd instanceof VirtualPCIPassthrough) {
            return (VirtualPCIPassthrough) vd;
         }
      }
      return null;
   }

   public VirtualTPM getVtpmDevice() throws CPVcSubsystemException, CPVcException {
      VirtualDevice[] vds = getCurrentDevices();
      if (vds == null || vds.length == 0) {
         return null;
      }

      // Returns the first virtual TPM in the refreshed device list, or null if there is none.
      for (VirtualDevice vd : vds) {
         if (vd instanceof VirtualTPM) {
            return (VirtualTPM) vd;
         }
      }
      return null;
   }

   public String getVgpuProfileId() throws CPVcSubsystemException, CPVcException {
      VirtualPCIPassthrough ptDevice = getPassthruDevice();
      if (ptDevice == null) {
         return null;
      }
      // Only a vmiop backing carries a vGPU profile. Any other backing, or no passthrough device
      // at all, gives null.
      if (ptDevice.getBacking() instanceof VirtualPCIPassthroughVmiopBackingInfo) {
         VirtualPCIPassthroughVmiopBackingInfo backing
            = (VirtualPCIPassthroughVmiopBackingInfo) ptDevice.getBacking();
         return backing.getVgpu();
      }
      return null;
   }

   public String getmMasterVmVgpuProfileId() {
      // Reads the cached master VM profile from the basic group; unlike getVgpuProfileId, it does
      // no refresh or device scan.
      return basic.masterVmVgpuProfile;
   }

   public boolean isLinuxVm() {
      // Boolean.parseBoolean returns true only for "true" in any case. Null or any other text
      // gives false.
      return Boolean.parseBoolean(basic.linuxVm);
   }

   public Boolean isInternalTemplateVm() {
      return basic.isInternalTemplateVm;
   }

   public Boolean  isParentVm() {
      return basic.isParentVm;
   }

   public Boolean  isReplicaVm() {
      return basic.isReplicaVm;
   }

    public String getFirstDVSPortGroupKey() throws CPVcSubsystemException, CPVcException {
      List<VirtualEthernetCard> ethernetCards = getEthernetCardsWithDVSBacking();
      // isEmpty covers both the null result for a VM without devices and an empty list.
      if (CollectionUtils.isEmpty(ethernetCards)) {
         return null;
      }

      // The cast holds because the DVS-only filter admitted only cards with a distributed virtual
      // port backing.
      VirtualEthernetCardDistributedVirtualPortBackingInfo backing
         = (VirtualEthernetCardDistributedVirtualPortBackingInfo) ethernetCards.get(0).getBacking();
      DistributedVirtualSwitchPortConnection existingPort = backing.getPort();
      // Port group key of the first DVS-backed card in device order. Any other cards are ignored.
      return existingPort.getPortgroupKey();
   }

   /**
    * Search the cached snapshot trees and find a snapshot matching the input moId
    *
    * @param targetSnapshotMoId snapshot MoId
    * @return Found Snapshot, null otherwise
    */
   private SnapshotTree findSnapshotByMoIdInternal(String targetSnapshotMoId) {
      // Unlike the other internal finders, this one declares no checked exception, but it follows
      // the same rule: a missing group or list means not found.
      if (ext == null) {
         return null;
      }
      List<SnapshotTree> vmSnapshots = ext.snapshots;
      if (vmSnapshots == null || vmSnapshots.isEmpty()) {
         return null;
      }
      SnapshotTree target = null;
      for (SnapshotTree sst : vmSnapshots) {
         // Each root tree is searched in turn, and the loop stops at the first tree that contains
         // the moid.
         target = sst.findSnapshotByMoId(targetSnapshotMoId);
         if (target != null) {
            break;// found it!
         }
      }
      if (target == null) {
         return null;
      }
      return target;
   }

   public boolean isItPrimingComputerAccount() throws CPVcSubsystemException, CPVcException {
      // The field defaults to FALSE, so once ext exists it is non-null unless a setter stored
      // null. The value is unboxed to boolean on return.
      if (ext == null || ext.itPrimingComputerAccount == null) {
         refreshIfNeeded(VirtualMachineStore.VM_PROPS.IS_IT_PRIMING_COMPUTER_ACCOUNT);
      }
      return ext.itPrimingComputerAccount;
   }

   @Override
   public String toString() {
      // Prints the lock and condition objects along with the groups. BasicProperties and
      // ExtendedProperties declare no toString, so they print in Object's default form.
      return "CPVirtualMachine [\n" +
         "    propPopulationLock = " + propPopulationLock + ", \n" +
         "    propCondition = " + propCondition + ", \n" +
         "    populated = " + populated + ", \n" +
         "    basic = " + basic + ", \n" +
         "    ext = " + ext + ", \n" +
         "    newlyAddedDeviceKey = " + newlyAddedDeviceKey + "\n" +
         ']';
   }

   /**
    * Mutable holder for the properties fetched with the VM. The outer class reads its private
    * fields directly, and its setters are the way the groups get filled.
    */
   public static class BasicProperties {
      private String instanceUuid;
      private String cloneUuid;
      private String biosUuid;
      private String computerHostName;
      private VirtualDevice[] devices;
      private String[] macAddresses;
      private String[] resyncTargetMacAddresses;
      private String resyncTargetFolderMoId;
      private String resyncTargetCloneName;
      private String resyncTargetBiosUuid;
      private GuestInfo guestInfo;
      private String replicaUuid;
      private String clientUuid;
      private Integer numOfCpu;
      private Integer coresPerSocket;
      private String[] networks;
      private Integer memorySizeInMB;
      private String debugState;
      private String masterVmDebugMode;
      private String[] disabledMethod;
      private String masterVmVgpuProfile;
      private String linuxVm;
      private String host;
      private String rootSnapshotMoid;
      private String originationHost;
      /**
       * The Boolean flags start as FALSE, except isFastRefreshEnabled, which starts as TRUE, so
       * getters return a value even before the store sets them.
       */
      private Boolean isInternalTemplateVm = Boolean.FALSE;
      private Boolean isReplicaVm = Boolean.FALSE;
      private Boolean isParentVm = Boolean.FALSE;
      private Boolean isLinkedClone = Boolean.FALSE;
      private Boolean isSurrogateClone = Boolean.FALSE;
      private Boolean isFastRefreshEnabled = Boolean.TRUE;
      /**
       * Immutable empty placeholder until setDeviceAttrs replaces it with a freshly built map.
       */
      private Map<String,Integer> networkCountMap = Collections.emptyMap();
      private String templateId;
      private String customizationState;

      public void setInstanceUuid(String instanceUuid) {
         this.instanceUuid = instanceUuid;
      }

      public void setBiosUuid(String biosUuid) {
         this.biosUuid = biosUuid;
      }

      public void setCloneUuid(String cloneUuid) {
         this.cloneUuid = cloneUuid;
      }

      public void setReplicaUuid(String replicaUuid) {
         this.replicaUuid = replicaUuid;
      }

      public void setClientUuid(String clientUuid) {
         this.clientUuid = clientUuid;
      }

      public void setComputerHostName(String computerHostName) {
         this.computerHostName = computerHostName;
      }

      /**
       * Requires a non-null array. It keeps the array itself, then rebuilds the MAC list and the
       * per-network counts from it. Example: two cards on opaque network n1 plus one DVS card give
       * three MAC addresses and the map {n1=2}.
       */
      public void setDeviceAttrs(VirtualDevice[] devices) {
         this.devices = devices;

         Map<String, Integer> tmpNetworkCountMap = new HashMap<>();
         List<String> macAddresses = new ArrayList<>();
         for (VirtualDevice device : devices) {
            // Every ethernet card adds its MAC address, including cards whose backing is not an
            // opaque network.
            if (device instanceof VirtualEthernetCard enetCard) {
               macAddresses.add(enetCard.getMacAddress());

               // Only opaque-network backings are counted per network id. Cards with DVS or other
               // backings contribute a MAC address only.
               if (device.getBacking() instanceof VirtualEthernetCardOpaqueNetworkBackingInfo) {
                  VirtualEthernetCardOpaqueNetworkBackingInfo opaqueNetworkBackingInfo =
                     (VirtualEthernetCardOpaqueNetworkBackingInfo) device.getBacking();

                  String networkId = opaqueNetworkBackingInfo.getOpaqueNetworkId();
                  // getOrDefault starts a new id at 0, so the first card on a network stores 1 and
                  // the second stores 2.
                  int count = tmpNetworkCountMap.getOrDefault(networkId, 0) + 1;
                  tmpNetworkCountMap.put(networkId, count);
               }
            }
         }
         // The array keeps the order of the cards in the device list.
         this.macAddresses = macAddresses.stream().toArray(String[]::new);
         // The whole map is replaced rather than updated in place, so a reader sees either the old
         // counts or the new ones.
         this.networkCountMap = tmpNetworkCountMap;
      }

      /**
       * Setter names here differ from the field names; resyncTargetMacAddresses is set through
       * this method.
       */
      public void setResyncMacAddress(String[] macAddress) {
         this.resyncTargetMacAddresses = macAddress;
      }

      public void setResyncTargetFolder(String folderMoId) {
         this.resyncTargetFolderMoId = folderMoId;
      }

      public void setResyncTargetName(String cloneName) {
         this.resyncTargetCloneName = cloneName;
      }

      public void setResyncTargetBiosUuid(String biosUuid) {
         this.resyncTargetBiosUuid = biosUuid;
      }

      public void setGuestInfo(GuestInfo guestInfo) {
         this.guestInfo = guestInfo;
      }

      public Integer getMemorySizeInMB() {
         return memorySizeInMB;
      }

      public void setMemorySizeInMB(Integer memorySizeInMB) {
         this.memorySizeInMB = memorySizeInMB;
      }

      public Integer getNumOfCpu() {
         return numOfCpu;
      }

      public void setNumOfCpu(Integer numOfCpu) {
         this.numOfCpu = numOfCpu;
      }

      public Integer getCoresPerSocket() {
         return coresPerSocket;
      }

      public void setCoresPerSocket(Integer coresPerSocket) {
         this.coresPerSocket = coresPerSocket;
      }

      public void setNetworks(String[] networks) {
         this.networks = networks;
      }

      public void setDebugState(String debugState) {
         this.debugState = debugState;
      }

      public void setMasterVmDebugMode(String masterVmDebugMode) {
         this.masterVmDebugMode = masterVmDebugMode;
      }

      public void setDisabledMethod(String[] disabledMethod) {
         this.disabledMethod = disabledMethod;
      }

      public void setMasterVmVgpuProfile(String vGpuProfileId) {
         this.masterVmVgpuProfile = vGpuProfileId;
      }

      public void setLinuxVm(String linuxVm) {
         this.linuxVm = linuxVm;
      }

      public void setHost(String host) {
         this.host = host;
      }

      public void setRootSnapshotMoid(String rootSnapshotMoid) {
         this.rootSnapshotMoid = rootSnapshotMoid;
      }

      public void setOriginationHost(String host) {
         this.originationHost = host;
      }

      public void setIsInternalTemplateVm(Boolean isInternalTemplateVm) {
         this.isInternalTemplateVm = isInternalTemplateVm;
      }

      public void setIsReplicaVm(Boolean isReplicaVm) {
         this.isReplicaVm = isReplicaVm;
      }

      public void setIsParentVm(Boolean isParentVm) {
         this.isParentVm = isParentVm;
      }

      public void setIsLinkedClone(Boolean isLinkedClone) {
         this.isLinkedClone = isLinkedClone;
      }

      public void setIsSurrogateClone(Boolean isSurrogateClone) {
         this.isSurrogateClone = isSurrogateClone;
      }

      public void setIsFastRefreshEnabled(Boolean isFastRefreshEnabled) {
         this.isFastRefreshEnabled = isFastRefreshEnabled;
      }

      public void setTemplateId(String templateId) {
         this.templateId = templateId;
      }

      public void setCustomizationState(String cState) {
         this.customizationState = cState;
      }
   }

   /**
    * Holder for on-demand properties. Its getter names matter because refreshIfNeeded looks up
    * values reflectively by property name.
    */
   public static class ExtendedProperties {
      private List<SnapshotTree> snapshots;
      private String[] datastores;
      private String version;
      private String environmentBrowser;
      private String primedId;
      private String masterMetaData;
      private String primedFqdn;
      private String itUuid;
      private String resourcePool;
      /**
       * Starts as FALSE, unlike the other fields here, so isItPrimingComputerAccount finds a
       * non-null value once the group exists.
       */
      private Boolean itPrimingComputerAccount = Boolean.FALSE;
      private Integer agentCustomizationFlags;
      private Integer digestAlgoType;
      private String persistentDisksMetadata;
      private String vmCustSpec;
      /**
       * Raw usage value; getStorageUsageInMB divides it by 1024 twice.
       */
      private Long storageUsage;
      private String dynamicDeviceLabel;
      private String dynamicDeviceId;

      public List<SnapshotTree> getSnapshots() {
         return snapshots;
      }

      public void setSnapshots(List<SnapshotTree> snapshots) {
         this.snapshots = snapshots;
      }

      public String[] getDatastores() {
         return datastores;
      }

      public void setDatastores(String[] datastores) {
         this.datastores = datastores;
      }

      public String getVersion() {
         return version;
      }

      public void setVersion(String version) {
         this.version = version;
      }

      public String getEnvironmentBrowser() {
         return environmentBrowser;
      }

      public void setEnvironmentBrowser(String environmentBrowser) {
         this.environmentBrowser = environmentBrowser;
      }

      public String getPrimedId() {
         return primedId;
      }

      public void setPrimedId(String primedId) {
         this.primedId = primedId;
      }

      public String getMasterMetaData() {
         return masterMetaData;
      }

      public void setMasterMetaData(String masterMetaData) {
         this.masterMetaData = masterMetaData;
      }

      public String getPrimedFqdn() {
         return primedFqdn;
      }

      public void setPrimedFqdn(String primedFqdn) {
         this.primedFqdn = primedFqdn;
      }

      public String getItUuid() {
         return itUuid;
      }

      public void setItUuid(String itUuid) {
         this.itUuid = itUuid;
      }

      public String getResourcePool() {
         return resourcePool;
      }

      public void setResourcePool(String resourcePool) {
         this.resourcePool = resourcePool;
      }

      public void setItPrimingComputerAccount(Boolean itPrimingComputerAccount) {
         this.itPrimingComputerAccount = itPrimingComputerAccount;
      }

      public void setAgentCustomizationFlags(Integer flags) {
         this.agentCustomizationFlags = flags;
      }

      public Integer getAgentCustomizationFlags() {
         return agentCustomizationFlags;
      }

      public void setDigestAlgoType(Integer type) {
         this.digestAlgoType = type;
      }

      public Integer getDigestAlgoType() {
         return digestAlgoType;
      }

      public String getPersistentDisksMetadata() {
         return persistentDisksMetadata;
      }

      public void setPersistentDisksMetadata(String persistentDisksMetadata) {
         this.persistentDisksMetadata = persistentDisksMetadata;
      }

      public String getVmCustSpec() {
         return vmCustSpec;
      }

      public void setVmCustSpec(String vmCustSpec) {
         this.vmCustSpec = vmCustSpec;
      }

      public Long getStorageUsage() {
         return storageUsage;
      }

      public void setStorageUsage(Long storageUsage) {
         this.storageUsage = storageUsage;
      }

      public String getDynamicDeviceLabel() {
         return dynamicDeviceLabel;
      }

      public void setDynamicDeviceLabel(String dynamicDeviceLabel) {
         this.dynamicDeviceLabel = dynamicDeviceLabel;
      }

      public String getDynamicDeviceId() {
         return dynamicDeviceId;
      }

      public void setDynamicDeviceId(String dynamicDeviceId) {
         this.dynamicDeviceId = dynamicDeviceId;
      }
   }

   /**
    * Runtime state supplied by the caller of transformExtended. It is not stored in this cached
    * object.
    */
   public static class VmRuntimeProperties {
      // Whether the virtual machine is powered off.
      private boolean isPoweredOff;
      /**
       * Quiesced state flag, kept together with the power state in this holder.
       */
      private boolean isUnQuiesced;
      private String runtimeHost;
      private VirtualMachinePowerState powerState;
      private List<VcVmNicInfo> nicInfo;

      public boolean isPoweredOff() {
         return isPoweredOff;
      }

      public void setPoweredOff(boolean poweredOff) {
         isPoweredOff = poweredOff;
      }

      public boolean isUnQuiesced() {
         return isUnQuiesced;
      }

      public void setUnQuiesced(boolean unQuiesced) {
         isUnQuiesced = unQuiesced;
      }

      public String getRuntimeHost() {
         return runtimeHost;
      }

      public void setRuntimeHost(String runtimeHost) {
         this.runtimeHost = runtimeHost;
      }

      public VirtualMachinePowerState getPowerState() {
         return powerState;
      }

      public void setPowerState(VirtualMachinePowerState powerState) {
         this.powerState = powerState;
      }

      /**
       * The setter is named setNicNetwork while the getter is getNicInfo; both work on the same
       * list.
       */
      public void setNicNetwork(List<VcVmNicInfo> nicInfo) {
         this.nicInfo = nicInfo;
      }

      public List<VcVmNicInfo> getNicInfo() {
         return nicInfo;
      }
   }

   @Override
   public VcVm transform() {
      VcVm ret = new VcVm();
      // The superclass fills the fields common to all cached objects; no VM-specific fields are
      // added here.
      super.transform(ret);
      return ret;
   }

   public VcVmInfoEx transformExtended(VmRuntimeProperties runtime) {
      VcVmInfoEx ret = new VcVmInfoEx();
      super.transform(ret);
      // Fields are assigned in this order. If getPath throws CPException, none of the fields after
      // it in this block are set, the error is logged, and the method still returns the partly
      // filled result.
      try {
         ret.path = this.getPath();
         ret.instanceUuid = this.getInstanceUuid();
         ret.cloneUuid = this.getCloneUuid();
         ret.nicInfoList = runtime.getNicInfo();
         // The power state is copied as its enum constant name.
         ret.powerState = runtime.getPowerState().toString();
      } catch (CPException e) {
         logger.error("Failed to get VmPath", e);
      }

      // Guest data comes from the cached basic group. A missing GuestInfo is logged and leaves
      // osType and computerHostName unset.
      GuestInfo gInfo = this.getGuestInfo();
      if (gInfo == null) {
         logger.error("Failed to get guest Info");
      } else {
         ret.osType = gInfo.getGuestFullName();
         // Host name is taken from GuestInfo, not from the separately cached
         // basic.computerHostName.
         ret.computerHostName = gInfo.getComputerHostName();
      }

      return ret;
   }

   public VirtualPCIPassthroughDynamicBackingInfo getDynamicBackingInfo() throws CPVcSubsystemException, CPVcException {
      // Looks only at the first passthrough device and returns its backing only when that backing
      // is dynamic. Otherwise it returns null.
      VirtualPCIPassthrough ptDevice = getPassthruDevice();
      if (ptDevice == null) {
         return null;
      }
      if (ptDevice.getBacking() instanceof VirtualPCIPassthroughDynamicBackingInfo) {
         VirtualPCIPassthroughDynamicBackingInfo backing
            = (VirtualPCIPassthroughDynamicBackingInfo) ptDevice.getBacking();
         return backing;
      }
      return null;
   }
}
