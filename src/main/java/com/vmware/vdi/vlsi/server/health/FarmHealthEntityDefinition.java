/*
 * Holds the two DAL entity definitions used for farm health. One reads per-farm health counters
 * and missing-application maps from the "ApplicationHealth" tracker. The other reads farm identity
 * and settings from the local LDAP farm store. FarmHealthInfoQueryHandler iterates farms through
 * the LDAP definition and builds one result per farm; the tracker definition describes the counter
 * attributes.
 */
package com.vmware.vdi.vlsi.server.health;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.tracker.TrackerAttrTransform;
import com.vmware.vdi.dal.tracker.TrackerObjectStoreFactory;
import com.vmware.vdi.vlsi.server.resources.FarmEntityDefinition;

import java.util.Map;

public final class FarmHealthEntityDefinition {

   /**
    * Name for the Farm Health tracker
    */
   public static final String FARM_HEALTH_TRACKER_NAME = "ApplicationHealth";

   /**
    * Tracker attribute types
    */
   private static final String TRACKER_ATTR_APP_MISSING        = "ATTR_APP_MISSING";
   /**
    * Tracker-side attribute keys; each AttrDefn below pairs one of these with its "$"-prefixed
    * name.
    */
   private static final String TRACKER_ATTR_AV_APP_MISSING     = "ATTR_AV_APP_MISSING";
   private static final String TRACKER_ATTR_APP_COUNT          = "ATTR_APP_COUNT";
   private static final String TRACKER_ATTR_SERVER_COUNT       = "ATTR_SERVER_COUNT";
   private static final String TRACKER_ATTR_AVM_ACCESSIBLE     = "ATTR_AVM_ACCESSIBLE";

   /**
    * Only static definitions live here, so the class is final and cannot be instantiated.
    */
   private FarmHealthEntityDefinition() {
      // private constructor for util class
   }

   /**
    * $appCount attribute definition.
    */
   public static final AttrDefn<Integer> APP_COUNT = new AttrDefn<>(
           "$appCount",
           TRACKER_ATTR_APP_COUNT,
           TrackerAttrTransform.INT);

   /**
    * $serverCount attribute definition.
    */
   public static final AttrDefn<Integer> RDS_SERVER_COUNT = new AttrDefn<>(
           "$serverCount",
           TRACKER_ATTR_SERVER_COUNT,
           TrackerAttrTransform.INT);

   /**
    * $avmAccessible attribute definition.
    */
   public static final AttrDefn<Integer> AVM_ACCESSIBLE = new AttrDefn<>(
           "$avmAccessible",
           TRACKER_ATTR_AVM_ACCESSIBLE,
           TrackerAttrTransform.INT);

   /**
    * $missingApps attribute definition.
    */
   public static final AttrDefn<Map<String, String>> MISSING_APPS_MAP = new AttrDefn<>(
           "$missingApps",
           TRACKER_ATTR_APP_MISSING,
           TrackerAttrTransform.MAP);

   /**
    * $missingAvApps attribute definition.
    */
   public static final AttrDefn<Map<String, String>> MISSING_AV_APPS_MAP = new AttrDefn<>(
           "$missingAvApps",
           TRACKER_ATTR_AV_APP_MISSING,
           TrackerAttrTransform.MAP);

   /**
    * The attributes are passed as varargs in an order that differs from their declaration order.
    */
   public static final DALEntityDefinition FARM_HEALTH_TRACKER_DEF =
           new DALEntityDefinition(
                   new TrackerObjectStoreFactory(FARM_HEALTH_TRACKER_NAME),
                   APP_COUNT,
                   RDS_SERVER_COUNT,
                   MISSING_APPS_MAP,
                   MISSING_AV_APPS_MAP,
                   AVM_ACCESSIBLE);

   /**
    * The query handler passes this definition to its superclass, so these eight farm attributes
    * are the ones read for each farm row.
    */
   public static final DALEntityDefinition FARM_LDAP_DEF =
           new DALEntityDefinition(
                   LocalLDAPObjectStoreFactories.FARM,
                   FarmEntityDefinition.FARMINFO_NAME,
                   FarmEntityDefinition.FARMINFO_TYPE,
                   FarmEntityDefinition.FARMINFO_ENABLED,
                   FarmEntityDefinition.FARMINFO_SERVER_ERROR_THRESHOLD,
                   FarmEntityDefinition.VM_PROV_ERROR,
                   FarmEntityDefinition.FARMINFO_ACCESS_GROUP,
                   FarmEntityDefinition.FARM_OBJECT_GUID,
                   FarmEntityDefinition.APP_VOLUMES_MANAGER_GUID);
}
