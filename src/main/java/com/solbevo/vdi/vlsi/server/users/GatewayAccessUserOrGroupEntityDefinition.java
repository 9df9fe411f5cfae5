package com.solbevo.vdi.vlsi.server.users;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.DALEntityDefinition;
import com.solbevo.vdi.dal.ldap.LDAPAttrDefn;
import com.solbevo.vdi.dal.ldap.LDAPAttrTransform;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.dal.util.ChangeTrackingSet;

/**
 * AttrDefn definitions for gateway access users/groups 
 */
public class GatewayAccessUserOrGroupEntityDefinition {

   /**
    * This is the internal ID of the single gateway access entry in the local LDAP store.
    */
   public static final String GATEWAY_ACCESS_INTERNAL_ID = "ExternalGatewayAccessUsers";

   private GatewayAccessUserOrGroupEntityDefinition() {
      // Empty private constructor for utility Classes
   }

   /**
    * SIDs of the members of the gateway access group, read from the LDAP member attribute
    */
   public static final AttrDefn<ChangeTrackingSet<String>> MEMBER_SIDS =
            new AttrDefn<ChangeTrackingSet<String>>("MEMBER_DNS", new AttrDefn.StoreAttrDefn[] {
               new LDAPAttrDefn("member", LDAPAttrTransform.SID_CHANGE_TRACKING_SET, null)
            });

   /**
    * The entity reads only MEMBER_SIDS. The "member" values go through the SID change-tracking
    * transform, so callers see SIDs even though the key is "MEMBER_DNS".
    */
   public static final DALEntityDefinition GATEWAY_ACCESS_ENTITY_DEFN =
            new DALEntityDefinition(LocalLDAPObjectStoreFactories.GATEWAY_ACCESS, new AttrDefn[] {

                     MEMBER_SIDS, });
}
