/*
 * Declares the attributes read for gateway records and groups them into one entity definition
 * bound to the server-properties LDAP store. GatewayManager uses this definition to build its
 * object store, to read records and to filter them.
 */
package com.solbevo.vdi.vlsi.server.infrastructure;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.DALEntityDefinition;
import com.solbevo.vdi.dal.ldap.LDAPAttrTransform;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.dal.transform.ObjectGuidTransform;
import com.solbevo.vdi.vlsi.server.AbstractEntityDefinition;

public class GatewayEntityDefinition {
    /**
     * An int attribute mapped to pae-VDMGateway; GatewayManager accepts only records whose value
     * here is 1 as gateways.
     */
    public static final AttrDefn<Integer> GATEWAY_TYPE = new AttrDefn<Integer>("$type", "pae-VDMGateway", LDAPAttrTransform.INT, 0);
    public static final AttrDefn<String> BASE_DISPLAY_NAME = new AttrDefn<String>("$pae-DisplayName", "pae-DisplayName", LDAPAttrTransform.STRING, null);
    public static final AttrDefn<String> OBJECT_GUID = new AttrDefn<String>("$objectguid", new ObjectGuidTransform(AbstractEntityDefinition.STORED_OBJECT_GUID));

    public static final DALEntityDefinition GATEWAY_INFO_ENTITY = new DALEntityDefinition(LocalLDAPObjectStoreFactories.SERVER_PROPERTIES,new AttrDefn<?>[]{
            GATEWAY_TYPE,
            BASE_DISPLAY_NAME,
            OBJECT_GUID
    });
}
