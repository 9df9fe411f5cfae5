/*
 * Holds one host system read from a virtual center: the static map lists the host properties to
 * request (name plus CPU and memory quick stats) and the private field each value is written into
 * by reflection. The getters return those values once mapped, and a field stays null when its
 * property was not returned.
 */
package com.solbevo.vdi.vlsi.server.statistics.vc;

import com.solbevo.vim25hic.PropertySpec;

import java.util.HashMap;
import java.util.Map;

public class VcHostObject implements VcManagedObject {
	public static enum ConnectionState {
		CONNECTED, NOT_RESPONDING, DISCONNECTED
	};

	private static final VcManagedObjectType objectType = VcManagedObjectType.HOSTSYSTEM;
	private static Map<String, String> propertyFieldMap = new HashMap<String, String>();

	static {
		propertyFieldMap.put("name", "name");
		propertyFieldMap.put("summary.quickStats.overallCpuUsage", "overallCpuUsage");
		// Each map value must exactly match a declared field name, or the reflective mapping
		// throws IllegalArgumentException.
		propertyFieldMap.put("summary.quickStats.overallMemoryUsage", "overallMemoryUsageMB");
	}

	public static PropertySpec getPropertySpec() {
		PropertySpec dataStoreSpec = new PropertySpec();
		dataStoreSpec.setAll(false);
		dataStoreSpec.setType(objectType.toString());
		propertyFieldMap.keySet().stream().forEach(dataStoreSpec.getPathSet()::add);
		return dataStoreSpec;
	}

	private String name;
	private Integer overallCpuUsage;
	private Integer overallMemoryUsageMB; // MB

	@Override
	public String getFieldNameByPropertyName(String propertyName) {
		return propertyFieldMap.get(propertyName);
	}

	@Override
	public VcManagedObjectType getObjectType() {
		return objectType;
	}

	public String getName() {
		return name;
	}

	public Integer getOverallCpuUsage() {
		return overallCpuUsage;
	}

	public Integer getOverallMemoryUsageMB() {
		return overallMemoryUsageMB;
	}
}
