/*
 * Holds the constants that map a gateway access user or group entity to LDAP: a member attribute
 * read through a SID change-tracking transform, bound to the gateway access object store.
 */
package com.vmware.vdi.vlsi.server.users;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.ldap.LDAPAttrDefn;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.util.ChangeTrackingSet;

public class GatewayAccessUserOrGroupEntityDefinition {

   /**
    * The class only holds static constants and cannot be instantiated.
    */
   private GatewayAccessUserOrGroupEntityDefinition() {
      // No public constructor
   }

   public static final String GATEWAY_ACCESS_INTERNAL_ID = "ExternalGatewayAccessUsers";

   /**
    * The attribute is named MEMBER_DNS, but its LDAP member values pass through the SID
    * change-tracking transform.
    */
   public final static AttrDefn<ChangeTrackingSet<String>> MEMBER_SIDS = new AttrDefn<ChangeTrackingSet<String>>(
         "MEMBER_DNS", new LDAPAttrDefn("member",
               LDAPAttrTransform.SID_CHANGE_TRACKING_SET, null));

   /**
    * Binds the member attribute to the gateway access store factory.
    */
   public final static DALEntityDefinition GATEWAY_ACCESS_ENTITY_DEFN = new DALEntityDefinition(
         LocalLDAPObjectStoreFactories.GATEWAY_ACCESS, MEMBER_SIDS);
}
