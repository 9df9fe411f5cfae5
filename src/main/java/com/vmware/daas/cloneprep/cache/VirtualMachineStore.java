/*
 * Keeps an in-memory cache of virtual machine objects built from vSphere property results, indexed
 * three ways: by managed object id, by clone uuid and by instance uuid. The VM_PROPS table maps
 * each requested property path to a field on the cached object, a target class and a transform,
 * and splits the paths into a basic set and an extended set that the base store requests.
 * handleObject applies each returned property to the cached object and then re-indexes the VM.
 * Lookups read the caches and fall back to refreshObject on a miss, while reserveVmUuid,
 * associateIds and the update methods edit cached entries directly so that the uuid indexes follow
 * clone creation. The remaining queries scan the moid cache to classify replicas, parents,
 * internal templates and clones for a client uuid, and to decide which internal VMs are unused.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPInternalErrorException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.SafeConcurrentHashMap;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.internalvm.InternalVmType;
import com.vmware.daas.cloneprep.vcsubsystem.GuestInfo;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.SnapshotTree;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.vim25hic.ArrayOfVirtualDevice;
import com.vmware.vim25hic.ArrayOfVirtualMachineUsageOnDatastore;
import com.vmware.vim25hic.DynamicProperty;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.ObjectContent;
import com.vmware.vim25hic.VirtualDevice;
import com.vmware.vim25hic.VirtualMachineConfigOption;
import com.vmware.vim25hic.VirtualMachineSnapshotInfo;
import com.vmware.vim25hic.VirtualMachineUsageOnDatastore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * getType, getBasicPropsList, getExtendedPropsList, handleObject and refreshObject override
 * ObjectStore hooks. The moid, clone uuid and instance uuid maps hold the same CPVirtualMachine
 * instances, so an update made through one index is seen through the others.
 */
public class VirtualMachineStore extends ObjectStore {
    /**
     * Value key pairing a VM's CPU count and memory size, read once at construction. Two keys are
     * equal exactly when both numbers match, so the key can group VMs that have the same sizing.
     */
    private static class CPUMemory {
        private final int numCPUs;
        private final int memoryMB;

        private CPUMemory(CPVirtualMachine vm) {
            this.numCPUs =  vm.getNumOfCpu();
            this.memoryMB =  vm.getMemorySizeInMB();
        }

        @Override
        public int hashCode() {
            // Example: 2 CPUs and 4096 MB give 31 * 4096 + 2 = 126978. Both fields feed the hash,
            // so equal keys always hash alike.
            return 31 * this.memoryMB + this.numCPUs;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj) {
                return true;
            }
            // Comparing getClass rather than using instanceof keeps equality symmetric if a
            // subclass ever exists.
            if ((obj == null) || (this.getClass() != obj.getClass())) {
                return false;
            }
            CPUMemory other = (CPUMemory)obj;
            return (this.memoryMB == other.memoryMB) && (this.numCPUs == other.numCPUs);
        }
    }

    /**
     * Package-private, so only code in this package creates the store. The CacheManager passed
     * here is the cm used later for uuid and config option lookups.
     */
    VirtualMachineStore(CacheManager cm) {
        super(cm);
    }

    // Primary store for vm mos, keyed on managed object id
    private final Map<String, CPVirtualMachine> moidCache = new SafeConcurrentHashMap<>();

    // Cache keyed on "CloneUUID".
    //
    // Also used to reserve a cloneUuid, to prevent cloneUuid collisions
    // during concurrent clone creations.
    // (See, associateIds() and reserveVmUuid())
    //
    private final Map<String, CPVirtualMachine> cloneGuidCache = new SafeConcurrentHashMap<>();

    /**
     * Index keyed on a VM's instance uuid. handleObject fills it only when the uuid is non-null,
     * and removeObject clears it.
     */
    private final Map<String, CPVirtualMachine> instanceUuidCache = new SafeConcurrentHashMap<>();

    // set of VM moids which refreshed with extended properties
    private Set<String> extendedVmSet = Collections.newSetFromMap(new SafeConcurrentHashMap<String, Boolean>());

    // vm config option cache, keyed on environment browser moid
    private final Map<String, VirtualMachineConfigOption> vmConfigOptionCache = new SafeConcurrentHashMap<>();

    private static final CPLogger logger = new CPLogger(VirtualMachineStore.class);

    // Maps that hold
    //   <vcPropName : VM_PROPS>
    private static final Map<String, VM_PROPS> BASIC_PROPS_MAP = new SafeConcurrentHashMap<>();
    /**
     * Both maps are filled once by the static block below and are not changed elsewhere in this
     * class. Their key sets are the property paths this store asks for.
     */
    private static final Map<String, VM_PROPS> EXTENDED_PROPS_MAP = new SafeConcurrentHashMap<>();
    /**
     * Folder name that getAllMasterVMs treats as a replica folder, so VMs placed directly inside
     * it are never reported as master VMs.
     */
    private static final String VIEW_COMPOSER_REPLICA_FOLDER = "VMwareViewComposerReplicaFolder";

    // Virtual Machine related properties commonly used
    enum VM_PROPS {
        /**
         * Each entry gives the vSphere property path, the class passed to setAttribute, the
         * CPVirtualMachine field name, whether the path belongs to the basic set, and an optional
         * transform for the raw value. Entries without a transform use Util.NO_TRANSFORM.
         */
        INSTANCE_UUID("config.instanceUuid", String.class, "instanceUuid", true),
        BIOS_UUID("config.uuid", String.class, "biosUuid", true),
        /**
         * These paths read one keyed extraConfig value. The bracketed key is part of the map key,
         * so changing it changes both which property is requested and what handleObject matches.
         */
        RESYNC_TO_FOLDER("config.extraConfig[\"cloneprep.resync.to.folder\"].value", String.class,
                "resyncTargetFolder", true),
        RESYNC_TO_CLONE_NAME("config.extraConfig[\"cloneprep.resync.to.name\"].value", String.class,
                "resyncTargetName", true),
        /**
         * Declared as String[] and passed through Util.STRING_OR_ARRAY_TRANSFORM, so the field
         * holds an array rather than the raw value.
         */
        RESYNC_TO_MAC_ADDRESS("config.extraConfig[\"guestinfo.resync.mac.addr\"].value", String[].class,
                "resyncMacAddress", true, Util.STRING_OR_ARRAY_TRANSFORM),
        RESYNC_TO_BIOS_UUID("config.extraConfig[\"cloneprep.resync.to.bios.uuid\"].value", String.class,
                "resyncTargetBiosUuid", true),
        CLONE_UUID("config.extraConfig[\"guestinfo.cloneprep.clone.uuid\"].value", String.class, "cloneUuid", true),
        REPLICA_UUID("config.extraConfig[\"cloneprep.replica.uuid\"].value", String.class, "replicaUuid", true),
        CLIENT_UUID("config.extraConfig[\"cloneprep.client.uuid\"].value", String.class, "clientUuid", true),
        COMPUTER_HOST_NAME("config.extraConfig[\"guestinfo.hostName\"].value", String.class, "computerHostName", true),
        /**
         * summary.config values are typed as Integer and stored without a transform.
         */
        NUM_CPU("summary.config.numCpu", Integer.class, "numOfCpu", true),
        MEMORY_SIZE_MB("summary.config.memorySizeMB", Integer.class, "memorySizeInMB", true),
        // summed up storage usages of the VM on all datastores
        STORAGE_USAGES("storage.perDatastoreUsage", Long.class, "storageUsage", false,
                new Util.Transformable<Object, Long>() {
                    @Override
                    public Long transform(Object param) {
                        // Adds up the committed amount of every per-datastore entry: entries of 10
                        // and 20 give 30, and an empty list gives 0. The cast requires the raw
                        // value to be an ArrayOfVirtualMachineUsageOnDatastore.
                        long totatlUsage = 0L;
                        ArrayOfVirtualMachineUsageOnDatastore perDatastoreUsage = (ArrayOfVirtualMachineUsageOnDatastore)param;
                        List<VirtualMachineUsageOnDatastore> listDatastoreUsages = perDatastoreUsage.getVirtualMachineUsageOnDatastore();
                        for (VirtualMachineUsageOnDatastore datastoreUsage : listDatastoreUsages) {
                            totatlUsage += datastoreUsage.getCommitted();
                        }
                        return Long.valueOf(totatlUsage);
                    }
                }),
        CORES_PER_SOCKET("config.extraConfig[\"cpuid.coresPerSocket\"].value", Integer.class, "coresPerSocket", true,
                Util.INTEGER_TRANSFORM),
        AGENT_CUSTOMIZATION_FLAGS("config.extraConfig[\"guestinfo.AgentCustomizationFlags\"].value", Integer.class,
                "agentCustomizationFlags", false, Util.INTEGER_TRANSFORM),
        DIGEST_ALGO_TYPE("config.extraConfig[\"guestinfo.digest.algo.type\"].value", Integer.class, "digestAlgoType", false,
                Util.INTEGER_TRANSFORM),
        /**
         * Wraps the raw guest info object in this package's GuestInfo type.
         */
        GUESTINFO("guest", GuestInfo.class, "guestInfo", true, new Util.Transformable<Object, GuestInfo>() {
            @Override
            public GuestInfo transform(Object param) {
                return new GuestInfo((com.vmware.vim25hic.GuestInfo)param);
            }
        }),
        /**
         * Util.MOID_TRANSFORM reduces the host reference to its moid string before it is stored.
         */
        HOST("runtime.host", String.class, "host", true, Util.MOID_TRANSFORM),
        ORIGINATION_HOST("config.extraConfig[\"cloneprep.origination.host\"].value", String.class, "originationHost", true),
        ROOT_SNAPSHOT_MOID("rootSnapshot", String.class, "rootSnapshotMoid", true,
                Util.MOR_ARRAY_STRING_TRANSFORM),
        SNAPSHOT("snapshot", List.class, "snapshots", false, new Util.Transformable<Object, List<SnapshotTree>>() {
            @Override
            public List<SnapshotTree> transform(Object param) {
                // When there is no snapshot info or no root snapshot list, the transform returns
                // null, so the field becomes null rather than an empty list.
                VirtualMachineSnapshotInfo ssInfo = ((VirtualMachineSnapshotInfo) param);
                if (ssInfo != null && ssInfo.getRootSnapshotList() != null) {
                    return SnapshotTree.getSnapshots(ssInfo.getRootSnapshotList());
                }
                return null;
            }
        }),
        /**
         * DATASTORE and NETWORK both store arrays of moid strings produced by
         * Util.MOR_ARRAY_TRANSFORM.
         */
        DATASTORE("datastore", String[].class, "datastores", false, Util.MOR_ARRAY_TRANSFORM),
        VERSION("config.version", String.class, "version", false),
        DEVICES("config.hardware.device", VirtualDevice[].class, "deviceAttrs", true,
                new Util.Transformable<Object, VirtualDevice[]>() {
                    @Override
                    public VirtualDevice[] transform(Object param) {
                        ArrayOfVirtualDevice deviceArray = (ArrayOfVirtualDevice)param;
                        // Copies the device list into an array; an empty list gives a zero-length
                        // array.
                        return deviceArray.getVirtualDevice().toArray(new VirtualDevice[] {});
                    }
                }
        ),
        ENVBROWSER("environmentBrowser", String.class, "environmentBrowser", false,
                Util.MOID_TRANSFORM),
        // < Prime properties
        PRIMED_ID("config.extraConfig[\"cloneprep.primed\"].value",
                String.class, "primedId", false),
        /**
         * findMatchingReplicasForIT compares this string to pair an internal template with its
         * replicas.
         */
        MASTER_META_DATA("config.extraConfig[\"cloneprep.master.metadata\"].value",
                String.class, "masterMetaData", false),
        PRIMED_FQDN("config.extraConfig[\"guestinfo.primed.fqdn\"].value",
                String.class, "primedFqdn", false),
        /**
         * The itUuid stored on a replica is matched against an internal template's instance uuid
         * to decide whether that template is still in use.
         */
        IT_UUID("config.extraConfig[\"cloneprep.internal.template.uuid\"].value",
                String.class, "itUuid", false),
        // > Prime properties
        RESOURCEPOOL("resourcePool", String.class, "resourcePool", false,
                Util.MOID_TRANSFORM),
        NETWORK("network", String[].class, "networks", true,
                Util.MOR_ARRAY_TRANSFORM),
        /**
         * A basic property that updateDisabledMethods can also overwrite in the cache.
         */
        DISABLE_METHOD("disabledMethod", String[].class, "disabledMethod", true,
                Util.STRING_ARRAY_TRANSFORM),
        DEBUG_STATE("config.extraConfig[\"cloneprep.debug.state\"].value", String.class,"debugState", true),
        DEBUG_MODE("config.extraConfig[\"cloneprep.debug.mode\"].value", String.class, "masterVmDebugMode", true),
        MASTER_VM_VGPU_PROFILE("config.extraConfig[\"cloneprep.master.vgpu.profile\"].value", String.class, "masterVmVgpuProfile", true),
        IS_LINUX_VM("config.extraConfig[\"cloneprep.os.linux\"].value",
                String.class, "linuxVm", true),
        /**
         * These guestinfo flags are parsed by Util.BOOLEAN_TRANSFORM. After all properties are
         * applied, handleObject may clear isReplicaVm again based on the VM name.
         */
        IS_IT("config.extraConfig[\"guestinfo.it\"].value", Boolean.class, "isInternalTemplateVm", true, Util.BOOLEAN_TRANSFORM),
        IS_REPLICA("config.extraConfig[\"guestinfo.replica\"].value", Boolean.class, "isReplicaVm", true, Util.BOOLEAN_TRANSFORM),
        IS_PARENT("config.extraConfig[\"guestinfo.parent\"].value", Boolean.class, "isParentVm", true, Util.BOOLEAN_TRANSFORM),
        IS_IT_PRIMING_COMPUTER_ACCOUNT("config.extraConfig[\"cloneprep.it.priming.computer.account\"].value", Boolean.class, "itPrimingComputerAccount", false, Util.BOOLEAN_TRANSFORM),
        IS_LINKED_CLONE("config.extraConfig[\"guestinfo.linkedclone\"].value", Boolean.class, "isLinkedClone", true, Util.BOOLEAN_TRANSFORM),
        IS_SURROGATE_CLONE("config.extraConfig[\"guestinfo.surrogate\"].value", Boolean.class, "isSurrogateClone", true, Util.BOOLEAN_TRANSFORM),
        /**
         * The key is built from a VcConstants.ExtraConfigKey constant, so the requested path
         * follows whatever that constant holds.
         */
        IS_FAST_REFRESH_ENABLED("config.extraConfig[\"" + VcConstants.ExtraConfigKey.GUESTINFO_FAST_REFRESH_ENABLED + "\"].value",
                Boolean.class, "isFastRefreshEnabled", true, Util.BOOLEAN_TRANSFORM),
        TEMPLATE_ID("config.extraConfig[\"" + VcConstants.ExtraConfigKey.GUESTINFO_CLONE_TEMPLATE_ID + "\"].value",
                String.class, "templateId", true),
        CUSTOMIZATION_STATE("config.extraConfig[\"" + VcConstants.ExtraConfigKey.GUESTINFO_CLONE_CUSTOMIZATION_STATE + "\"].value",
                String.class, "customizationState", true),
        PERSISTENT_DISKS("config.extraConfig[\"" + VcConstants.ExtraConfigKey.GUESTINFO_CLONE_PERSISTENT_DISKS + "\"].value", String.class, "persistentDisksMetadata", false),
        VM_CUST_SPEC("config.extraConfig[\"" + VcConstants.ExtraConfigKey.GUESTINFO_VM_CUSTOMIZATION_SPEC + "\"].value", String.class, "vmCustSpec", false),
        // >>> Dynamic Device Flow related fields
        MASTER_VM_DD_DEVICE_LABEL ("config.extraConfig[\"" + VcConstants.ExtraConfigKey.CP_MASTER_VM_DD_DEVICE_LABEL + "\"].value", String.class, "dynamicDeviceLabel", false),
        /**
         * The dynamic device fields are extended properties, stored on ext. handleObject creates
         * ext only when an extended property arrives.
         */
        MASTER_VM_DD_DEVICE_IDS ("config.extraConfig[\"" + VcConstants.ExtraConfigKey.CP_MASTER_VM_DD_DEVICE_IDS + "\"].value", String.class, "dynamicDeviceId", false),
        /**
         * The lone semicolon ends the constant list, so every constant above can keep a trailing
         * comma.
         */
        ;

        private String val;						// property name
        private Class<?> clazz;					// property jaxb class
        private String propName;				// corresponding property name in CP_VM
        /**
         * Decides which of the two static maps the constant is placed in.
         */
        private boolean isBasicProp = false;	// is basic property
        /**
         * handleObject applies this to every raw value before setAttribute, including values that
         * need no conversion.
         */
        private Util.Transformable<Object, ?> trans; // transform the result to CP format class

        /**
         * Shorter form for properties whose raw value is stored unchanged.
         */
        VM_PROPS(String val, Class<?> clazz, String propName, boolean isBasic) {
            this(val, clazz, propName, isBasic, Util.NO_TRANSFORM);
        }

        VM_PROPS(String val, Class<?> clazz, String propName, boolean isBasic, Util.Transformable<Object, ?> tr) {
            this.val = val;
            this.clazz = clazz;
            this.propName = propName;
            this.isBasicProp = isBasic;
            this.trans = tr;
        }

        boolean isBasicProp() {
            return isBasicProp;
        }

        String getPropName() {
            return propName;
        }
    }

    static {
        // Places every constant in exactly one map, keyed by its path. If two constants shared a
        // path, only the later one would remain.
        for (VM_PROPS prop : VM_PROPS.values()) {
            if (prop.isBasicProp()) {
                BASIC_PROPS_MAP.put(prop.val, prop);
            } else {
                EXTENDED_PROPS_MAP.put(prop.val, prop);
            }
        }

    }

    @Override
    protected String getType() {
        // Names the managed object type handled by this store, taken from MoType.VIRTUAL_MACHINE.
        return MoType.VIRTUAL_MACHINE.toString();
    }

    @Override
    protected Collection<String> getBasicPropsList() {
        // Returns the live key set of the static map, not a copy.
        return BASIC_PROPS_MAP.keySet();
    }

    @Override
    protected Collection<String> getExtendedPropsList() {
        return EXTENDED_PROPS_MAP.keySet();
    }

    @Override
    protected CPVirtualMachine handleObject(ObjectContent obj) {
        // putIfAbsent keeps an instance that is already cached under this moid, including one
        // placed by associateIds, so existing references see the new values. The get that follows
        // reads whichever instance is in the map.
        ManagedObjectReference mor = obj.getObj();
        CPVirtualMachine vmCO = null;
        moidCache.putIfAbsent(mor.getValue(), new CPVirtualMachine(this, mor.getValue()));
        vmCO = moidCache.get(mor.getValue());
        // Guard for a missing entry after the insert. It returns null before any uuid index is
        // touched.
        if (vmCO == null) {
            log.error("CPVirtualMachine object ID is null");
            return null;
        }
        // Each returned property is dispatched by its exact path: basic ones go to vmCO.basic,
        // extended ones to vmCO.ext, and any other property is passed to handleParentProperty.
        for (DynamicProperty dProp : obj.getPropSet()) {
            //handle basic properties first
            if (BASIC_PROPS_MAP.containsKey(dProp.getName())) {
                VM_PROPS prop = BASIC_PROPS_MAP.get(dProp.getName());
                setAttribute(vmCO.basic, prop.propName, prop.clazz, prop.trans.transform(dProp.getVal()));
                continue;
            }
            // extended properties
            if (EXTENDED_PROPS_MAP.containsKey(dProp.getName())) {
                // ext is created on the first extended property, so a VM refreshed only with basic
                // properties keeps ext null. refreshObject relies on that null to decide whether
                // to keep requesting extended data for the moid.
                if (vmCO.ext == null) {
                    vmCO.ext = new CPVirtualMachine.ExtendedProperties();
                }
                VM_PROPS prop = EXTENDED_PROPS_MAP.get(dProp.getName());
                setAttribute(vmCO.ext, prop.propName, prop.clazz, prop.trans.transform(dProp.getVal()));
                continue;
            }
            // parent's property
            handleParentProperty(vmCO, dProp);
        }
        //After all property set, if this is replica vm, make sure the name is correct otherwise it means this vm is not really a intended replica vm.
        //Could happen if you manually rename internal vm.
        if (vmCO.isReplicaVm() && !vmCO.getName().startsWith(InternalVmType.REPLICA.getPrefix())) {
            // This check runs after all properties are applied because it needs both the flag and
            // the name. For example, a VM flagged as a replica but named without the REPLICA
            // prefix ends up with isReplicaVm false.
            vmCO.basic.setIsReplicaVm(false);
        }
        // A VM without a clone uuid is not indexed by clone uuid.
        if (vmCO.getCloneUuid() == null) {
            if (logger.isTraceEnabled()) {
                logger.trace("CloneUUID is not present for VM: " + vmCO.getMoid() + " will not add to GUID cache.");
            }
        } else {
            // If another entry with a different non-null name is already indexed under this clone
            // uuid, that entry wins: the new VM is logged and left out of the index. An entry with
            // no name, or with the same name, is replaced by this VM.
            CPVirtualMachine existingVm = cloneGuidCache.get(vmCO.getCloneUuid());
            // check existing vm for the clone.
            if (existingVm != null && existingVm.getName() != null && !vmCO.getName().equals(existingVm.getName())) {
                logger.error("CloneUuid collision. CloneUuid=" + vmCO.getCloneUuid() + " already exists for vm=" + existingVm.getMoid()
                        + ". This will not be added for new vm=" + vmCO.getMoid());
            } else {
                cloneGuidCache.put(vmCO.getCloneUuid(), vmCO);
            }
        }
        if (vmCO.getInstanceUuid() != null) {
            // A later VM with the same instance uuid replaces the earlier one in this index.
            instanceUuidCache.put(vmCO.getInstanceUuid(), vmCO);
        } else {
            log.warn("null instanceUuid for vm " + vmCO.getMoid());
        }

        // The entry is marked populated only after every index has been updated.
        vmCO.markAsPopulated();

        return vmCO;
    }

    /*
     * Store an empty CPVirtualMachine into cloneGuidCache so that in case of two
     * concurrent clone create requests with the same cloneUuid, only the first
     * call will continue with the clone prep operations and the second call will
     * fail at the reserveVmUuid step.
     *
     */
    public boolean reserveVmUuid(String cloneUuid) {
        // putIfAbsent returns null only when no entry existed. The first caller for a clone uuid
        // therefore gets true, and later callers get false until the entry is removed; a clone
        // that is already indexed also gives false. The placeholder has a null moid, which is how
        // unreserveVmUuid tells it apart from a real VM.
        if (cloneGuidCache.putIfAbsent(cloneUuid, new CPVirtualMachine(this,  null)) == null) {
            return true;
        } else {
            return false;
        }
    }

    /*
     * If clone creation failed, clean up the guid cache.
     */
    public boolean unreserveVmUuid(String cloneUuid) {
        // Returns false when nothing is held under the uuid, and true after any cleanup.
        if (cloneGuidCache.containsKey(cloneUuid)) {
            CPVirtualMachine vmCO = cloneGuidCache.get(cloneUuid);
            // An entry with a moid is a real VM, so removeObject drops it from every index and
            // from extendedVmSet. A placeholder without a moid is only removed from the clone uuid
            // map.
            if (vmCO != null && vmCO.getMoid() != null) {
                removeObject(vmCO.getMoid());
                log.warn("Removing partially created vm: " + vmCO.getMoid() + " from cache upon clone creaton failure.");
            } else {
                cloneGuidCache.remove(cloneUuid);
                if (log.isDebugEnabled()) {
                    log.debug("Unreserve cache for cloneUUID: " + cloneUuid + " upon clone creation failure.");
                }
            }
            return true;
        }
        return false;
    }

    void associateIds(String vmMoid, String cloneUuid) {
        // Creates a fresh entry that overwrites any existing one under both keys. It carries only
        // the moid and the clone uuid until handleObject fills it, because putIfAbsent there finds
        // this instance.
        CPVirtualMachine vmCO= new CPVirtualMachine(this, vmMoid);
        vmCO.basic.setCloneUuid(cloneUuid);
        cloneGuidCache.put(cloneUuid, vmCO);
        moidCache.put(vmMoid, vmCO);
    }

    public CPVirtualMachine getVirtualMachineByMoid(String vmMoid) throws CPVcSubsystemException, CPVcException {
        // A cache hit is returned as is; a miss triggers a basic refresh, and the refresh result
        // is returned.
        CPVirtualMachine vmCO = moidCache.get(vmMoid);
        if (vmCO == null) {
            vmCO = refreshObject(vmMoid, false);
        }
        return vmCO;
    }

    public Set<CPVirtualMachine> getVMsWithExtPropByMoids(Set<String> moids)
            throws CPVcSubsystemException, CPVcException {
        // A null input gives null, not an empty set.
        if (moids == null) {
            return null;
        }

        Set<CPVirtualMachine> vms = new HashSet<>();
        List<String> vmsNeedRefresh = new ArrayList<>();

        // Cached VMs are returned even if they hold no extended properties. Only moids missing
        // from the cache are refreshed, and those refreshes request extended properties.
        for (String moid : moids) {
            CPVirtualMachine vm = moidCache.get(moid);
            if (vm == null) {
                vmsNeedRefresh.add(moid);
            } else {
                vms.add(vm);
            }
        }
        if (!vmsNeedRefresh.isEmpty()) {
            for (String moid : vmsNeedRefresh) {
                vms.add(refreshObject(moid, true));
            }
        }
        return vms;
    }

    public CPVirtualMachine getVirtualMachineByCloneUUID(String cloneUUID)
            throws CPVcSubsystemException, CPVcException {
        // Reads only the cache and never refreshes. Right after reserveVmUuid it can return the
        // placeholder with a null moid, and it returns null for an unknown uuid.
        CPVirtualMachine vmCO = cloneGuidCache.get(cloneUUID);
        return vmCO;
    }

    public CPVirtualMachine getVirtualMachineByInstanceUUID(
            String instanceUUID) throws CPVcSubsystemException, CPVcException {
        // On a miss, the CacheManager supplies the moid, which is then refreshed with basic
        // properties; that refresh also indexes the VM by instance uuid when it has one.
        CPVirtualMachine vmCO = instanceUuidCache.get(instanceUUID);
        if (vmCO == null) {
            String vmMoid = cm.getVirtualMachineByInstanceUUID(instanceUUID);
            vmCO = refreshObject(vmMoid, false);
        }
        return vmCO;
    }

    public Set<CPVirtualMachine> getAllVirtualMachines() {
        // Builds a new set, so callers can change it without touching the cache.
        Set<CPVirtualMachine> ret = new HashSet<>();
        Collection<CPVirtualMachine> vms = moidCache.values();
        for (CPVirtualMachine vm : vms) {
            ret.add(vm);
        }
        return ret;
    }

    /**
     * Get virtual machines based on the template/ParentId
     *
     * @param templateId
     * @return Set<CPVirtualMachine>
     * @throws CPVcSubsystemException
     * @throws CPVcException
     */
    public Set<CPVirtualMachine> getAllVirtualMachinesForTemplate(
            String templateId) throws CPVcSubsystemException, CPVcException {
        // Works on a copy of the moid cache, so removing non-matching entries through the iterator
        // leaves the cache itself unchanged.
        Map<String, CPVirtualMachine> moidMap = new HashMap<>();
        moidMap.putAll(moidCache);

        Iterator<Map.Entry<String, CPVirtualMachine>> moidMapIter = moidMap
                .entrySet().iterator();
        while (moidMapIter.hasNext()) {
            CPVirtualMachine vm = moidMapIter.next().getValue();

            String vmTemplateId = vm.getTemplateId();
            // VMs without a template id never match. A null templateId therefore gives an empty
            // set, because equals(null) is false.
            if (vmTemplateId == null || !vmTemplateId.equals(templateId))
                moidMapIter.remove();
        }
        return new HashSet<>(moidMap.values());
    }

    public List<CPVirtualMachine> getAllVirtualMachinesByFolder(
            String folderMoid) {
        // StringUtils.equals treats two nulls as equal, so a null folderMoid returns the cached
        // VMs whose parent is null.
        List<CPVirtualMachine> ret = new ArrayList<>();
        Collection<CPVirtualMachine> vms = moidCache.values();
        for (CPVirtualMachine vm : vms) {
            if (StringUtils.equals(vm.getParent(), folderMoid))
                ret.add(vm);
        }
        return ret;
    }

    public List<CPVirtualMachine> getAllVirtualMachinesForFolders(
            List<CPFolder> folders) {
        List<CPVirtualMachine> ret = new ArrayList<>();

        // Collecting the folder moids into a set gives each VM a single lookup. folders must not
        // be null.
        Set<String> folderMoids = new HashSet<>();
        for (CPFolder folder : folders)
            folderMoids.add(folder.getMoid());

        Collection<CPVirtualMachine> vms = moidCache.values();
        for (CPVirtualMachine vm : vms) {
            if (folderMoids.contains(vm.getParent()))
                ret.add(vm);
        }
        return ret;
    }

    public List<CPVirtualMachine> getMatchingInternalVirtualMachines(String folderMoid,
                                                                     InternalVmType type, String cloneprepUuid) {
        List<CPVirtualMachine> ret = new ArrayList<>();
        Collection<CPVirtualMachine> vms = moidCache.values();

        // A VM matches when its type flag is set, or when it sits directly in folderMoid and its
        // name starts with the type's prefix.
        String prefix = type.getPrefix();
        for (CPVirtualMachine vm : vms) {
            boolean isTypeMatched = false;
            switch (type) {
                case INTERNAL_TEMPLATE:
                    isTypeMatched = vm.isInternalTemplateVm();
                    break;

                case REPLICA:
                    isTypeMatched = vm.isReplicaVm();
                    break;

                case PARENT:
                    isTypeMatched = vm.isParentVm();
                    break;

                // RESYNC_SURROGATE has no flag, so those VMs match only by folder and name prefix.
                case RESYNC_SURROGATE:
                    break;

                default:
                    Assert.fail("unsupported InternalVmType " + type.name());
                    break;
            }
            if (isTypeMatched
                    || (StringUtils.equals(vm.getParent(), folderMoid) && vm.getName().startsWith(prefix))) {
                // A null cloneprepUuid skips the client filter; otherwise the VM's client uuid
                // must equal it.
                if (cloneprepUuid == null || StringUtils.equals(vm.getClientUuid(), cloneprepUuid)) {
                    ret.add(vm);
                }
            }
        }
        return ret;
    }

    /**
     * Get all Master VMs: VMs that are not clones or internal VMs and have a root snapshot
     *
     * @param vms for filtering
     * @return Set<CPVirtualMachine>
     * @throws CPVcSubsystemException
     * @throws CPVcException
     */
    public Set<CPVirtualMachine> getAllMasterVMs(Set<CPVirtualMachine> vms)
            throws CPVcSubsystemException, CPVcException {
        // filter out clones known by clone uuid from total vm list
        Set<CPVirtualMachine> desktopVms = cloneGuidCache.values().stream().collect(Collectors.toSet());
        // Removes entries from the caller's own set and returns that same set. Every VM indexed by
        // clone uuid is excluded first.
        vms.removeAll(desktopVms);
        Iterator<CPVirtualMachine> vmSetIter = vms.iterator();
        while (vmSetIter.hasNext()) {
            CPVirtualMachine vm = vmSetIter.next();
            // Also drops parent, replica and internal template VMs, VMs without a root snapshot,
            // and VMs whose parent folder is named VIEW_COMPOSER_REPLICA_FOLDER. The folder lookup
            // runs only when all earlier tests fail, because || stops at the first true one.
            if (vm.isParentVm() || vm.isReplicaVm() || vm.isInternalTemplateVm() ||
                vm.getRootSnapshotMoid() == null ||
                cm.getFStore().getFolder(vm.getParent()).getName().equals(VIEW_COMPOSER_REPLICA_FOLDER)) {
                vmSetIter.remove();
            }
        }
        return vms;
    }

    public Map<CPVirtualMachine, Set<CPVirtualMachine>> findAllUnusedInternalVms(
            String clientUuid, Set<String> rFolderMoids,
            Set<String> pFolderMoids, Set<String> itFolderMoids)
            throws CPVcSubsystemException, CPVcException {

        // The result maps each unused, unprimed replica to the parents that refer to it. It also
        // holds a null key with the orphaned parents when there are any. Only VMs whose client
        // uuid equals clientUuid are considered.
        Set<CPVirtualMachine> allParents = new HashSet<>();
        Map<String, CPVirtualMachine> allReplicaUuidMap = new HashMap<>();
        Map<String, CPVirtualMachine> unusedReplicaUuidMap = new HashMap<>();

        Set<String> usedReplicas = new HashSet<>();
        Set<String> usedReplicasWithICs = new HashSet<>();
        Map<CPVirtualMachine, Set<CPVirtualMachine>> unusedReplicaParentGroup = new HashMap<>();

        Collection<CPVirtualMachine> vms = moidCache.values();
        for (CPVirtualMachine vm : vms) {
            // Order matters: the replica test runs first, then the parent test, then the clone
            // test. A VM that passes the replica test is therefore never counted as a parent or a
            // clone.
            if (clientUuid.equals(vm.getClientUuid())) {
                if (isReplicaVm(vm, rFolderMoids)) {
                    allReplicaUuidMap.put(vm.getInstanceUuid(), vm);
                } else if (isParentVm(vm, pFolderMoids)) {
                    allParents.add(vm);
                }
                // Skip internal templates and vms with partial data.
                else if (!isITVm(vm, itFolderMoids) && vm.getReplicaUuid() != null && vm.getCloneUuid() != null) {
                    // Only VMs with both a replica uuid and a clone uuid count as use.
                    // usedReplicas holds replica instance uuids, which are matched against
                    // replica.getInstanceUuid below.
                    usedReplicas.add(vm.getReplicaUuid());
                    // Clones that are not linked clones also mark their replica in
                    // usedReplicasWithICs.
                    if (!vm.isLinkedClone())
                        usedReplicasWithICs.add(vm.getReplicaUuid());
                }
            }
        }
        for (CPVirtualMachine replica : allReplicaUuidMap.values()) {
            if (!usedReplicas.contains(replica.getInstanceUuid())) {
                // Primed replicas are never reported, even when no clone uses them.
                if (replica.isPrimed())
                    // This is prime internal replica, not unused
                    continue;
                else {
                    unusedReplicaUuidMap.put(replica.getInstanceUuid(),
                            replica);
                    // Each unused replica starts with an empty parent set, so it appears in the
                    // result even if no parent refers to it.
                    unusedReplicaParentGroup.put(replica, new HashSet<>());
                }
            }
        }
        // Holds the replicas used only by linked clones. Example: replica R used by a single
        // linked clone gives usedReplicas {R} and an empty usedReplicasWithICs, so this set is
        // {R}.
        Set<String> usedReplicasWithoutICs = new HashSet<>(usedReplicas);
        usedReplicasWithoutICs.removeAll(usedReplicasWithICs);

        HashSet<CPVirtualMachine> orphanedParents = new HashSet<>();
        for (CPVirtualMachine parent : allParents) {
            // A parent whose replica uuid is not a known replica instance uuid is orphaned. A
            // parent whose replica is unused joins that replica's group. A parent whose replica is
            // in use stays out here.
            if (allReplicaUuidMap.containsKey(parent.getReplicaUuid())) {
                CPVirtualMachine unusedReplica = unusedReplicaUuidMap.get(parent.getReplicaUuid());
                if (unusedReplica != null) {
                    Set<CPVirtualMachine> unusedParents = unusedReplicaParentGroup.get(unusedReplica);
                    unusedParents.add(parent);
                }
            }
            // without replica, this parent is dangling
            else {
                orphanedParents.add(parent);
            }
            // Parents of replicas used only by linked clones are also orphaned, even though the
            // replica itself is in use. Continuing the example, a parent with replica uuid R goes
            // into orphanedParents.
            if (usedReplicasWithoutICs.contains(parent.getReplicaUuid()))
                orphanedParents.add(parent);
        }

        if (!orphanedParents.isEmpty()) {
            // HashMap accepts a null key, which holds the orphaned parent group. The key is added
            // only when that group is not empty.
            unusedReplicaParentGroup.put(null, orphanedParents);
        }
        return unusedReplicaParentGroup;
    }

    public List<String> findAllUnusedInternalTemplates(String clientUuid,
                                                       Set<String> rFolderMoids, Set<String> itFolderMoids)
            throws CPVcSubsystemException, CPVcException {

        Set<CPVirtualMachine> allReplicas = new HashSet<>();
        Set<CPVirtualMachine> allInternalTs = new HashSet<>();
        List<String> unusedInternalTMoids = new ArrayList<>();
        Set<String> usedInternalTUuids = new HashSet<>();

        Collection<CPVirtualMachine> vms = moidCache.values();
        // The replica test takes precedence, so a VM that matches both the replica test and the
        // template test counts only as a replica.
        for (CPVirtualMachine vm : vms) {
            if (clientUuid.equals(vm.getClientUuid())) {
                if (isReplicaVm(vm, rFolderMoids)) {
                    allReplicas.add(vm);
                } else if (isITVm(vm, itFolderMoids)) {
                    allInternalTs.add(vm);
                }
            }
        }

        for (CPVirtualMachine replica : allReplicas) {
            // Gathers the itUuid of every replica of the client. A template is reported unused
            // when its instance uuid is absent from this set.
            usedInternalTUuids.add(replica.getItUuid());
        }

        for (CPVirtualMachine it : allInternalTs) {
            if (!usedInternalTUuids.contains(it.getInstanceUuid())) {
                // Returns template moids rather than the cached objects.
                unusedInternalTMoids.add(it.getMoid());
            }
        }
        return unusedInternalTMoids;
    }

    public boolean isReplicaUnused(String replicaVmMoid,
                                   Set<String> rFolderMoids, Set<String> pFolderMoids,
                                   Set<String> itFolderMoids) throws CPVcSubsystemException,
            CPVcException {
        CPVirtualMachine replicaVm = moidCache.get(replicaVmMoid);
        // Returns false for a moid not in the cache, for a primed replica, or for a VM that fails
        // the replica test. Only a known, unprimed replica can therefore be reported unused.
        if (replicaVm == null || replicaVm.isPrimed() || !isReplicaVm(replicaVm, rFolderMoids)) {
            return false;
        }

        Collection<CPVirtualMachine> vms = moidCache.values();
        for (CPVirtualMachine vm : vms) {
            // Skips VMs of other clients and all internal VMs. Every remaining VM is checked for a
            // reference to this replica.
            if (replicaVm.getClientUuid().equals(vm.getClientUuid())) {
                if (isReplicaVm(vm, rFolderMoids)
                        || isParentVm(vm, pFolderMoids)
                        || isITVm(vm, itFolderMoids)) {
                    continue;
                }
            } else
                continue;

            if (replicaVm.getInstanceUuid().equals(vm.getReplicaUuid())) {
                // A referencing VM counts as use only if it has a clone uuid; a VM that names the
                // replica but lacks a clone uuid does not.
                if (vm.getCloneUuid() != null) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean isParentUnused(String parentVmMoid, String replicaVmMoid,
                                  Set<String> rFolderMoids, Set<String> pFolderMoids,
                                  Set<String> itFolderMoids) throws CPVcSubsystemException,
            CPVcException {
        // A null replica moid is treated as unused without any lookup.
        if (replicaVmMoid == null) {
            return true;
        }
        CPVirtualMachine replicaVm = moidCache.get(replicaVmMoid);
        CPVirtualMachine parentVm = moidCache.get(parentVmMoid);

        // Both VMs must be cached and pass their type tests; otherwise the answer is false.
        if ((replicaVm == null) || !isReplicaVm(replicaVm, rFolderMoids)
                || (parentVm == null) || !isParentVm(parentVm, pFolderMoids)) {
            return false;
        }

        if (replicaVm.isPrimed()) {
            // Should delete linked clone VM(replica) based on their clone
            // status.
            return false;
        }

        Collection<CPVirtualMachine> vms = moidCache.values();
        for (CPVirtualMachine vm : vms) {
            if (replicaVm.getClientUuid().equals(vm.getClientUuid())) {
                if (isReplicaVm(vm, rFolderMoids)
                        || isParentVm(vm, pFolderMoids)
                        || isITVm(vm, itFolderMoids)) {
                    continue;
                }
            } else
                continue;

            // Unlike isReplicaUnused, any referencing VM counts as use here, even one without a
            // clone uuid.
            if (replicaVm.getInstanceUuid().equals(vm.getReplicaUuid())) {
                return false;
            }
        }
        return true;
    }

    public boolean isInternalTemplateUnused(String internalTemplateMoid,
                                           Set<String> rFolderMoids, Set<String> itFolderMoids)
            throws CPVcSubsystemException, CPVcException {
        CPVirtualMachine internalTemplateVm = moidCache.get(internalTemplateMoid);
        // Returns false when the moid is not cached or the VM fails the internal template test.
        if (internalTemplateVm == null || !isITVm(internalTemplateVm, itFolderMoids)) {
            return false;
        }

        Set<CPVirtualMachine> allReplicas = new HashSet<>();
        Collection<CPVirtualMachine> vms = moidCache.values();
        for (CPVirtualMachine vm : vms) {
            // Collects this client's replicas. The template is in use when any of them has an
            // itUuid equal to the template's instance uuid.
            if (internalTemplateVm.getClientUuid().equals(vm.getClientUuid())) {
                if (isReplicaVm(vm, rFolderMoids)) {
                    allReplicas.add(vm);
                }
            }
        }

        for (CPVirtualMachine replica : allReplicas) {
            // Linked Clone IT should not delete if has replica
            if (internalTemplateVm.getInstanceUuid().equals(replica.getItUuid()))
                return false;
        }
        return true;
    }

    public Set<String> findAllParentVmsForHost(String clientUuid,
                                               String hostMoid, Set<String> pFolderMoids) {
        Set<String> parentVms = new HashSet<>();
        // A null host gives an empty set. A null clientUuid matches VMs of every client.
        if (hostMoid == null) {
            return parentVms;
        }
        // Iterates over a list copy of the cached values.
        List<CPVirtualMachine> vms = new ArrayList<>(moidCache.values());

        for (CPVirtualMachine vm : vms) {
            if (clientUuid != null && !clientUuid.equals(vm.getClientUuid()))
                continue;

            if (isParentVm(vm, pFolderMoids)
                    && hostMoid.equalsIgnoreCase(vm.getOriginationHost())) {
                parentVms.add(vm.getMoid());
            }
        }
        return parentVms;
    }

    public Set<String> findAllParentVmsForHosts(String clientUuid,
                                                Set<String> hostMoids, Set<String> pFolderMoids) {
        Set<String> parentVms = new HashSet<>();
        // A null host set gives an empty set. A null clientUuid matches every client, as in the
        // single-host form.
        if (hostMoids == null) {
            return parentVms;
        }
        List<CPVirtualMachine> vms = new ArrayList<>(moidCache.values());

        for (CPVirtualMachine vm : vms) {
            if (clientUuid != null && !clientUuid.equals(vm.getClientUuid()))
                continue;

            if (isParentVm(vm, pFolderMoids)
                    && hostMoids.contains(vm.getOriginationHost())) {
                parentVms.add(vm.getMoid());
            }
        }
        return parentVms;
    }

    public Set<String> findMatchingReplicasForIT(String clientUuid,
                                                 Set<String> rFolderMoids, String itMoid)
            throws CPVcSubsystemException, CPVcException {
        Set<CPVirtualMachine> allReplicas = new HashSet<>();
        Set<String> matchingReplicas = new HashSet<>();

        // May refresh the template when it is not cached. If the lookup still yields null, an
        // empty set is returned.
        CPVirtualMachine itVm = getVirtualMachineByMoid(itMoid);
        if (itVm == null) {
            return matchingReplicas;
        }
        Collection<CPVirtualMachine> vms = moidCache.values();
        for (CPVirtualMachine vm : vms) {
            if (clientUuid.equals(vm.getClientUuid())
                    && isReplicaVm(vm, rFolderMoids)) {
                allReplicas.add(vm);
            }
        }

        for (CPVirtualMachine replica : allReplicas) {
            // A replica matches when its master metadata string equals the template's.
            if (itVm.getMasterMetaData().equals(replica.getMasterMetaData())) {
                matchingReplicas.add(replica.getMoid());
            }
        }

        return matchingReplicas;
    }

    @Override
    public CPVirtualMachine refreshObject(String vmMoid, boolean extended) throws CPVcSubsystemException, CPVcException {
        // Once a cached VM has ext, every refresh of its moid requests extended properties too.
        // Each moid refreshed that way is recorded in extendedVmSet.
        CPVirtualMachine vmCO = moidCache.get(vmMoid);
        if (vmCO != null && vmCO.ext != null) {
            extended = true;
        }
        if (extended) {
            extendedVmSet.add(vmMoid);
        }
        // Converts the moid to a managed object reference, delegates to the base class overload
        // and casts the result to CPVirtualMachine.
        return (CPVirtualMachine) refreshObject(MoType.VIRTUAL_MACHINE.getMoRef(vmMoid), extended);
    }

    void removeObject(String vmMoid) {
        // Removing from the moid cache first returns the entry whose uuids are then used to clean
        // the other indexes.
        CPVirtualMachine vmCO = moidCache.remove(vmMoid);
        if (vmCO != null) {
            if (vmCO.getCloneUuid() != null) {
                CPVirtualMachine vmFromGuidCache = cloneGuidCache.get(vmCO.getCloneUuid());
                // The clone uuid entry is removed only if it belongs to this moid, compared
                // ignoring case, so a different VM indexed under the same uuid stays.
                if (vmFromGuidCache != null && vmFromGuidCache.getMoid().equalsIgnoreCase(vmCO.getMoid())) {
                    cloneGuidCache.remove(vmCO.getCloneUuid());
                }
            }
            if (vmCO.getInstanceUuid() != null) {
                // The instance uuid entry is removed without checking which VM it points to.
                instanceUuidCache.remove(vmCO.getInstanceUuid());
            }
        }
        // Runs even when the moid was not cached.
        extendedVmSet.remove(vmMoid);
    }

    void updateUuidsAndName(String vmMoid, String uuid, String name, String biosUuid) throws CPInternalErrorException {
        // Throws when the moid is not cached. Otherwise it sets clone uuid, name and bios uuid and
        // indexes the entry under the new clone uuid. Unlike updateVmUuid, any entry under the
        // previous clone uuid is left in place.
        CPVirtualMachine vmCO = moidCache.get(vmMoid);
        if (vmCO == null) {
            throw new CPInternalErrorException("Failed to update cached VM : " + vmMoid + " for uuid and name since it is not in cache.");
        }
        if (vmCO != null) {
            vmCO.basic.setCloneUuid(uuid);
            vmCO.core.setName(name);
            vmCO.basic.setBiosUuid(biosUuid);
            cloneGuidCache.put(uuid, vmCO);
        }
    }

    void updateRootSnapshot(String vmMoid, String rootSnapshotMoid) throws CPInternalErrorException {
        // Edits only the cached value. A later handleObject for this moid overwrites it with
        // whatever value the server returns.
        CPVirtualMachine vmCO = moidCache.get(vmMoid);
        if (vmCO == null) {
            throw new CPInternalErrorException("Failed to update cached VM : " + vmMoid + " for root snapshot since it is not in cache.");
        }
        if (vmCO != null) {
            vmCO.basic.setRootSnapshotMoid(rootSnapshotMoid);
        }
    }

    void updateVmNetworksInCache(String vmMoid, String[] networkMoids) throws CPInternalErrorException {
        // Replaces the cached network moid array with the caller's array.
        CPVirtualMachine vmCO = moidCache.get(vmMoid);
        if (vmCO == null) {
            throw new CPInternalErrorException("Failed to update cached VM : " + vmMoid + " for network moids since it is not in cache.");
        }
        if (vmCO != null) {
            vmCO.basic.setNetworks(networkMoids);
        }
    }

    void updateVmUuid(String vmMoid, String uuid) throws CPInternalErrorException {
        // Moves the entry from its old clone uuid key to the new one, so lookups by the old uuid
        // no longer find it.
        CPVirtualMachine vmCO = moidCache.get(vmMoid);
        if (vmCO == null) {
            throw new CPInternalErrorException("Failed to update cached VM : " + vmMoid + " for uuid since it is not in cache.");
        }
        if (vmCO != null) {
            if (cloneGuidCache.containsKey(vmCO.getCloneUuid())) {
                cloneGuidCache.remove(vmCO.getCloneUuid());
            }
            vmCO.basic.setCloneUuid(uuid);
            cloneGuidCache.put(uuid, vmCO);
        }
    }

    void updateDebugState(String vmMoid, String debugState) throws CPInternalErrorException {
        // Throws for an uncached moid; otherwise only the cached debug state changes.
        CPVirtualMachine vmCO = moidCache.get(vmMoid);
        if (vmCO == null) {
            throw new CPInternalErrorException("Failed to update cached VM : " + vmMoid + " for debug state since it is not in cache.");
        }
        vmCO.basic.setDebugState(debugState);
    }

    public void updateDisabledMethods(String vmMoid, String[] disabledMethods) {
        // Public, unlike the other update methods, and likewise throws CPInternalErrorException
        // when the moid is not cached.
        CPVirtualMachine vmCO = moidCache.get(vmMoid);
        if (vmCO == null) {
            throw new CPInternalErrorException("Failed to update cached VM : " + vmMoid + " for disabled methods since it is not in cache.");
        }
        if (vmCO != null) {
            vmCO.basic.setDisabledMethod(disabledMethods);
        }
    }

    void updatePrimeId(String vmMoid, String primedId) throws CPVcSubsystemException, CPVcException {
        // Sets the primed id through the VM's own setter rather than on basic; isPrimed checks
        // elsewhere read from the cached object.
        CPVirtualMachine vmCO = moidCache.get(vmMoid);
        if (vmCO == null) {
            throw new CPInternalErrorException("Failed to update cached VM : " + vmMoid + " for prime id since it is not in cache.");
        }
        if (vmCO != null) {
            vmCO.setPrimedId(primedId);
        }
    }

    void updateItUuid(String vmMoid, String itUuid) throws CPVcSubsystemException, CPVcException {
        // Sets itUuid through the VM's setter, which the template usage checks compare against
        // template instance uuids.
        CPVirtualMachine vmCO = moidCache.get(vmMoid);
        if (vmCO == null) {
            throw new CPInternalErrorException("Failed to update cached VM : " + vmMoid + " for itUuid since it is not in cache.");
        }
        if (vmCO != null) {
            vmCO.setItUuid(itUuid);
        }
    }

    void updateVmFolder(String vmMoid, String folderMoid) {
        // Makes the parent a folder with this moid, so folder-based queries and the is*Vm helpers
        // see the VM in its new location.
        CPVirtualMachine vmCO = moidCache.get(vmMoid);
        if (vmCO == null) {
            throw new CPInternalErrorException("Failed to update cached VM : " + vmMoid + " for folder since it is not in cache.");
        }
        if (vmCO != null) {
            vmCO.core.setParentAttr(new CachedObject.ParentAttr(folderMoid, MoType.FOLDER.toString()));
        }
    }


    protected VirtualMachineConfigOption getVmConfigOption(String envBrowserMoid) throws CPVcSubsystemException, CPVcException {
        // Config options are cached per environment browser moid and fetched through the
        // CacheManager on a miss; this class never removes them.
        VirtualMachineConfigOption configOption = vmConfigOptionCache.get(envBrowserMoid);
        if (configOption == null) {
            configOption = populateConfigOption(envBrowserMoid);
        }
        return configOption;
    }


    // -------------------- private -------------------------------------------

    private boolean isITVm(CPVirtualMachine vm, Set<String> folderMoid) {
        // True when the VM carries the internal template flag or sits directly in one of the given
        // folders; the folder set must not be null.
        return vm.isInternalTemplateVm() || folderMoid.contains(vm.getParent());
    }

    private boolean isReplicaVm(CPVirtualMachine vm, Set<String> folderMoid) {
        // True when the VM carries the replica flag or sits directly in one of the given replica
        // folders.
        return vm.isReplicaVm() || folderMoid.contains(vm.getParent());
    }

    private boolean isParentVm(CPVirtualMachine vm, Set<String> folderMoid) {
        // True when the VM carries the parent flag or sits directly in one of the given parent
        // folders.
        return vm.isParentVm() || folderMoid.contains(vm.getParent());
    }

    private VirtualMachineConfigOption populateConfigOption(String envBrowserMoid) throws CPVcSubsystemException, CPVcException {
        // Stores the fetched option under the moid; a later fetch for the same moid replaces it.
        VirtualMachineConfigOption configOption = cm.getVirtualMachineConfigOption(envBrowserMoid);
        vmConfigOptionCache.put(envBrowserMoid, configOption);
        return configOption;
    }

    Set<String> getExtendedVmSet() {
        // Returns a copy, so callers can iterate it while the live set keeps changing.
        return new HashSet<>(extendedVmSet);
    }

    void setExtendedVmSet(Set<String> extendedVmSet) {
        // Keeps the caller's set itself, not a copy, so later changes made by either side are
        // shared.
        this.extendedVmSet = extendedVmSet;
    }

    void removeExtendedVm(List<String> vmMoids) {
        // Removes each listed moid; moids not in the set are ignored.
        extendedVmSet.removeAll(vmMoids);
    }

    boolean isInCache(String vmMoid) {
        // Reports whether the moid has a cached entry, without any refresh.
        if (moidCache.get(vmMoid) != null) {
            return true;
        } else {
            return false;
        }
    }

}
