/*
 * Holds one datastore read from a virtual center: the static map lists which datastore properties
 * to request and which private field receives each one.
 */
package com.solbevo.vdi.vlsi.server.statistics.vc;

import com.solbevo.vim25hic.PropertySpec;

import java.util.HashMap;
import java.util.Map;

public class VcDataStoreObject implements VcManagedObject {
	private static final VcManagedObjectType OBJECT_TYPE = VcManagedObjectType.DATASORE;
	private static Map<String, String> propertyFieldMap = new HashMap<String, String>();
	static {
		propertyFieldMap.put("summary.freeSpace", "freeSpace");
		propertyFieldMap.put("summary.url", "url");
	}

	public static PropertySpec getPropertySpec() {
		PropertySpec dataStoreSpec = new PropertySpec();
		dataStoreSpec.setAll(false);
		dataStoreSpec.setType(OBJECT_TYPE.toString());
		// Every map key becomes a requested path, so one map entry both requests a property and
		// routes its value into the named field by reflection.
		propertyFieldMap.keySet().stream().forEach(dataStoreSpec.getPathSet()::add);
		return dataStoreSpec;
	}

	private Long freeSpace;
	private String url;

	public Long getFreeSpace() {
		return freeSpace;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public String getFieldNameByPropertyName(String propertyName) {
		return propertyFieldMap.get(propertyName);
	}

	@Override
	public VcManagedObjectType getObjectType() {
		return OBJECT_TYPE;
	}
}
