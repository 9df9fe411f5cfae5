/*
 * Fetches the hosts and datastores below a vCenter's root folder in one property-collector query
 * and turns each result into a VcHostObject or VcDataStoreObject. listAllHostAndDataStore borrows
 * a connection, builds the filter with FilterSpecBuilder and passes it to queryVc. queryVc sorts
 * the results by type and fills each object through mapPropertyToField. Results collect in this
 * instance's hosts and dataStores maps, which are never cleared, so a second call adds to or
 * replaces entries from the first.
 */
package com.vmware.vdi.vlsi.server.statistics.vc;

import com.vmware.vdi.adamwrapper.exceptions.VCServerException;
import com.vmware.vdi.adamwrapper.objects.VC;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vcwrapper.Connection4;
import com.vmware.vdi.vlsi.server.vcwrapper.VirtualCenter;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.PropertyFilterSpec;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VcObjectRetriever {
   private static final Logger log = Logger.getLogger(VcObjectRetriever.class);
   /**
    * Hosts are keyed by name and datastores by URL; a later object with the same key replaces the
    * earlier one.
    */
   private Map<String, VcHostObject> hosts = new HashMap<>();
   private Map<String, VcDataStoreObject> dataStores = new HashMap<>();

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
      List<ObjectContent> objectContents = connection.retrieveProperties(connection.getPropertyCollector(), filterSpecs);

      if (objectContents == null) {
         return;
      }

      for (ObjectContent objectContent : objectContents) {
         String objectType = objectContent.getObj().getType();
         List<DynamicProperty> properties = objectContent.getPropSet();
         VcManagedObjectType vcObjectType = VcManagedObjectType.get(objectType);

         // Types missing from VcManagedObjectType are logged and skipped rather than failing the
         // whole query.
         if (vcObjectType == null) {
            log.info("Unprocessed VC object type {}", objectType);
            continue;
         }

         switch (vcObjectType) {
            case HOSTSYSTEM:
               VcHostObject host = new VcHostObject();

               mapPropertyToField(host, properties);
               hosts.put(host.getName(), host);
               break;
            case DATASORE:
               VcDataStoreObject dataStore = new VcDataStoreObject();

               mapPropertyToField(dataStore, properties);
               dataStores.put(dataStore.getUrl(), dataStore);
               break;
            default:
               log.warn("Unexpect object type {}", vcObjectType.toString());
         }
      }
   }

   public void listAllHostAndDataStore(VC vc) throws Exception {
      Connection4 connection = null;

      try {
         connection = getConnection(vc);
         PropertyFilterSpec filterSpec = FilterSpecBuilder.buildRecurseFilterForHostAndDataStore(connection.getRootFolder());

         this.queryVc(connection, new PropertyFilterSpec[] { filterSpec });
      } catch (Exception e) {
         // The exception is logged with the vCenter display name and then rethrown unchanged.
         log.warn("Exeption when retrieve Object from virtual center {}",vc.getDisplayName(), e);
         throw e;
      } finally {
         this.releaseConnection(vc.getId(), connection);
      }
   }

   public static void mapPropertyToField(VcManagedObject object, List<DynamicProperty> propertySet) {
      if (propertySet == null || object == null) {
         return;
      }

      for (DynamicProperty property : propertySet) {
         // The property name is translated through the object's map, for example summary.url
         // becomes url on a datastore; unmapped names are logged and skipped.
         String fieldName = object.getFieldNameByPropertyName(property.getName());

         if (fieldName == null) {
            log.warn("Could not find field {} in {}", property.getName() , object.getClass().getSimpleName());
            continue;
         }
         try {
            // Only fields declared on the object's own class are found, and the value is assigned
            // as it is, so its runtime type must fit the field.
            Field field = object.getClass().getDeclaredField(fieldName);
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
