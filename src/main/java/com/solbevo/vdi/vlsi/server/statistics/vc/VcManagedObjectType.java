/*
 * Maps virtual center type names to the two handled object kinds. get looks up a returned type
 * name in a map built once from values() and returns null for any other type, which callers treat
 * as unhandled.
 */
package com.solbevo.vdi.vlsi.server.statistics.vc;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public enum VcManagedObjectType {
	HOSTSYSTEM("HostSystem"), DATASORE("Datastore");
	private String name;

	VcManagedObjectType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	static Map<String, VcManagedObjectType> nameMap = Arrays.stream(VcManagedObjectType.values())
			.collect(Collectors.toMap(type -> type.getName(), type -> type));

	public static VcManagedObjectType get(String name) {
		return nameMap.get(name);
	}

	@Override
	public String toString() {
		return name;
	}
}
