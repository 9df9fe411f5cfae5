/*
 * Lets the reflection mapper turn property paths into field names and report the object type.
 */
package com.vmware.vdi.vlsi.server.statistics.vc;

public interface VcManagedObject {

   public String getFieldNameByPropertyName(String propertyName);

   public VcManagedObjectType getObjectType();
}
