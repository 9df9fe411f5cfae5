/*
 * Holds a host's name and its CPU and memory quick stats as read from vCenter, in the same way as
 * the datastore holder. propertyFieldMap maps each property path to a private field, its keys form
 * the property spec's path set, and VcObjectRetriever fills the fields by reflection.
 */
package com.vmware.vdi.vlsi.server.statistics.vc;

import com.vmware.vim25.PropertySpec;

import java.util.HashMap;
import java.util.Map;

public class VcHostObject implements VcManagedObject {
   public enum ConnectionState {
      CONNECTED, NOT_RESPONDING, DISCONNECTED;
   }

   private static final VcManagedObjectType objectType = VcManagedObjectType.HOSTSYSTEM;
   private static Map<String,String> propertyFieldMap = new HashMap<>();
   static {
      propertyFieldMap.put("name", "name");
      propertyFieldMap.put("summary.quickStats.overallCpuUsage", "overallCpuUsage");
      // Path and field name differ here: the overallMemoryUsage property lands in
      // overallMemoryUsageMB.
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
   /**
    * Field types must accept the property values as delivered, since reflection assigns them
    * without conversion.
    */
   private Integer overallCpuUsage;
   private Integer overallMemoryUsageMB;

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
