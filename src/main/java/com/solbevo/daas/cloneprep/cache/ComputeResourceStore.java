/*
 * Caches CPComputeResource objects by moid and fills them from property-collector results.
 * CR_PROPS ties each requested vCenter property to a field of the object's basic properties, its
 * class and a converter. getBasicPropsList exposes those property names, and handleObject applies
 * the matching converter to each returned property. Lookups read the moid map first and fall back
 * to refreshObject; the NoRefresh and cluster queries read only what is already cached.
 */
package com.solbevo.daas.cloneprep.cache;

import com.solbevo.daas.cloneprep.common.CPVcException;
import com.solbevo.daas.cloneprep.common.CPVcSubsystemException;
import com.solbevo.daas.cloneprep.common.util.SafeConcurrentHashMap;
import com.solbevo.daas.cloneprep.common.util.Util;
import com.solbevo.daas.cloneprep.vcsubsystem.MoType;
import com.solbevo.vim25hic.ArrayOfCustomFieldValue;
import com.solbevo.vim25hic.ClusterConfigInfoEx;
import com.solbevo.vim25hic.ComputeResourceSummary;
import com.solbevo.vim25hic.CustomFieldStringValue;
import com.solbevo.vim25hic.CustomFieldValue;
import com.solbevo.vim25hic.DynamicProperty;
import com.solbevo.vim25hic.ManagedObjectReference;
import com.solbevo.vim25hic.ObjectContent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This represents Compute Resource Store.
 */
public class ComputeResourceStore extends ObjectStore {

	ComputeResourceStore(CacheManager cm) {
		super(cm);
		// customFieldKey is static, so the VALUE converter in every store uses the key fetched by
		// the most recently built store.
		ComputeResourceStore.customFieldKey = cm.getCustomFieldKey(MoType.COMPUTE_RESOURCE);
	}

	private final Map<String, CPComputeResource> moidCache = new SafeConcurrentHashMap<>();

	private enum CR_PROPS {
		
		HOST("host", Set.class, "hosts",Util.MOR_SET_TRANSFORM), 
		SUMMARY("summary", ComputeResourceSummary.class, "summary",Util.NO_TRANSFORM), 
		CONFIGURATIONEX("configurationEx", ClusterConfigInfoEx.class, "configurationEx",Util.NO_TRANSFORM),
		DATASTORE("datastore", Set.class, "datastores",Util.MOR_SET_TRANSFORM),
		NETWORK("network", Set.class, "networks", Util.MOR_SET_TRANSFORM),
		/**
		 * Reads the custom field whose key matches customFieldKey. A value of "1" gives true,
		 * while "0" or "2" give false. A non-numeric value, an unset key or a missing field array
		 * also give false.
		 */
		VALUE("value",Boolean.class, "skipMaintenance",new Util.Transformable<Object, Boolean>() {
					@Override
					public Boolean transform(Object param) {
						ArrayOfCustomFieldValue fieldValueArray = (ArrayOfCustomFieldValue) param;
						if (customFieldKey != null && fieldValueArray != null && fieldValueArray.getCustomFieldValue() != null) {
							for (CustomFieldValue fieldValue : fieldValueArray.getCustomFieldValue()) {
								CustomFieldStringValue fieldStringValue = (CustomFieldStringValue) fieldValue;

								if (fieldStringValue.getKey() == customFieldKey) {
									try {
										return (1 == Integer.valueOf(fieldStringValue.getValue()));
									} catch (NumberFormatException e) {
										// not an Integer value, return default false.
										return false;
									}
								}
							}
						}
						return false;
					}
				});
		
		private String val;
		private Class<?> clazz;
		private String propName;
		private Util.Transformable<Object, ?> trans;

		CR_PROPS(String val, Class<?> clazz, String propName, Util.Transformable<Object, ?> tr) {
			this.val = val;
			this.clazz = clazz;
			this.propName = propName;
			this.trans = tr;
		}
	}

	/**
	 * Keyed by vCenter property name; for example, "value" maps to the skipMaintenance field. The
	 * key set is the property list requested from vCenter.
	 */
	private static final Map<String, CR_PROPS> BASIC_PROPS_MAP = new SafeConcurrentHashMap<>();

	static {
		for (CR_PROPS prop : CR_PROPS.values()) {
			BASIC_PROPS_MAP.put(prop.val, prop);
		}
	}

	@Override
	protected String getType() {
		return MoType.COMPUTE_RESOURCE.toString();
	}

	@Override
	protected Collection<String> getBasicPropsList() {
		return BASIC_PROPS_MAP.keySet();
	}

	/** Custom field name for skip maintenance. */
	public static final String CUSTOM_FIELD_NAME_FOR_SKIP_MAINTENANCE = "InstantClone.SkipMaintenance";

	/** Custom field key for compute resources. */
	private static Integer customFieldKey;

	/**
	 * Returns the CPComputeResource object for the input computeresource type of object.
	 * 
	 * @param obj
	 *            Object content to be mapped to CPComputeResource
	 */
	@Override
	protected CPComputeResource handleObject(ObjectContent obj) {
		ManagedObjectReference mor = obj.getObj();
		CPComputeResource crCO = null;
		// putIfAbsent followed by get keeps a single instance per moid, so a later update for the
		// same moid changes the existing object in place.
		moidCache.putIfAbsent(mor.getValue(), new CPComputeResource(this, mor.getValue()));
		crCO = moidCache.get(mor.getValue());
		if (crCO == null) {
			log.error("CPComputeResource object ID is null");
			return null;
		}
		for (DynamicProperty dProp : obj.getPropSet()) {
			if (BASIC_PROPS_MAP.containsKey(dProp.getName())) {
				CR_PROPS prop = BASIC_PROPS_MAP.get(dProp.getName());
				// Each known property is converted and handed to setAttribute with its target
				// field name and expected class.
				setAttribute(crCO.basic, prop.propName, prop.clazz, prop.trans.transform(dProp.getVal()));
			} else {
				// Properties not listed in CR_PROPS fall through to here, so a new basic property
				// must be added to the table to be stored on basic.
				handleParentProperty(crCO, dProp);
			}
		}
		// The cluster flag is only ever set to true here; an update typed as plain ComputeResource
		// leaves it unchanged.
		if (MoType.CLUSTER_COMPUTE_RESOURCE.toString().equals(mor.getType())) {
			crCO.setCluster(true);
		}
		return crCO;
	}

	@Override
	public CPComputeResource refreshObject(String moid, boolean extended) throws CPVcSubsystemException, CPVcException {
		// Always builds the reference with the ComputeResource type, whatever type the cached
		// object has.
		return (CPComputeResource) refreshObject(MoType.COMPUTE_RESOURCE.getMoRef(moid), extended);
	}

	/**
	 * Returns the CPComputeResource object for the input computeresource MoID.
	 * 
	 * @param crMoid
	 *            Compute Resource MoID
	 * 
	 */
	public CPComputeResource getComputeResource(String crMoid) throws CPVcSubsystemException, CPVcException {
		CPComputeResource crCO = moidCache.get(crMoid);
		if (crCO == null) {
			// A cache miss triggers a non-extended refresh; a hit returns the cached object
			// without refreshing it.
			crCO = refreshObject(crMoid, false);
		}

		return crCO;
	}

	/**
	 * Returns all cached CPComputeResource objects that are clusters.
	 * 
	 */
	public Set<CPComputeResource> getAllClusterComputeResources() {
		// Builds a new set from the current cache contents on each call.
		Set<CPComputeResource> clusterResourceOnly = moidCache.entrySet().stream().map(me -> me.getValue())
				.filter(cpResource -> cpResource.IsCluster()).collect(Collectors.toSet());
		return clusterResourceOnly;

	}

	/**
	 * Returns the list of CPComputeResource objects for the input datacenter mo id.
	 * 
	 * @param dcMoid
	 *            Datacenter MOID
	 */
	public List<CPComputeResource> getClustersInDatacenter(String dcMoid) {
		List<CPComputeResource> clusters = new ArrayList<>();
		for (CPComputeResource cr : getAllClusterComputeResources()) {

			// Clusters whose datacenter cannot be resolved give null and are left out.
			String crDcMoid = cr.getDataCenterMoid();
			if (crDcMoid != null && crDcMoid.equals(dcMoid)) {
				clusters.add(cr);
			}
		}

		return clusters;
	}

	/**
	 * Returns the Map of Moid of Datacenter to List of CPComputeResource objects for clusters
	 * 
	 * @param dcMoids
	 *            List of Moids of Datacenters
	 */
	public Map<String, List<CPComputeResource>> mapClustersToDatacenters(List<String> dcMoids) {
		Map<String, List<CPComputeResource>> map = new HashMap<>();
		Set<CPComputeResource> clusterSet = getAllClusterComputeResources();
		for (String dcMoid : dcMoids) {
			// Pre-seeding gives every requested datacenter a list, even an empty one. For [d1,
			// d2], with c1 in d1 and c2 in d3, the result is {d1: [c1], d2: []}.
			map.put(dcMoid, new ArrayList<>());
		}
		for (CPComputeResource cr : clusterSet) {
			List<CPComputeResource> clusters = map.get(cr.getDataCenterMoid());
			if (clusters!=null)
			{
				clusters.add(cr);
			}
		}
		return map;

	}
	
	/**
	 * Returns the CPComputeResource object for the input computeresource no refresh.
	 * 
	 * @param crMoid
	 *            Compute Resource MoID
	 * 
	 */
	public CPComputeResource getCRNoRefresh(String crMoid) {
		// Returns null on a miss instead of refreshing.
		return moidCache.get(crMoid);
	}

}
