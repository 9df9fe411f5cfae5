/*
 * Loads every host and datastore reachable from a virtual center's root folder in one
 * property-collector query and keeps them in two instance maps. listAllHostAndDataStore borrows a
 * connection, builds the recursive filter, runs queryVc and releases the connection in every case;
 * queryVc converts each returned object via mapPropertyToField. The getters return what that call
 * stored, and a repeated call adds to or overwrites the same maps.
 */
package com.solbevo.vdi.vlsi.server.statistics.vc;

import com.solbevo.vdi.adamwrapper.exceptions.VCServerException;
import com.solbevo.vdi.adamwrapper.objects.VC;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vcwrapper.Connection4;
import com.solbevo.vdi.vlsi.server.vcwrapper.VirtualCenter;
import com.solbevo.vim25hic.DynamicProperty;
import com.solbevo.vim25hic.ObjectContent;
import com.solbevo.vim25hic.PropertyFilterSpec;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VcObjectRetriever {
	private static final Logger log = Logger.getLogger(VcObjectRetriever.class);

	private Map<String, VcHostObject> hosts = new HashMap<String, VcHostObject>();
	private Map<String, VcDataStoreObject> dataStores = new HashMap<String, VcDataStoreObject>();

	private Connection4 getConnection(VC vc) throws VCServerException {
		return VirtualCenter.getConnection(vc);
	}

	private void releaseConnection(String vcId, Connection4 connection) {
		VirtualCenter.releaseConnection(vcId, connection);
	}

	public Map<String, VcHostObject> getHosts() {
		return hosts;
	}

	public Map<String, VcDataStoreObject> getDataStores() {
		return dataStores;
	}

	private void queryVc(Connection4 connection, PropertyFilterSpec[] filterSpecs) throws VCServerException {
		List<ObjectContent> objectContents = connection.retrieveProperties(connection.getPropertyCollector(),
				filterSpecs);
		// A null result leaves both maps unchanged.
		if (objectContents == null) {
			return;
		}
		for (ObjectContent objectContent : objectContents) {
			String objectType = objectContent.getObj().getType();
			List<DynamicProperty> properties = objectContent.getPropSet();
			VcManagedObjectType vcObjectType = VcManagedObjectType.get(objectType);
			// Objects whose type has no VcManagedObjectType constant are logged and skipped.
			if (vcObjectType == null) {
				log.info("Unprocessed VC object type {}", objectType);
				continue;
			}
			switch (vcObjectType) {
			case HOSTSYSTEM:
				VcHostObject host = new VcHostObject();
				mapPropertyToField(host, properties);
				// Hosts are keyed by name and datastores by URL, so a later object with the same
				// key replaces the earlier one.
				hosts.put(host.getName(), host);
				break;
			case DATASORE:
				VcDataStoreObject dataStore = new VcDataStoreObject();
				mapPropertyToField(dataStore, properties);
				dataStores.put(dataStore.getUrl(), dataStore);
				break;
			default:
				log.warn("Unexpect object type {}", vcObjectType.toString());
				break;
			}
		}
	}

	public void listAllHostAndDataStore(VC vc) throws Exception {
		// Starts as null so the finally block still runs, passing null to releaseConnection, when
		// getConnection throws.
		Connection4 connection = null;
		try {
			connection = getConnection(vc);
			PropertyFilterSpec filterSpec = FilterSpecBuilder
					.buildRecurseFilterForHostAndDataStore(connection.getRootFolder());
			queryVc(connection, new PropertyFilterSpec[] { filterSpec });
		} catch (Exception e) {
			// The failure is logged with the virtual center's display name and rethrown unchanged.
			log.warn("Exeption when retrieve Object from virtual center {}", vc.getDisplayName(), e);
			throw e;
		} finally {
			releaseConnection(vc.getId(), connection);
		}
	}

	public static void mapPropertyToField(VcManagedObject object, List<DynamicProperty> propertySet) {
		if (propertySet == null || object == null) {
			return;
		}
		// For example, a host property named summary.quickStats.overallCpuUsage resolves to field
		// overallCpuUsage and its value is assigned as is, so its runtime type must match the
		// field's declared type.
		for (DynamicProperty property : propertySet) {
			String fieldName = object.getFieldNameByPropertyName(property.getName());
			// An unmapped property is only logged, but a mapped name with no matching field is
			// treated as an error below.
			if (fieldName == null) {
				log.warn("Could not find field {} in {}", property.getName(), object.getClass().getSimpleName());
				continue;
			}
			try {
				Field field = object.getClass().getDeclaredField(fieldName);
				// The target fields are private, so access has to be opened before assigning.
				field.setAccessible(true);
				Object value = property.getVal();
				field.set(object, value);
			} catch (NoSuchFieldException e) {
				log.debug("Could not find field {}", fieldName);
				throw new IllegalArgumentException(e);
			} catch (SecurityException | IllegalAccessException e) {
				log.debug("Could not access field {}", fieldName);
				throw new IllegalArgumentException(e);
			}
		}
	}
}
