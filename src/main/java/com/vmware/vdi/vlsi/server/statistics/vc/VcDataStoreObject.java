/*
 * Holds the free space and URL of one datastore as read from vCenter. propertyFieldMap links each
 * requested property path to the private field that VcObjectRetriever fills by reflection, and its
 * keys also form the path set of the property spec built here.
 */
package com.vmware.vdi.vlsi.server.statistics.vc;

import com.vmware.vim25.PropertySpec;

import java.util.HashMap;
import java.util.Map;

public class VcDataStoreObject implements VcManagedObject {
   private static final VcManagedObjectType OBJECT_TYPE = VcManagedObjectType.DATASORE;
   /**
    * Keys are property paths and values are field names in this class; a value that names no field
    * here makes mapPropertyToField throw.
    */
   private static Map<String,String> propertyFieldMap = new HashMap<>();
   static {
      propertyFieldMap.put("summary.freeSpace", "freeSpace");
      propertyFieldMap.put("summary.url", "url");
   }

   public static PropertySpec getPropertySpec() {
      PropertySpec dataStoreSpec = new PropertySpec();
      dataStoreSpec.setAll(false);
      dataStoreSpec.setType(OBJECT_TYPE.toString());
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
