/*
 * Declares the LDAP attributes read for gateway health and groups them into a single entity
 * definition over the server properties store. A missing type attribute reads as 0, and
 * GatewayHealthManager accepts only type 1 as a gateway.
 */
package com.vmware.vdi.vlsi.server.health;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrTransform;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.transform.ObjectGuidTransform;
import com.vmware.vdi.vlsi.server.AbstractEntityDefinition;

public class GatewayHealthEntityDefinition extends AbstractEntityDefinition {
   // gateway attributes
    public static final AttrDefn<Integer> GATEWAY_TYPE = new AttrDefn<>("$type",
            "pae-VDMGateway",
            LDAPAttrTransform.INT,
            Integer.valueOf(0));
    public static final AttrDefn<String> BASE_DISPLAY_NAME = new AttrDefn<>("$pae-DisplayName",
            "pae-DisplayName",
            LDAPAttrTransform.STRING,
            null);
    /**
     * The GUID is derived from the stored object GUID through ObjectGuidTransform rather than read
     * as a plain string attribute.
     */
    public static final AttrDefn<String> GATEWAY_OBJECT_GUID = new AttrDefn<String>("$objectguid", (AttrTransform) new ObjectGuidTransform(STORED_OBJECT_GUID));

    public static final DALEntityDefinition GATEWAY_HEALTH_INFO_ENTITY = new DALEntityDefinition(LocalLDAPObjectStoreFactories.SERVER_PROPERTIES,
            GATEWAY_TYPE,
            BASE_DISPLAY_NAME,
            GATEWAY_OBJECT_GUID);
}
