/*
 * Lets the reflective mapper look up, per object type, the field for each returned property.
 */
package com.solbevo.vdi.vlsi.server.statistics.vc;

public interface VcManagedObject {
	public String getFieldNameByPropertyName(String propertyName);

	public VcManagedObjectType getObjectType();
}
