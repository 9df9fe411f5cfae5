/*
 * Declares two entity definitions for farm health: one over the "ApplicationHealth" tracker,
 * holding counts and maps of missing apps, and one over the local LDAP farm store that reuses
 * FarmEntityDefinition attributes. FarmHealthInfoQueryHandler queries FARM_LDAP_DEF for farm
 * objects. The class only holds constants; its private constructor prevents instances, and the
 * static block builds every attribute before the definitions that list them.
 */
package com.solbevo.vdi.vlsi.server.health;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.DALEntityDefinition;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.dal.tracker.TrackerAttrTransform;
import com.solbevo.vdi.dal.tracker.TrackerObjectStoreFactory;
import com.solbevo.vdi.vlsi.server.resources.FarmEntityDefinition;

import java.util.Map;

public final class FarmHealthEntityDefinition {
   public static final String FARM_HEALTH_TRACKER_NAME = "ApplicationHealth";
   private static final String TRACKER_ATTR_APP_MISSING = "ATTR_APP_MISSING";
   private static final String TRACKER_ATTR_AV_APP_MISSING = "ATTR_AV_APP_MISSING";
   private static final String TRACKER_ATTR_APP_COUNT = "ATTR_APP_COUNT";
   private static final String TRACKER_ATTR_SERVER_COUNT = "ATTR_SERVER_COUNT";
   private static final String TRACKER_ATTR_AVM_ACCESSIBLE = "ATTR_AVM_ACCESSIBLE";
   public static final AttrDefn<Integer> APP_COUNT;
   public static final AttrDefn<Integer> RDS_SERVER_COUNT;
   public static final AttrDefn<Integer> AVM_ACCESSIBLE;
   public static final AttrDefn<Map<String, String>> MISSING_APPS_MAP;
   public static final AttrDefn<Map<String, String>> MISSING_AV_APPS_MAP;
   public static final DALEntityDefinition FARM_HEALTH_TRACKER_DEF;
   public static final DALEntityDefinition FARM_LDAP_DEF;

   private FarmHealthEntityDefinition() {
   }

   static {
      // The first argument is a "$"-prefixed name, the second the tracker attribute key, the third
      // the value transform.
      APP_COUNT = new AttrDefn("$appCount", "ATTR_APP_COUNT", TrackerAttrTransform.INT);
      RDS_SERVER_COUNT = new AttrDefn("$serverCount", "ATTR_SERVER_COUNT", TrackerAttrTransform.INT);
      // Read with the INT transform, so it yields an Integer rather than a boolean.
      AVM_ACCESSIBLE = new AttrDefn("$avmAccessible", "ATTR_AVM_ACCESSIBLE", TrackerAttrTransform.INT);
      // The MAP transform gives a Map of String to String, matching the declared field type.
      MISSING_APPS_MAP = new AttrDefn("$missingApps", "ATTR_APP_MISSING", TrackerAttrTransform.MAP);
      MISSING_AV_APPS_MAP = new AttrDefn("$missingAvApps", "ATTR_AV_APP_MISSING", TrackerAttrTransform.MAP);
      // Attribute order here differs from the field order: AVM_ACCESSIBLE comes last.
      FARM_HEALTH_TRACKER_DEF = new DALEntityDefinition(new TrackerObjectStoreFactory("ApplicationHealth"), new AttrDefn[]{APP_COUNT, RDS_SERVER_COUNT, MISSING_APPS_MAP, MISSING_AV_APPS_MAP, AVM_ACCESSIBLE});
      // The attributes listed here are the ones the farm health query reads, including the name
      // and type used in buildResult.
      FARM_LDAP_DEF = new DALEntityDefinition(LocalLDAPObjectStoreFactories.FARM, new AttrDefn[]{FarmEntityDefinition.FARMINFO_NAME, FarmEntityDefinition.FARMINFO_TYPE, FarmEntityDefinition.FARMINFO_ENABLED, FarmEntityDefinition.FARMINFO_SERVER_ERROR_THRESHOLD, FarmEntityDefinition.VM_PROV_ERROR, FarmEntityDefinition.FARMINFO_ACCESS_GROUP, FarmEntityDefinition.FARM_OBJECT_GUID, FarmEntityDefinition.APP_VOLUMES_MANAGER_GUID});
   }
}
