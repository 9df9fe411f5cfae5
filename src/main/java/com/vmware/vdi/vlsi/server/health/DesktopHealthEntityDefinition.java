/*
 * Holds the static attribute and entity definitions that the desktop health code reads: one entity
 * over the health tracker store named ApplicationHealth, and one over the local LDAP pool store
 * with the desktop fields needed to build a health record.
 */
package com.vmware.vdi.vlsi.server.health;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.tracker.TrackerAttrTransform;
import com.vmware.vdi.dal.tracker.TrackerObjectStoreFactory;
import com.vmware.vdi.vlsi.server.resources.DesktopEntityDefinition;

import java.util.Map;

public class DesktopHealthEntityDefinition {

   public static final String DESKTOP_HEALTH_TRACKER_NAME = "ApplicationHealth";

   private DesktopHealthEntityDefinition() {
   }

   /**
    * The tracker attributes are read through TrackerAttrTransform converters, INT for the two
    * counts and MAP for the per-machine missing-apps entries, and DesktopHealthManager casts them
    * to Integer and Map<String, String>.
    */
   public static final AttrDefn<Integer> APP_COUNT =
      new AttrDefn<Integer>("$appCount", "ATTR_APP_COUNT", TrackerAttrTransform.INT);

   public static final AttrDefn<Integer> MACHINE_COUNT =
      new AttrDefn<Integer>("$machineCount", "ATTR_SERVER_COUNT", TrackerAttrTransform.INT);

   public static final AttrDefn<Map<String, String>> MISSING_APPS_MAP =
      new AttrDefn<Map<String, String>>("$missingApps", "ATTR_APP_MISSING", TrackerAttrTransform.MAP);

   public static final DALEntityDefinition DESKTOP_HEALTH_TRACKER_DEF =
      new DALEntityDefinition(new TrackerObjectStoreFactory(DESKTOP_HEALTH_TRACKER_NAME), new AttrDefn[]{
         APP_COUNT, MACHINE_COUNT, MISSING_APPS_MAP
      });

   /**
    * Every attribute that DesktopHealthManager and DesktopHealthInfoQueryHandler read from a
    * pool's partial object appears in this list, from the name and type through the provisioning
    * error and app-remoting flag.
    */
   public static final DALEntityDefinition DESKTOP_LDAP_DEF =
      new DALEntityDefinition(LocalLDAPObjectStoreFactories.POOL, new AttrDefn[]{
         DesktopEntityDefinition.ITEM_CN_ENTITLEMENT,
         DesktopEntityDefinition.A_LDAP_ONLY_POOL_TYPE,
         DesktopEntityDefinition.A_LDAP_ONLY_POOL_SOURCE,
         DesktopEntityDefinition.DISABLED_POOL,
         DesktopEntityDefinition.VM_PROV_ERROR,
         DesktopEntityDefinition.A_ACCESS_GROUP,
         DesktopEntityDefinition.ENABLE_APP_REMOTING
      });

}
