/*
 * Declares the attribute layouts the desktop health code reads from two stores. The tracker store
 * named "ApplicationHealth" holds per-desktop application and machine counts plus a map of missing
 * applications. The local LDAP pool store holds the desktop's name, type, source, enablement,
 * provisioning error, access group and app remoting flag. DesktopHealthManager opens both stores
 * from these definitions, and DesktopHealthInfoQueryHandler drives its search with the LDAP one.
 */
package com.solbevo.vdi.vlsi.server.health;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.DALEntityDefinition;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.dal.tracker.TrackerAttrTransform;
import com.solbevo.vdi.dal.tracker.TrackerObjectStoreFactory;
import com.solbevo.vdi.vlsi.server.resources.DesktopEntityDefinition;

import java.util.Map;

public class DesktopHealthEntityDefinition {
   private DesktopHealthEntityDefinition() {
   }

   /**
    * Name passed to TrackerObjectStoreFactory, selecting the tracker that the health attributes
    * come from.
    */
   public static final String DESKTOP_HEALTH_TRACKER_NAME = "ApplicationHealth";

   /**
    * Entity definition for the DesktopHealth attributes that need to be queried from the tracker.
    */
   public static final AttrDefn<Integer> APP_COUNT = new AttrDefn<Integer>("$appCount",
   "ATTR_APP_COUNT", TrackerAttrTransform.INT);
   /**
    * DesktopHealthManager compares this value with the count from DesktopAddRemoveMachineManager,
    * and a mismatch is only logged.
    */
   public static final AttrDefn<Integer> MACHINE_COUNT = new AttrDefn<Integer>("$machineCount",
   "ATTR_SERVER_COUNT", TrackerAttrTransform.INT);
   /**
    * Keys are machine DNs and values are "|"-separated lists of missing executable paths, which
    * DesktopHealthManager splits into individual paths.
    */
   public static final AttrDefn<Map<String, String>> MISSING_APPS_MAP = new AttrDefn<Map<String, String>>(
   "$missingApps", "ATTR_APP_MISSING", TrackerAttrTransform.MAP);
   public static final DALEntityDefinition DESKTOP_HEALTH_TRACKER_DEF = new DALEntityDefinition(
   new TrackerObjectStoreFactory(DESKTOP_HEALTH_TRACKER_NAME), new AttrDefn[] {
            APP_COUNT, MACHINE_COUNT, MISSING_APPS_MAP});

   /**
    * Entity definition for the Desktop information that needs to be queried from ldap.
    */
   public static final DALEntityDefinition DESKTOP_LDAP_DEF = new DALEntityDefinition(
   LocalLDAPObjectStoreFactories.POOL, new AttrDefn[] {
            DesktopEntityDefinition.ITEM_CN_ENTITLEMENT, DesktopEntityDefinition.A_LDAP_ONLY_POOL_TYPE,
            DesktopEntityDefinition.A_LDAP_ONLY_POOL_SOURCE,
            DesktopEntityDefinition.DISABLED_POOL, DesktopEntityDefinition.VM_PROV_ERROR,
            DesktopEntityDefinition.A_ACCESS_GROUP, DesktopEntityDefinition.ENABLE_APP_REMOTING});


}
