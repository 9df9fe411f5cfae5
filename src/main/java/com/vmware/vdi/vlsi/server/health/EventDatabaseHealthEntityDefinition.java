/*
 * Defines how event-database health is read from a tracker store named "DBHealth". Each public
 * attribute pairs a data field of the health info with a DBMonitor tracker attribute and a
 * transform. The entity definition then binds all eight attributes to that tracker factory, so a
 * DAL context can open one object store that yields every field.
 */
package com.vmware.vdi.vlsi.server.health;

import com.vmware.vdi.coreadmin.monitor.DBMonitor;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.DALObjectStoreFactory;
import com.vmware.vdi.dal.tracker.TrackerAttrTransform;
import com.vmware.vdi.dal.tracker.TrackerObjectStoreFactory;
import com.vmware.vdi.vlsi.cname.vdi.health.EventDatabaseHealthCName;

public class EventDatabaseHealthEntityDefinition {
   /**
    * Supplies the field names the attribute definitions below refer to. Static fields initialize
    * in textual order, so INFO has to stay above them or it would still be null when they are
    * built.
    */
   private static final EventDatabaseHealthCName.EventDatabaseHealthInfoCName INFO = new EventDatabaseHealthCName.EventDatabaseHealthInfoCName();

   public static final AttrDefn<String> EDH_SERVER_NAME = HealthUtil.createHealthAttrDefn(INFO.data.serverName, DBMonitor.TrackerAttributes.ATTR_SERVER, TrackerAttrTransform.STRING);

   /**
    * Port is the only attribute read through the INT transform; the other seven come through as
    * strings.
    */
   public static final AttrDefn<Integer> EDH_PORT = HealthUtil.createHealthAttrDefn(INFO.data.port, DBMonitor.TrackerAttributes.ATTR_PORT, TrackerAttrTransform.INT);

   public static final AttrDefn<String> EDH_DATABASE_TYPE = HealthUtil.createHealthAttrDefn(INFO.data.databaseType, DBMonitor.TrackerAttributes.ATTR_SERVERTYPE,
         TrackerAttrTransform.STRING);

   public static final AttrDefn<String> EDH_DATABASE_USERNAME = HealthUtil.createHealthAttrDefn(INFO.data.userName, DBMonitor.TrackerAttributes.ATTR_USERNAME,
         TrackerAttrTransform.STRING);

   public static final AttrDefn<String> EDH_DATABASE_NAME = HealthUtil.createHealthAttrDefn(INFO.data.databaseName, DBMonitor.TrackerAttributes.ATTR_DBNAME,
         TrackerAttrTransform.STRING);

   public static final AttrDefn<String> EDH_TABLE_PREFIX = HealthUtil.createHealthAttrDefn(INFO.data.tablePrefix, DBMonitor.TrackerAttributes.ATTR_TABLE_PREFIX,
         TrackerAttrTransform.STRING);

   public static final AttrDefn<String> EDH_STATE = HealthUtil.createHealthAttrDefn(INFO.data.state, DBMonitor.TrackerAttributes.ATTR_STATE, TrackerAttrTransform.STRING);

   public static final AttrDefn<String> EDH_ERROR = HealthUtil.createHealthAttrDefn(INFO.data.error, DBMonitor.TrackerAttributes.ATTR_ERROR, TrackerAttrTransform.STRING);

   /**
    * Declared before EDH_ENTITY_DEFINITION for the same ordering reason as INFO.
    */
   private static final DALObjectStoreFactory FACTORY = new TrackerObjectStoreFactory("DBHealth");

   /**
    * Every attribute that a read through this definition should fill must appear in this array; an
    * attribute left out stays unread.
    */
   public static final DALEntityDefinition EDH_ENTITY_DEFINITION = new DALEntityDefinition(FACTORY, new AttrDefn[] {
      EDH_SERVER_NAME,
      EDH_PORT,
      EDH_DATABASE_TYPE,
      EDH_DATABASE_USERNAME,
      EDH_DATABASE_NAME,
      EDH_TABLE_PREFIX,
      EDH_STATE,
      EDH_ERROR
   });
}
