/*
 * Exposes the events database health record kept by the "DBHealth" tracker as typed DAL
 * attributes, plus one entity definition that groups them. Each attribute pairs a field of the
 * health info binding with a DBMonitor tracker attribute and a transform that converts the stored
 * value to a String or an int. The static block must build every attribute and the factory before
 * the entity definition, because the definition reads all of them. EventDatabaseHealthManager
 * reads its tracker record through EDH_ENTITY_DEFINITION.
 */
package com.solbevo.vdi.vlsi.server.health;

import com.solbevo.vdi.coreadmin.monitor.DBMonitor;
import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.DALEntityDefinition;
import com.solbevo.vdi.dal.DALObjectStoreFactory;
import com.solbevo.vdi.dal.tracker.TrackerAttrTransform;
import com.solbevo.vdi.dal.tracker.TrackerObjectStoreFactory;
import com.solbevo.vdi.vlsi.cname.vdi.health.EventDatabaseHealthCName;

public class EventDatabaseHealthEntityDefinition {
   /**
    * Only its data fields are used, each one as the first argument to
    * HealthUtil.createHealthAttrDefn below.
    */
   private static final EventDatabaseHealthCName.EventDatabaseHealthInfoCName INFO = new EventDatabaseHealthCName.EventDatabaseHealthInfoCName();
   public static final AttrDefn<String> EDH_SERVER_NAME;
   public static final AttrDefn<Integer> EDH_PORT;
   public static final AttrDefn<String> EDH_DATABASE_TYPE;
   public static final AttrDefn<String> EDH_DATABASE_USERNAME;
   public static final AttrDefn<String> EDH_DATABASE_NAME;
   public static final AttrDefn<String> EDH_TABLE_PREFIX;
   public static final AttrDefn<String> EDH_STATE;
   public static final AttrDefn<String> EDH_ERROR;
   private static final DALObjectStoreFactory FACTORY;
   public static final DALEntityDefinition EDH_ENTITY_DEFINITION;

   static {
      EDH_SERVER_NAME = HealthUtil.createHealthAttrDefn(INFO.data.serverName, DBMonitor.TrackerAttributes.ATTR_SERVER, TrackerAttrTransform.STRING);
      // Port is the only attribute read with the INT transform; all the others stay strings.
      EDH_PORT = HealthUtil.createHealthAttrDefn(INFO.data.port, DBMonitor.TrackerAttributes.ATTR_PORT, TrackerAttrTransform.INT);
      EDH_DATABASE_TYPE = HealthUtil.createHealthAttrDefn(INFO.data.databaseType, DBMonitor.TrackerAttributes.ATTR_SERVERTYPE, TrackerAttrTransform.STRING);
      EDH_DATABASE_USERNAME = HealthUtil.createHealthAttrDefn(INFO.data.userName, DBMonitor.TrackerAttributes.ATTR_USERNAME, TrackerAttrTransform.STRING);
      EDH_DATABASE_NAME = HealthUtil.createHealthAttrDefn(INFO.data.databaseName, DBMonitor.TrackerAttributes.ATTR_DBNAME, TrackerAttrTransform.STRING);
      EDH_TABLE_PREFIX = HealthUtil.createHealthAttrDefn(INFO.data.tablePrefix, DBMonitor.TrackerAttributes.ATTR_TABLE_PREFIX, TrackerAttrTransform.STRING);
      // State is later compared against "CONNECTED" by the manager to decide whether event
      // statistics are gathered.
      EDH_STATE = HealthUtil.createHealthAttrDefn(INFO.data.state, DBMonitor.TrackerAttributes.ATTR_STATE, TrackerAttrTransform.STRING);
      EDH_ERROR = HealthUtil.createHealthAttrDefn(INFO.data.error, DBMonitor.TrackerAttributes.ATTR_ERROR, TrackerAttrTransform.STRING);
      // Tracker-backed store named "DBHealth"; the manager fetches the EVENTS_DATABASE object from
      // it.
      FACTORY = new TrackerObjectStoreFactory("DBHealth");
      // Lists all eight attributes, so a new attribute must also be added to this array to be
      // read.
      EDH_ENTITY_DEFINITION = new DALEntityDefinition(FACTORY, new AttrDefn[]{EDH_SERVER_NAME, EDH_PORT, EDH_DATABASE_TYPE, EDH_DATABASE_USERNAME, EDH_DATABASE_NAME, EDH_TABLE_PREFIX, EDH_STATE, EDH_ERROR});
   }
}
