/*
 * Declares the attribute definitions for gateway records kept in the server properties store and
 * groups them into one entity definition.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.transform.ObjectGuidTransform;
import com.vmware.vdi.vlsi.server.AbstractEntityDefinition;

public class GatewayEntityDefinition {

   /**
    * Stored through an integer transform and defaults to 0 when the attribute is absent.
    */
   public final static AttrDefn<Integer>GATEWAY_TYPE = new AttrDefn<Integer>(
      "$type", "pae-VDMGateway", LDAPAttrTransform.INT, Integer.valueOf(0));

   public final static AttrDefn<String> BASE_DISPLAY_NAME = new AttrDefn<String>(
      "$pae-DisplayName", "pae-DisplayName", LDAPAttrTransform.STRING, null);

   /**
    * Derived through ObjectGuidTransform from the stored GUID attribute rather than read from a
    * plain attribute.
    */
   public final static AttrDefn<String> OBJECT_GUID = new AttrDefn<String>(
      "$objectguid", new ObjectGuidTransform(AbstractEntityDefinition.STORED_OBJECT_GUID));

   /**
    * Gateway entity stored under the server properties: type, display name and object GUID.
    */
   public final static DALEntityDefinition GATEWAY_INFO_ENTITY = new DALEntityDefinition(
         LocalLDAPObjectStoreFactories.SERVER_PROPERTIES,
            GATEWAY_TYPE,
            BASE_DISPLAY_NAME,
            OBJECT_GUID);

}
