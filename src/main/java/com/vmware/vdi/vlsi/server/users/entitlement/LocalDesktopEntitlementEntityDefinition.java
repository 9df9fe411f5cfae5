/*
 * Declares how a local desktop entitlement entry is stored in LDAP. There are three attribute
 * definitions, each tying a logical name to one LDAP attribute and a value transform, plus an
 * entity definition that binds them to the desktop-entitlement object store. The entitlement
 * handler reads and writes member SIDs and the display name through these constants.
 */
package com.vmware.vdi.vlsi.server.users.entitlement;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.ldap.LDAPAttrDefn;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.util.ChangeTrackingSet;

/**
 * Local desktop entitlement entity in LDAP
 */
public class LocalDesktopEntitlementEntityDefinition {

   private LocalDesktopEntitlementEntityDefinition() {
   }

   /**
    * The member attribute's values are converted with the SID transform into a set of SID strings,
    * which the handler edits in place before writing the set back.
    */
   public static final AttrDefn<ChangeTrackingSet<String>> MEMBER_SIDS = new AttrDefn<ChangeTrackingSet<String>>(
         "$members",
         new AttrDefn.StoreAttrDefn[]
         {
               new LDAPAttrDefn("member",
                     LDAPAttrTransform.SID_CHANGE_TRACKING_SET, null,
                     new LDAPAttrDefn.LDAPAttrProperty[0])
         });

  public static final AttrDefn<String> DESKTOP_FOLDER_DN = new AttrDefn<String>(
          "$folder",
          new AttrDefn.StoreAttrDefn[]
          {
                  new LDAPAttrDefn("pae-AdminFolderDN",
                          LDAPAttrTransform.STRING, null,
                          new LDAPAttrDefn.LDAPAttrProperty[0])
          });

  public static final AttrDefn<String> DESKTOP_DISPLAY_NAME = new AttrDefn<String>(
          "$displayName",
          new AttrDefn.StoreAttrDefn[]
          {
                  new LDAPAttrDefn("pae-DisplayName",
                          LDAPAttrTransform.STRING, null,
                          new LDAPAttrDefn.LDAPAttrProperty[0])
          });

   /**
    * The handler calls getObjectStore on this definition to get the store it queries by desktop
    * CN.
    */
   public static final DALEntityDefinition LOCAL_DESKTOP_ENTITLEMENT_ENTITY = 
         new DALEntityDefinition(LocalLDAPObjectStoreFactories.DESKTOP_ENTITLEMENT, MEMBER_SIDS, DESKTOP_FOLDER_DN, DESKTOP_DISPLAY_NAME);
}
