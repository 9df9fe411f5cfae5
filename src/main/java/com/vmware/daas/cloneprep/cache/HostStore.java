/*
 * Caches vSphere host objects by managed object id and by name, and turns fetched host properties
 * into CPHost attributes. Each HOST_PROPS constant maps a property path to an attribute name, its
 * type and a transform, and getBasicPropsList requests fewer paths when the connected server
 * version is not compatible with 6.5.0. handleObject fills the basic attributes, then derives vGPU
 * state through handleVGpu, then indexes the host by name and logs why it cannot be provisioned.
 * The custom field key read in the constructor is static and is used by the VALUE transform to
 * read the admin maintenance value. The getters serve from the cache, refreshing from the server
 * on a miss.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.util.SafeConcurrentHashMap;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.vimclient.Version;
import com.vmware.vim25hic.ArrayOfCustomFieldValue;
import com.vmware.vim25hic.ArrayOfHostGraphicsInfo;
import com.vmware.vim25hic.ArrayOfManagedObjectReference;
import com.vmware.vim25hic.CustomFieldStringValue;
import com.vmware.vim25hic.CustomFieldValue;
import com.vmware.vim25hic.DynamicProperty;
import com.vmware.vim25hic.HostGraphicsConfig;
import com.vmware.vim25hic.HostGraphicsInfo;
import com.vmware.vim25hic.HostSystemConnectionState;
import com.vmware.vim25hic.HostSystemPowerState;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.ObjectContent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HostStore extends ObjectStore {

	public HostStore(CacheManager cm) {
		super(cm);
		// Stored in a static field, so the key from the most recently constructed store is the one
		// every VALUE transform uses; when it is null every host reads 0.
		HostStore.customFieldKey = cm.getCustomFieldKey(MoType.HOST);
	}

	private final Map<String, CPHost> moidCache = new SafeConcurrentHashMap<>();
	/**
	 * Filled only in handleObject, keyed by the host name current at that time.
	 */
	private final Map<String, CPHost> nameCache = new SafeConcurrentHashMap<>();

	private static final Map<String, HOST_PROPS> BASIC_PROPS_MAP = new SafeConcurrentHashMap<>();
	/**
	 * Built from HOST_PROPS constants whose minVersion is null or whose minVersion reports itself
	 * incompatible with 6.5.0; used as the request list for older servers.
	 */
	private static final Map<String, HOST_PROPS> BASIC_PROPS_MAP_60 = new SafeConcurrentHashMap<>();

	public static final String CUSTOM_FIELD_NAME_FOR_MAINTENANCE = "InstantClone.Maintenance";
	/**
	 * Possible values of the custom maintenance field, as parsed by the VALUE transform into
	 * adminRequestedMaintenanceValue.
	 */
	public static int ADMIN_REQUESTED_MAINTENANCE = 1;
	public static int READY_FOR_ADMIN_REQUESTED_MAINTENANCE = 2;

	private static Integer customFieldKey;

	static {
		for (HOST_PROPS prop: HOST_PROPS.values()) {
			// Every constant goes into the full map; only those that pass this test also go into
			// the older-server map.
			if (prop.minVersion == null || !prop.minVersion.isCompatibleWith_6_5_0()) {
				BASIC_PROPS_MAP_60.put(prop.val, prop);
			}
			BASIC_PROPS_MAP.put(prop.val, prop);
		}
	}

	private enum HOST_PROPS {
		PROD_VERSION("config.product.version", String.class, "productVersion"),
		PROD_BUILD_NUMBER("config.product.build", Integer.class, "productBuildNumber", Util.INTEGER_TRANSFORM),
		PROD_INSTANCE_UUID("config.product.instanceUuid", String.class, "productInstanceUuid"),
		PROD_API_VERSION("config.product.apiVersion", String.class, "productApiVersion"),
		NUM_OF_CORES("hardware.cpuInfo.numCpuCores", Short.class, "numOfCores"),
		TOTAL_CPU_HZ("hardware.cpuInfo.hz", Long.class, "totalCpuInMHzPerCore"),
		TOTAL_MEM_MB("hardware.memorySize", Long.class, "totalMemInMB"),
		OVERALL_CPU_USAGE("summary.quickStats.overallCpuUsage", Integer.class, "overallCpuUsageInMHz"),
		OVERALL_MEM_USAGE("summary.quickStats.overallMemoryUsage", Integer.class, "overallMemUsageInMB"),
		NUM_OF_VMS("vm", Integer.class, "numOfVms",
				new Util.Transformable<Object, Integer>() {
			@Override
			public Integer transform(Object param) {
				// Counts the VM references in the array; a null inner list counts as 0 VMs.
				ArrayOfManagedObjectReference vmArray = (ArrayOfManagedObjectReference) param;
				List<ManagedObjectReference> vmMors = vmArray.getManagedObjectReference();
				if(vmMors != null) {
					return vmMors.size();
				} else {
					return 0;
				}
			}
		}),

		//This is used to group Datastores in set.
		DATASTORE("datastore", Set.class, "datastores", Util.MOR_SET_TRANSFORM),
		DIGEST_ALGO_TYPE("config.option[\"Digest.AlgoType\"].value", Long.class, "digestAlgoType"),
		CONNECTION_STATE("runtime.connectionState", HostSystemConnectionState.class, "connectionState"),
		POWER_STATE("runtime.powerState", HostSystemPowerState.class, "powerState"),
		IN_MAINTENANCE_MODE("runtime.inMaintenanceMode", Boolean.class, "inMaintenanceMode"),
		VALUE("value", Integer.class, "adminRequestedMaintenanceValue",
				new Util.Transformable<Object, Integer>() {
					@Override
					public Integer transform(Object param) {
						ArrayOfCustomFieldValue fieldValueArray = (ArrayOfCustomFieldValue) param;

						// Looks for the entry whose key equals customFieldKey and parses its
						// string value; for example, a value of "2" gives 2, while a non-numeric
						// value, a missing entry, a null array or a null key give 0.
						if (customFieldKey != null && fieldValueArray != null && fieldValueArray.getCustomFieldValue() != null) {
							for (CustomFieldValue fieldValue : fieldValueArray.getCustomFieldValue()) {
								CustomFieldStringValue fieldStringValue = (CustomFieldStringValue) fieldValue;
								if (fieldStringValue.getKey() == customFieldKey) {
									try {
										return Integer.valueOf(fieldStringValue.getValue());
									} catch (NumberFormatException e) {
										return 0;
									}
								}
							}
						}

						return 0;
					}
				}),

		GRAPHIC_INFOS("config.graphicsInfo", CPHost.VgpuInfo[].class, "graphicsInfo",
				new Util.Transformable<Object, CPHost.VgpuInfo[]>() {
					@Override
					public CPHost.VgpuInfo[] transform(Object param) {
						ArrayOfHostGraphicsInfo gInfoArray = (ArrayOfHostGraphicsInfo) param;
						List<CPHost.VgpuInfo> gpuInfos = new ArrayList<CPHost.VgpuInfo>();
						// Null entries are skipped, so two entries with one null give an array of
						// length 1, and a null array gives an empty array rather than null.
						if( gInfoArray != null && gInfoArray.getHostGraphicsInfo() != null) {
							for(HostGraphicsInfo gInfo : gInfoArray.getHostGraphicsInfo()) {
								if(gInfo == null) {
									continue;
								}
								CPHost.VgpuInfo info = new CPHost.VgpuInfo();
								info.graphicType = gInfo.getGraphicsType();
								info.memorySizeInKB = gInfo.getMemorySizeInKB();
								if(gInfo.getVm() != null) {
									for(ManagedObjectReference mor : gInfo.getVm()) {
										info.runningVms.add(mor.getValue());
									}
								}
								gpuInfos.add(info);
							}
						}
						return gpuInfos.toArray(new CPHost.VgpuInfo[gpuInfos.size()]);
					}
				}),

		// This property is used to get all the vGPU profiles a host supports.
		SUPPORTED_GPU_PROFILES("config.sharedPassthruGpuTypes", String[].class, "vgpuProfiles",
				Util.STRING_ARRAY_TRANSFORM),

		SHARED_GPU_ASSIGNMENT_POLICY("config.graphicsConfig", CPHost.GPU_ASSIGNMENT_POLICY.class, "gpuAssignmentPolicy", Version.VERSION_6_5_0,
				new Util.Transformable<Object, CPHost.GPU_ASSIGNMENT_POLICY>() {
					@Override
					public CPHost.GPU_ASSIGNMENT_POLICY transform(Object param) {
						// The policy string is upper-cased before valueOf, so a lower-case server
						// value maps onto the enum name; a name with no matching constant throws
						// IllegalArgumentException, and a null config yields null.
						if (param != null) {
							HostGraphicsConfig graphicsConfig = (HostGraphicsConfig) param;
							return CPHost.GPU_ASSIGNMENT_POLICY.valueOf(
									graphicsConfig.getSharedPassthruAssignmentPolicy().toUpperCase());
						}
						return null;
				}
			});


		private String val;
		private Class<?> clazz;
		private String propName;
		private Version minVersion;
		private Util.Transformable<Object, ?> trans;

		private HOST_PROPS (String val, Class<?> clazz, String propName) {
			// Properties given without a transform use NO_TRANSFORM and have no minimum version.
			this(val, clazz, propName, (Version) null, Util.NO_TRANSFORM);
		}
		private HOST_PROPS(String val, Class<?> clazz, String propName, Util.Transformable<Object, ?> tr) {
			this(val, clazz, propName, (Version) null, tr);
		}
		private HOST_PROPS(String val, Class<?> clazz, String propName, Version minVersion,
				Util.Transformable<Object, ?> tr) {
			this.val = val;
			this.clazz = clazz;
			this.propName = propName;
			this.minVersion = minVersion;
			this.trans = tr;
		}
	}

	@Override
	protected String getType() {
		return MoType.HOST.toString();
	}
	@Override
	protected Collection<String> getBasicPropsList() {
		// The property set requested depends on the server version reported by the cache manager
		// at call time.
		if (!cm.getVcVersion().isCompatibleWith_6_5_0()) {
			return BASIC_PROPS_MAP_60.keySet();
		} else {
			return BASIC_PROPS_MAP.keySet();
		}
	}
	private void handleVGpu(CPHost hCO) {
		// Runs after the basic attributes are set, because it needs the host graphics type and the
		// freshly transformed VgpuInfo list.
		if(hCO.getVgpuInfos() == null) {
			return;
		}

		for (CPHost.VgpuInfo gpuInfo : hCO.getVgpuInfos()) {
			// A device counts as supported only when its graphics type equals the host graphics
			// type string; unsupported devices keep whatever activeProfileId they had.
			gpuInfo.isGPUSupported = hCO.getGraphicsTypeString().equals(gpuInfo.getGraphicType());
			if (gpuInfo.isGPUSupported) {
				if (gpuInfo.runningVms.size() > 0) {
					// the active profile is taken from the first running vm
					String vmMoid = (String) gpuInfo.runningVms.iterator().next();
					try {
						gpuInfo.activeProfileId = cm.getVirtualMachineVgpuProfile(vmMoid);
					} catch (Exception e) {
						// On failure the error is logged and activeProfileId is left unchanged, so
						// one bad VM lookup does not stop the host update.
						log.error("Failed to populate active profile id for vGPU device.", e);
					}
				} else {
					// no running vm, so no active profile
					gpuInfo.activeProfileId = null;
				}
			}
		}
	}
	@Override
	protected CPHost handleObject(ObjectContent obj) {
		ManagedObjectReference mor = obj.getObj();
		CPHost hCO = null;

		// putIfAbsent then get keeps a single CPHost per moid, updated in place on each refresh.
		moidCache.putIfAbsent(mor.getValue(), new CPHost(this, mor.getValue()));
		hCO = moidCache.get(mor.getValue());
		if( hCO == null) {
			log.error("CPHost object ID is null");
			return null;
		}

		for(DynamicProperty dProp: obj.getPropSet()) {
			// Checks the full map even on older servers; only requested paths come back, so the
			// smaller request list is enough.
			if(BASIC_PROPS_MAP.containsKey(dProp.getName())) {
				HOST_PROPS prop = BASIC_PROPS_MAP.get(dProp.getName());
				setAttribute(hCO.basic, prop.propName, prop.clazz, prop.trans.transform(dProp.getVal()));
			} else {
				handleParentProperty(hCO, dProp);
			}
		}
		handleVGpu(hCO);
		// Indexed by name only after all properties are applied, so the current name is used.
		nameCache.put(hCO.getName(), hCO);
		// Only logs the host state; the host is still cached and returned.
		if (!hCO.isAvailableForProvisioning()) {
			log.warn("Host: " + hCO.getMoid() + " not available for provisioning. " +
					"ConnectionState=" + hCO.getConnectionState().value() +
					", PowerState=" + hCO.getPowerState().value() +
					", MaintenanceMode=" + hCO.isInMaintenanceMode() +
					", AdminRequestedMaintenance=" + hCO.getAdminRequestedMaintenanceValue() +
					", MarkedAsFailed=" + hCO.isMarkAsFailed() + ", " +
					hCO.getHostVersion());
		}

		return hCO;
	}

	@Override
	public CPHost refreshObject(String moid, boolean extended)
			throws CPVcSubsystemException, CPVcException {
		// Converts the moid to a host MoRef and casts the generic refresh result to CPHost.
		return (CPHost)refreshObject(MoType.HOST.getMoRef(moid), extended);
	}

	public CPHost getHost(String hostMoid) throws CPVcSubsystemException, CPVcException {
		// Cache first; a miss triggers a non-extended refresh from the server.
		CPHost hostCO = moidCache.get(hostMoid);
		if (hostCO == null) {
			hostCO = refreshObject(hostMoid, false);
		}
		return hostCO;
	}

	/**
	 * Cache-only lookup for package code; returns null on a miss and never contacts the server.
	 */
	CPHost getHostNoRefresh(String hostMoid) {
		return moidCache.get(hostMoid);
	}

	public List<CPHost> getAllHostsByMoids(Set<String> moids) throws CPVcSubsystemException, CPVcException {
		// A null set gives null rather than an empty list; each moid goes through getHost and may
		// refresh from the server.
		if(moids == null) {
			return null;
		}
		List<CPHost> ret = new ArrayList<>();
		for(String moid : moids) {
			ret.add(getHost(moid));
		}
		return ret;
	}

	public List<CPHost> getAllHosts() throws CPVcSubsystemException, CPVcException {
		List<CPHost> ret = new ArrayList<CPHost>();
		// A snapshot copy of the cached hosts; hosts never loaded are not included.
		ret.addAll(moidCache.values());
		return ret;
	}
	public Set<String> getAllHostsMoids() throws CPVcSubsystemException, CPVcException {
		// A copy of the cached keys, so changes to the returned set do not reach the cache.
		Set<String> moids = new HashSet<>();
		moids.addAll(moidCache.keySet());
		return moids;
	}

	public List<CPHost> getAllNonMaintenanceHosts(Set<String> moids) throws CPVcSubsystemException, CPVcException {
		// A null set gives null; each host is fetched through getHost, refreshing on a miss.
		if(moids == null) {
			return null;
		}
		List<CPHost> ret = new ArrayList<>();
		for (String moid : moids) {
			CPHost hostCO = getHost(moid);
			// Excludes hosts that are in maintenance mode, have maintenance requested, are
			// entering maintenance or standby, or are in standby.
			if (!hostCO.isInMaintenanceMode() && !hostCO.isMaintenanceRequested() &&
					!hostCO.isEnteringMaintenanceOrStandbyMode() && !hostCO.isStandBy()) {
				ret.add(getHost(moid));
			}
		}
		return ret;
	}
}
